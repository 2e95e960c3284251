/*
 * Checks the main screen against the data TestApp.serve provides. It covers five tabs, the update
 * dialog in its plain and forced forms, the fallback when the config entry is absent, and the
 * stored domain reused as a referer. It also checks list contents and row views, failure toasts,
 * the league popup, the highlight button and D-pad focus. Each test builds the activity after
 * serving the possibly edited data. TestApp.waitFor is needed because lists arrive from background
 * calls after setup() returns.
 */
package com.ixvivo.net

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.ixvivo.net.TestApp.config
import com.ixvivo.net.TestApp.dialog
import com.ixvivo.net.TestApp.tab
import com.ixvivo.net.TestApp.waitFor
import com.ixvivo.net.adapter.MatchAdapter
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * edit receives the JsonObject before it is served, so a test can change a config field or the
     * matches for its run.
     */
    private fun start(edit: (JsonObject) -> Unit = {}): MainActivity {
        TestApp.serve(edit)
        return buildActivity(MainActivity::class.java).setup().get()
    }

    private fun tabs(activity: MainActivity): TabLayout {
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // Five is Hot, Today and three dated days, so waiting for that count means the tab set is
        // complete, not just begun.
        waitFor("the tabs") { tabs.tabCount == 5 }
        return tabs
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsHotTodayAndTheNextThreeDays() {
        val activity = start()
        assertTrue(activity.application is VeboApplication)
        val tabs = tabs(activity)
        val day = SimpleDateFormat("dd/MM/yyyy")
        val now = System.currentTimeMillis()
        assertEquals(
            listOf("Hot", "Today") + (1..3).map { day.format(Date(now + it * 86400000L)) },
            (0 until 5).map { tabs.getTabAt(it)!!.text.toString() }
        )
        assertNull("update_build 20 asks for no update", dialog())
    }

    @Test
    fun configAbove20ShowsTheUpdateDialogWhoseForcedFormHasNoCancelAndClosesTheApp() {
        // Raising update_build to 21, one above the value that asks for nothing, brings up the
        // update dialog.
        start { config(it).addProperty("update_build", 21) }
        waitFor("the update dialog") { dialog() != null }
        assertEquals("New version", text(dialog()!!.window!!.decorView, androidx.appcompat.R.id.alertTitle))
        assertEquals("Faster lists", text(dialog()!!.window!!.decorView, android.R.id.message))
        assertEquals(View.VISIBLE, dialog()!!.getButton(BUTTON_NEGATIVE).visibility)
        // Kept so the forced run below can tell its own dialog from this one by identity.
        val first = dialog()

        val forced = start { config(it).addProperty("update_build", 21); config(it).addProperty("update_isforce", true) }
        waitFor("the forced update dialog") { dialog() !== first }
        assertTrue(dialog()!!.getButton(BUTTON_NEGATIVE).visibility != View.VISIBLE)
        // The forced dialog has no negative button, so cancelling it is the way out, and that must
        // finish the activity.
        dialog()!!.cancel()
        waitFor("the app to close") { forced.isFinishing }
    }

    @Test
    fun failedConfigFetchFallsBackToRemoteConfigAndStillShowsTheTabs() {
        // With the config entry removed from the served data, the tabs must still appear, and the
        // stored config is expected to take the value the fallback writes.
        val activity = start { it.remove("config") }
        tabs(activity)
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        waitFor("the remote config") { preferences.getString("config", null) == "" }
    }

    @Test
    fun siteAddressIsStoredAsDomainAndSentAsTheDayTabsReferer() {
        val first = start()
        val preferences = PreferenceManager.getDefaultSharedPreferences(first)
        // The test waits for all five lists as well as the domain, so the first activity's
        // requests cannot land after the drain below.
        waitFor("the domain and the lists") { preferences.contains("domain") && (0..4).all { tab(first, it) != null } }
        assertEquals("https://site.example", preferences.getString("domain", null))
        TestApp.requests()

        // A second launch reads the stored domain. Its fixture request must carry that domain plus
        // a trailing slash as referer, along with the XMLHttpRequest header.
        val activity = buildActivity(MainActivity::class.java).setup().get()
        waitFor("today's list") { tab(activity, 1) != null }
        val fixture = TestApp.requests().first { it.path!!.startsWith("/api/match/fixture/home/") }
        assertEquals("https://site.example/", fixture.getHeader("referer"))
        assertEquals("XMLHttpRequest", fixture.getHeader("x-requested-with"))
    }

    @Test
    fun hotTabListsLiveMatchesAndDayTabsTheirDaysFixturesByPriority() {
        val activity = start()
        // Only tabs 0 to 2 are checked, so only their adapters are waited for.
        waitFor("the lists") { (0..2).all { tab(activity, it)?.adapter != null } }
        fun ids(pos: Int) = (tab(activity, pos)!!.adapter as MatchAdapter).list.map { it.id }
        assertEquals(listOf("live"), ids(0))
        assertEquals(listOf("null", "empty", "one", "master", "live", "gone", "many"), ids(1))
        assertEquals(listOf("later"), ids(2))

        val today = tab(activity, 1)!!
        // getView with a null convertView builds a fresh row, so every text below comes from
        // binding row 4, the live match.
        val live = today.adapter.getView(4, null, today)
        assertEquals(
            listOf("Portuguese Championship", "live", SimpleDateFormat("dd/MM/yyyy").format(Date()), "21:45", "Benfica", "2", "Porto", "1"),
            listOf(R.id.tvLeague, R.id.tvStatus, R.id.tvDate, R.id.tvTime, R.id.tvNameHome, R.id.tvScoreHome, R.id.tvNameAway, R.id.tvScoreAway)
                .map { text(live, it) }
        )
        // A live row marks vStatus activated and shows imgStatus; row 0, an upcoming match, hides
        // imgStatus.
        assertTrue(live.findViewById<View>(R.id.vStatus).isActivated)
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.imgStatus).visibility)
        val upcoming = today.adapter.getView(0, null, today)
        assertEquals(View.GONE, upcoming.findViewById<View>(R.id.imgStatus).visibility)
    }

    @Test
    fun aListThatCannotBeHadHidesItsSpinnerAndSaysSo() {
        // Every match's home is replaced by a plain string, so that no list can be had and each
        // tab takes its failure path.
        val activity = start { data -> data["matches"].asJsonArray.forEach { it.asJsonObject.addProperty("home", "unreadable") } }
        waitFor("the spinners to go") { (0..4).all { tab(activity, it) != null } }
        assertEquals("Unavaiable", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leagueButtonShowsOnceTheMenuLoadsAndOpensTheChosenLeague() {
        val activity = start()
        val button = activity.findViewById<TextView>(R.id.tvLeague)
        waitFor("the league button") { button.visibility == View.VISIBLE }
        button.performClick()
        // The popup opens as a window of its own, so more than one root in WindowManagerGlobal
        // means it is showing, and the last root is taken as the popup.
        waitFor("the popup") { WindowManagerGlobal.getInstance().windowViews.size > 1 }
        val list = findList(WindowManagerGlobal.getInstance().windowViews.last())!!
        assertEquals(listOf("Premier League", "Cup"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() })
        // Position 1 is the second menu entry, so the started intent must carry that entry's title
        // as name and its id.
        list.performItemClick(null, 1, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LeagueListActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("Cup", "9"), listOf(intent.getStringExtra("name"), intent.getStringExtra("id")))
    }

    @Test
    fun highlightButtonOpensTheHighlights() {
        val activity = start()
        activity.findViewById<View>(R.id.imgHighLight).performClick()
        assertEquals(HighLightActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Searches depth-first and returns the first ListView in child order, or null when the tree
     * has none.
     */
    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun dpadDownFromTheTabStripMovesFocusIntoTheMatchList() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV has no touch screen
        TestApp.serve()
        // windowFocusChanged(true) marks the window as focused, so that key input can move focus
        // between its views.
        val activity = buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        waitFor("the lists") { tab(activity, 0) != null }
        assertTrue(tabs(activity).requestFocus())
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Sending down and then up through viewRootImpl runs the framework's key handling and
            // focus search, as a remote's key press would, instead of calling a listener.
            activity.window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_DOWN))
        }
        waitFor("the focus in the list") { activity.findViewById<ListView>(R.id.lvMatch).hasFocus() }
    }
}
