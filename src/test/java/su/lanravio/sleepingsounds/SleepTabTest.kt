/*
 * Exercises the Sleep tab against the test backend. The first sync fills the category chips and
 * the pack grid, and a chip filters the grid. A failed pull keeps the old list and shows one
 * toast, and opening a pack sends one view event. The last test plants stale rows before launch.
 * It checks that sync keeps local ids for packs already stored, deletes rows the server dropped,
 * and rebuilds songs and category links. Lists are read through their attached children, so only
 * visible rows are seen.
 */
package su.lanravio.sleepingsounds

import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowToast
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.model.CategoryItem
import su.lanravio.sleepingsounds.model.PackCategory
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.model.SongItem

class SleepTabTest : AppTest() {
    /**
     * Getters find the views on each use, so they follow the tab when its views are recreated.
     */
    private val chips get() = view<RecyclerView>(R.id.categories)
    private val grid get() = view<RecyclerView>(R.id.list)

    /**
     * Reads the text of each attached child rather than the whole adapter, hence the take(n)
     * checks below.
     */
    private fun shown(list: RecyclerView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun images(list: RecyclerView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<ImageView>(id).drawable }

    private fun launchToGrid() {
        launch()
        // Six packs is the backend's full set, so reaching it means the first sync has landed in
        // the grid.
        waitFor("synced packs") { grid.adapter?.itemCount == 6 }
    }

    private fun tapChip(position: Int) {
        // Scrolls first so the chip at that position is bound before it is tapped.
        chips.scrollToPosition(position)
        waitFor("chip $position") { chips.findViewHolderForAdapterPosition(position) != null }
        chips.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** What a pull on the list does: the refresher shows its spinner and calls its listener. */
    private fun pullToRefresh() {
        val refresher = view<SwipeRefreshLayout>(R.id.refresher)
        refresher.isRefreshing = true
        // The listener is private with no getter, so it is read by reflection and called as a pull
        // would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("refresh done") { !refresher.isRefreshing }
    }

    private fun <T> db(block: SoundsDatabase.() -> T): T = runBlocking(Dispatchers.IO) { GlobalContext.get().get<SoundsDatabase>().block() }

    @Test
    fun syncFillsChipsAndGrid() {
        launchToGrid()
        // Six chips are All plus the five server categories.
        waitFor("chips") { chips.adapter?.itemCount == 6 }
        assertEquals(listOf("All", "Nature", "Rain", "Meditation", "White Noise"), shown(chips, R.id.name).take(5))
        assertEquals(listOf("Forest Morning", "Ocean Dreams"), shown(grid, R.id.name).take(2))
        assertEquals(listOf("14m · Nature", "25m · Nature"), shown(grid, R.id.description).take(2))
        waitFor("chip images and covers") { (images(chips, R.id.icon) + images(grid, R.id.image)).all { it != null } }
    }

    @Test
    fun chipFiltersGridAndEmptyCategoryShowsEmptyView() {
        launchToGrid()
        // Chip 2 is Rain, which has two packs. Chip 5 is a category with none, so the grid empties
        // and the empty view shows.
        tapChip(2)
        waitFor("Rain packs") { grid.adapter?.itemCount == 2 }
        assertEquals(listOf("Gentle Rain", "Thunderstorm Night"), shown(grid, R.id.name))
        assertTrue(chips.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<CheckedTextView>(R.id.bg).isChecked)
        tapChip(5)
        waitFor("empty view") { view<View>(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals(0, grid.adapter?.itemCount)
    }

    @Test
    fun refreshWithBackendStoppedToasts() {
        launchToGrid()
        pullToRefresh()
        // A pull that succeeds shows no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        backend.stop()
        pullToRefresh()
        assertEquals("can't retrieve data", ShadowToast.getTextOfLatestToast())
        assertEquals("one toast for the failed pull", 1, ShadowToast.shownToastCount())
        // The failed pull leaves the six synced packs in place.
        assertEquals(6, grid.adapter?.itemCount)
    }

    @Test
    fun eachOpenedPackSendsOneViewEvent() {
        launchToGrid()
        // The adapters are kept from before the pack opens, and once the pack is shown neither may
        // still have observers.
        val adapters = listOf(chips.adapter!!, grid.adapter!!)
        grid.getChildAt(1).performClick()
        waitFor("Ocean Dreams") { activity.findViewById<TextView>(R.id.aboutText)?.text == "Slow waves rolling onto a quiet beach." }
        assertEquals("the tab's kept adapters let go of its old lists", listOf(false, false), adapters.map { it.hasObservers() })
        waitFor("its view event") { backend.viewCount(2) == 1 }
        activity.onBackPressed()
        waitFor("grid") { activity.findViewById<View>(R.id.aboutText) == null && grid.childCount > 0 }
        grid.getChildAt(0).performClick()
        waitFor("Forest Morning") { activity.findViewById<TextView>(R.id.aboutText)?.text == "Birdsong and a light breeze through the trees." }
        waitFor("its view event") { backend.viewCount(1) == 1 }
        // Returning to the grid and opening another pack must not send a second view event for
        // pack 2.
        assertEquals(1, backend.viewCount(2))
    }

    @Test
    fun syncKeepsLocalIdsDeletesGoneRowsAndRebuildsLinks() {
        // An earlier sync left a category and pack the server no longer has (uid 1), and Forest Morning
        // (server id 1) at uid 2 with a song since removed: local ids are off the server ids.
        runBlocking(Dispatchers.IO) {
            // Opened and closed before launch, so the app's own database instance sees these rows.
            SoundsDatabase.getDatabase(app).apply {
                categoryDao().insert(listOf(CategoryItem(serverId = 99, name = "Old")))
                for (serverId in listOf(99L, 1L)) {
                    packsDao().insert(PackItem(serverId = serverId, name = "Old", duration = 60, songsCount = 1, sleepingCount = 0, viewsCount = 0, favorite = false))
                }
                songsDao().insert(SongItem(serverId = 199, packId = 2, duration = 60))
                packCategoryDao().insert(listOf(PackCategory(packId = 1, categoryId = 99)))
            }.close()
        }
        launchToGrid()
        fun ids() = db {
            listOf(categoryDao().getAll().associate { it.serverId to it.id },
                packsDao().getAll().associate { it.serverId to it.id },
                songsDao().getAll().associate { it.serverId to it.packId })
        }
        val first = ids()
        // Category 99 and pack 99 are gone, leaving categories 1 to 5 and packs 1 to 6, and Forest
        // Morning keeps uid 2.
        assertEquals((1L..5L).toList(), first[0].keys.sorted())
        assertEquals((1L..6L).toList(), first[1].keys.sorted())
        assertEquals(2L, first[1][1])
        // Song 199 is deleted, leaving 15 server songs. Song 101 hangs off uid 2, and song 401 off
        // the uid of server pack 4.
        assertEquals(15, first[2].size)
        assertEquals(listOf(2L, first[1][4]), listOf(first[2][101], first[2][401]))
        assertEquals(listOf(first[1][2], first[1][5]), db { packCategoryDao().getPacksByCategoryId(3).sorted() })
        tapChip(2)
        waitFor("Rain packs") { shown(grid, R.id.name) == listOf("Gentle Rain", "Thunderstorm Night") }
        // A second sync, run through a pull, must leave every mapping unchanged.
        pullToRefresh()
        assertEquals(first, ids())
        // Links are summed over category ids up to 99, so the stale link to 99 would be counted if
        // it were kept.
        assertEquals(8, db { (1L..99L).sumOf { packCategoryDao().getPacksByCategoryId(it).size } })
    }
}
