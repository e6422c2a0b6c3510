/*
 * Walks through a first launch and prints the visible view tree at each stage: splash, tour, three
 * taps on next, the main screen with the weekly offer, and the Sleep tab after back. Each waitFor
 * checks for a view id that marks its stage, and show dumps the tree from the window's decor view.
 */
package su.lanravio.sleepingsounds

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test

/**
 * Not a test: the README's start command. Starts the app in Robolectric against the backend
 * replacement, as on a first launch, and prints what the screen shows at each step.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        launch(firstLaunch = true, toMain = false)
        show("splash")
        waitFor("tour") { activity.findViewById<View>(R.id.pager) != null }
        show("tour")
        repeat(3) {
            activity.findViewById<View>(R.id.next)?.performClick()
            waitFor { true }
        }
        waitFor("main") { activity.findViewById<View>(R.id.bottomNavigation) != null }
        waitFor("weekly offer") { activity.findViewById<View>(R.id.subscribeWeek) != null }
        show("main, with the weekly offer of a first visit")
        activity.onBackPressed()
        // A missing list or adapter counts as zero items, so this waits for at least one pack row.
        waitFor("packs") { (activity.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0) > 0 }
        show("Sleep tab")
    }

    private fun show(title: String) {
        println("==== $title ====")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        // A view that is not shown returns before its children are visited, so a hidden subtree
        // prints nothing.
        if (!view.isShown) return
        // getResourceEntryName throws for ids that are not resources, so such a view gets no name
        // instead of failing the dump.
        val name = if (view.id == View.NO_ID) "" else runCatching { "#" + view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""
        // A view with neither name nor text prints no line, yet its children are still printed two
        // spaces deeper.
        if (name.isNotEmpty() || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}$name$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
