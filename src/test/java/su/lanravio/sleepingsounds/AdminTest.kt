/*
 * Robolectric tests of the admin add-category screen against the backend replacement that AppTest
 * starts. One test walks the whole path: it picks a CSV served by the shadowed content resolver
 * and saves. It then finds the category in the database, as the last chip on the sleep screen, and
 * again after a pull-to-refresh sync. The other test checks the order of the save screen's
 * validation messages.
 */
package su.lanravio.sleepingsounds

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.ui.admin.category.add.AddCategoryFragment
import su.lanravio.sleepingsounds.ui.admin.category.add.AddCategoryViewModel

class AdminTest : AppTest() {

    /**
     * Reaches the screen through the profile tab and its admin button; the selectFile view
     * appearing marks the add-category screen as shown.
     */
    private fun openAddCategory() {
        launch()
        view<View>(R.id.profileFragment).performClick()
        waitFor("profile") { activity.findViewById<View>(R.id.admin) != null }
        view<View>(R.id.admin).performClick()
        waitFor("add category") { activity.findViewById<View>(R.id.selectFile) != null }
    }

    private fun addCategoryViewModel() = viewModel(AddCategoryFragment::class.java, AddCategoryViewModel::class.java)

    /**
     * Scrolls first because the list binds holders only for positions on screen, so
     * findViewHolderForAdapterPosition is null for an off-screen last chip.
     */
    private fun lastChipName(): String? {
        val chips = view<RecyclerView>(R.id.categories)
        val last = chips.adapter!!.itemCount - 1
        chips.scrollToPosition(last)
        waitFor("last chip") { chips.findViewHolderForAdapterPosition(last) != null }
        return chips.findViewHolderForAdapterPosition(last)!!.itemView.findViewById<TextView>(R.id.name).text.toString()
    }

    @Test
    fun savedCategoryShowsAsChip() {
        openAddCategory()
        view<EditText>(R.id.name).setText("Birds")
        view<View>(R.id.selectFile).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "text/csv", picker.action to picker.type)
        // The picker hands back a document's content uri; its stream is closed once copied.
        val csv = Uri.parse("content://documents/birds.csv")
        var closed = false
        shadowOf(app.contentResolver).registerInputStream(csv, object : ByteArrayInputStream("name\nowl\n".toByteArray()) {
            override fun close() { closed = true }
        })
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(csv))
        // The view model's copied file matching the served bytes shows that the content uri was
        // read through the content resolver.
        waitFor("copied file") { addCategoryViewModel().file?.readText() == "name\nowl\n" }
        assertTrue(closed)
        view<View>(R.id.save).performClick()
        val categories = GlobalContext.get().get<SoundsDatabase>().categoryDao()
        // The DAO query runs on Dispatchers.IO inside runBlocking, away from the main looper that
        // waitFor drives.
        waitFor("category stored") { runBlocking(Dispatchers.IO) { categories.getAll().any { it.name == "Birds" } } }
        activity.onBackPressed()
        view<View>(R.id.sleepFragment).performClick()
        waitFor("new chip") { view<RecyclerView>(R.id.categories).adapter?.itemCount == 7 }
        assertEquals("Birds", lastChipName())
        // the next sync (pull-to-refresh) keeps it
        val refresher = view<SwipeRefreshLayout>(R.id.refresher)
        // isRefreshing is set by hand and onRefresh is called through the private mListener field,
        // standing in for the pull gesture; the wait below ends when the refresh turns the
        // indicator off.
        refresher.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("refresh done") { !refresher.isRefreshing }
        assertEquals("Birds", lastChipName())
    }

    @Test
    fun saveAsksForNameThenFile() {
        openAddCategory()
        view<View>(R.id.save).performClick()
        // An empty name is reported before a missing file; only once a name is entered does save
        // ask for the file.
        assertEquals("enter name", ShadowToast.getTextOfLatestToast())
        view<EditText>(R.id.name).setText("Birds")
        view<View>(R.id.save).performClick()
        assertEquals("select file", ShadowToast.getTextOfLatestToast())
    }
}
