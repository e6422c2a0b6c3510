/*
 * Holds fixed lists of sound tiles for four composer categories and exposes each list as LiveData
 * in which at most one tile is selected. The plain lists are the unselected baseline. select
 * rebuilds a category's list from its baseline with the tapped tile toggled, and circleStopAll
 * republishes every baseline to clear all selections. loadCategory returns the same LiveData
 * instance for a category each time, so every observer of that category sees these updates. Tile
 * ids restart at 1 in each category, so a tile is identified by its category together with its id.
 */
package su.lanravio.sleepingsounds.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.net.SoundsServiceManager
import su.lanravio.sleepingsounds.ui.composer.model.ComposerCategory
import su.lanravio.sleepingsounds.ui.composer.model.ComposerItem

class ComposerRepository (private val database: SoundsDatabase, private val service: SoundsServiceManager) {
    /**
     * Baseline for the child category, which no method here modifies, so select and circleStopAll
     * always rebuild or reset from these exact values. Each tile pairs a drawable, a highlight
     * colour, a string resource and an mp3 path.
     */
    val childItems = arrayListOf(
        ComposerItem(
            id = 1,
            category = ComposerCategory.CHILD,
            imageID = R.drawable.ic_c_girl,
            selectColor = R.color.composer_item_blue,
            nameID = R.string.composer_item_1,
            mp3 = "/child/child_woman.mp3"
        ),
        ComposerItem(
            id = 2,
            category = ComposerCategory.CHILD,
            imageID = R.drawable.ic_c_ultrasound,
            selectColor = R.color.composer_item_blue,
            nameID = R.string.composer_item_2,
            mp3 = "/child/child_noise.mp3"
        ),
        ComposerItem(
            id = 3,
            category = ComposerCategory.CHILD,
            imageID = R.drawable.ic_c_lullaby,
            selectColor = R.color.composer_item_blue,
            nameID = R.string.composer_item_3,
            mp3 = "/child/child_box.mp3"
        )
    )
    /**
     * Seeded with the baseline, so the first observer gets all three tiles straight away; only
     * select and circleStopAll replace its value.
     */
    val childItemsData = MutableLiveData<List<ComposerItem>>(childItems)


    /**
     * Like the other baselines, this is a public mutable ArrayList, so changing its entries would
     * change what select and circleStopAll publish for nature.
     */
    val natureItems = arrayListOf(
        ComposerItem(
            id = 1,
            category = ComposerCategory.NATURE,
            imageID = R.drawable.ic_c_rainwater_catchment,
            selectColor = R.color.composer_item_green,
            nameID = R.string.composer_item_2_1,
            mp3 = "/nature/nature_rain.mp3"
        ),
        ComposerItem(
            id = 2,
            category = ComposerCategory.NATURE,
            imageID = R.drawable.ic_c_forest,
            selectColor = R.color.composer_item_green,
            nameID = R.string.composer_item_2_2,
            mp3 = "/nature/nature_forest.mp3"
        ),
        ComposerItem(
            id = 3,
            category = ComposerCategory.NATURE,
            imageID = R.drawable.ic_c_wave_lines,
            selectColor = R.color.composer_item_green,
            nameID = R.string.composer_item_2_3,
            mp3 = "/nature/nature_ocean.mp3"
        ),
        ComposerItem(
            id = 4,
            category = ComposerCategory.NATURE,
            imageID = R.drawable.ic_c_fire,
            selectColor = R.color.composer_item_green,
            nameID = R.string.composer_item_2_4,
            mp3 = "/nature/nature_fire.mp3"
        ),
        ComposerItem(
            id = 5,
            category = ComposerCategory.NATURE,
            imageID = R.drawable.ic_c_stormy_night,
            selectColor = R.color.composer_item_green,
            nameID = R.string.composer_item_2_5,
            mp3 = "/nature/nature_storm.mp3"
        )
    )
    val natureItemsData = MutableLiveData<List<ComposerItem>>(natureItems)


