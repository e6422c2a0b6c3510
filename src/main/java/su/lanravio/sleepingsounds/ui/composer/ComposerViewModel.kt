/*
 * Keeps sound playback in step with the selection state of the composer's four sound categories.
 * Each category LiveData maps repository data through processList, which starts or stops circular
 * playback on the audio service as a side effect. The map active, shared by play, stop and onStop,
 * records what is playing. Item clicks only go to repository.select, so playback reacts to the
 * next list the repository emits.
 */
package su.lanravio.sleepingsounds.ui.composer

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.liveData
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.repository.ComposerRepository
import su.lanravio.sleepingsounds.ui.MainActivity
import su.lanravio.sleepingsounds.ui.composer.model.ComposerCategory
import su.lanravio.sleepingsounds.ui.composer.model.ComposerItem

class ComposerViewModel(
    private val audioService: MainActivity.AudioServiceHolder,
    private val repository: ComposerRepository
): BaseViewModel(), ComposerFragment.Adapter.ItemClickListener {

    /**
     * The map function runs again on every list the repository emits for this category.
     */
    val childItems: LiveData<List<ComposerItem>> = liveData {
        emitSource(Transformations.map(repository.loadCategory(ComposerCategory.CHILD)) { processList(it) })
    }
    val natureItems: LiveData<List<ComposerItem>> = liveData { emitSource(Transformations.map(repository.loadCategory(ComposerCategory.NATURE)) { processList(it) }) }
    val animalsItems: LiveData<List<ComposerItem>> = liveData { emitSource(Transformations.map(repository.loadCategory(ComposerCategory.ANIMALS)) { processList(it) }) }
    val industrialItems: LiveData<List<ComposerItem>> = liveData { emitSource(Transformations.map(repository.loadCategory(ComposerCategory.INDUSTRIAL)) { processList(it) }) }

    /** Сейчас проигрываемые звуки */
    private val active = hashMapOf<Long, ComposerItem?>()

    /**
     * Emptying active means any selected item seen afterwards counts as not playing and is started
     * again.
     */
    fun onStop() {
        audioService.circleStopAll()
        active.clear()
        repository.circleStopAll()
    }

    override fun onItemClicked(item: ComposerItem) {
        repository.select(item)
    }

    private fun play(item: ComposerItem) {
        audioService.circlePlay(item)
        active[item.uniqueId] = item
    }
    private fun stop(item: ComposerItem) {
        audioService.circleStop(item)
        // Stopped items keep a null entry, which reads the same as an absent key in processList.
        active[item.uniqueId] = null
    }

    /**
     * Запустить проигрывание звуков, выбранных в [items]
     * Проверяется список [active], куда помещаются текущие проигрываемые звуки
     * Если еще не проигрывается - запускаем
     */
    private fun processList(items : List<ComposerItem>) : List<ComposerItem> {
        items.forEach {
            // A selected item with no entry is played, and an unselected one with an entry is
            // stopped. Anything else is left as is, so repeated emissions don't restart sounds.
            if (it.selected && active[it.uniqueId] == null)
                play(it)
            else if (!it.selected && active[it.uniqueId] != null)
                stop(it)
        }
        return items
    }
}