    val animalItems = arrayListOf(
        ComposerItem(
            id = 1,
            category = ComposerCategory.ANIMALS,
            imageID = R.drawable.ic_c_bird,
            selectColor = R.color.composer_item_orange,
            nameID = R.string.composer_item_3_1,
            mp3 = "/animals/animals_birds.mp3"
        ),
        ComposerItem(
            id = 2,
            category = ComposerCategory.ANIMALS,
            imageID = R.drawable.ic_c_cat_back_view,
            selectColor = R.color.composer_item_orange,
            nameID = R.string.composer_item_3_2,
            mp3 = "/animals/animals_cats.mp3"
        ),
        ComposerItem(
            id = 3,
            category = ComposerCategory.ANIMALS,
            imageID = R.drawable.ic_c_frog,
            selectColor = R.color.composer_item_orange,
            nameID = R.string.composer_item_3_3,
            mp3 = "/animals/animals_frogs.mp3"
        )
    )
    val animalItemsData = MutableLiveData<List<ComposerItem>>(animalItems)

    val industrialItems = arrayListOf(
        ComposerItem(
            id = 1,
            category = ComposerCategory.INDUSTRIAL,
            imageID = R.drawable.ic_c_high_speed_train,
            selectColor = R.color.composer_item_red,
            nameID = R.string.composer_item_4_1,
            mp3 = "/induslrial/induslrial_train.mp3"
        ),
        ComposerItem(
            id = 2,
            category = ComposerCategory.INDUSTRIAL,
            imageID = R.drawable.ic_c_airplane_mode_on,
            selectColor = R.color.composer_item_red,
            nameID = R.string.composer_item_4_2,
            mp3 = "/induslrial/induslrial_aircraft.mp3"
        ),
        ComposerItem(
            id = 3,
            category = ComposerCategory.INDUSTRIAL,
            imageID = R.drawable.ic_c_city,
            selectColor = R.color.composer_item_red,
            nameID = R.string.composer_item_4_3,
            mp3 = "/induslrial/induslrial_city.mp3"
        ),
        ComposerItem(
            id = 4,
            category = ComposerCategory.INDUSTRIAL,
            imageID = R.drawable.ic_c_coffee,
            selectColor = R.color.composer_item_red,
            nameID = R.string.composer_item_4_4,
            mp3 = "/induslrial/induslrial_cafe.mp3"
        )
    )
    val industrialItemsData = MutableLiveData<List<ComposerItem>>(industrialItems)

    /**
     * Any category outside the four listed gets a fresh LiveData holding the child baseline, and
     * select and circleStopAll never update that instance.
     */
    fun loadCategory(category: ComposerCategory): LiveData<List<ComposerItem>> {
        return when (category) {
            ComposerCategory.CHILD -> childItemsData
            ComposerCategory.NATURE -> natureItemsData
            ComposerCategory.ANIMALS -> animalItemsData
            ComposerCategory.INDUSTRIAL -> industrialItemsData
            else -> MutableLiveData<List<ComposerItem>>(childItems)
        }
    }

    /**
     * Clears every selection in all four categories. postValue hands each value to the main
     * thread, so this can run on any thread, but observers see the reset only once that thread
     * processes it, and a later post made before then replaces it.
     */
    fun circleStopAll() {
        childItemsData.postValue(childItems)
        natureItemsData.postValue(natureItems)
        animalItemsData.postValue(animalItems)
        industrialItemsData.postValue(industrialItems)
    }

    /**
     * item.selected must be the tile's state as last published, because the tapped tile's new
     * state is its negation. Example: tapping unselected nature tile 3 publishes tiles 1 to 5 with
     * only tile 3 selected; passing that selected tile 3 again publishes all five unselected.
     * Other categories are not touched.
     */
    fun select(item: ComposerItem) {
        val items = when (item.category) {
            ComposerCategory.CHILD -> childItems
            ComposerCategory.NATURE -> natureItems
            ComposerCategory.ANIMALS -> animalItems
            ComposerCategory.INDUSTRIAL -> industrialItems
            else -> natureItems
        }

        // Chosen by the same category as items, so the rebuilt list goes back to the LiveData it
        // was derived for.
        val data = when (item.category) {
            ComposerCategory.CHILD -> childItemsData
            ComposerCategory.NATURE -> natureItemsData
            ComposerCategory.ANIMALS -> animalItemsData
            ComposerCategory.INDUSTRIAL -> industrialItemsData
            else -> natureItemsData
        }

        // Only the tapped item can be selected; tapping a selected item deselects it
        val updated = items.map { i ->
            i.copy(selected = i.id == item.id).apply {if (selected) selected = !item.selected}
        }
        // Posted rather than set, so select may run off the main thread; observers receive the
        // update asynchronously.
        data.postValue(updated)
    }
}
