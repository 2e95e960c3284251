/*
 * Checks the highlight screen, which reads the stored config and loads a grid of highlights in the
 * background. It covers the first load and a refresh, the error view, the install prompt when no
 * player is present, and what a tap plays. open() writes the preference and installs the package
 * before the activity is built. grid() blocks until the adapter holds the wanted count, because
 * results arrive after setup() returns.
 */
package com.ixvivo.net

import android.app.ProgressDialog
import android.content.pm.PackageInfo
import android.preference.PreferenceManager
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.google.gson.JsonObject
import com.ixvivo.net.TestApp.config
import com.ixvivo.net.TestApp.dialog
import com.ixvivo.net.TestApp.played
import com.ixvivo.net.TestApp.player
import com.ixvivo.net.TestApp.waitFor
import com.ixvivo.net.adapter.HighLightVbAdapter
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HighLightActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the screen once the main screen has stored the config, with the player installed or not. */
    private fun open(installed: Boolean = true, edit: (JsonObject) -> Unit = {}): HighLightActivity {
        // commit writes synchronously, so the config is stored before buildActivity creates the
        // screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("config", config(TestApp.serve(edit)).toString()).commit()
        if (installed) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.nx.video.player" })
        return buildActivity(HighLightActivity::class.java).setup().get()
    }

    /**
     * Waits until the adapter holds exactly count items, so a caller can tell the first load from
     * a reload by size alone.
     */
    private fun grid(activity: HighLightActivity, count: Int): GridView {
        val grid = activity.findViewById<GridView>(R.id.grHighLight)
        waitFor("$count highlights") { grid.adapter.count == count }
        return grid
    }

    @Test
    fun showsPagesOneAndTwoRefreshReloadsAndBackCloses() {
        val activity = open()
        val grid = grid(activity, 3)
        // Names are compared exactly as the adapter holds them, padding included.
        assertEquals(listOf("First ", "Second", "Third "), (grid.adapter as HighLightVbAdapter).list.map { it.name })
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh")) // created_at is UTC, shown at UTC+7
        // The finally restores the default zone even if getView throws, so later tests format
        // times in the host's zone.
        val item = try { grid.adapter.getView(0, null, grid) } finally { TimeZone.setDefault(zone) }
        assertEquals("First ", item.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("15-12-2026 3:15 AM", item.findViewById<TextView>(R.id.tvDate).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vLoading).visibility)

        // Serving the first highlight twice makes a reload visible as a count of 4 instead of 3.
        TestApp.serve { it["highlights"].asJsonArray.add(it["highlights"].asJsonArray[0]) }
        activity.findViewById<View>(R.id.imgRefresh).performClick()
        grid(activity, 4)

        activity.findViewById<View>(R.id.imgBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsTheErrorViewWhenTheListCannotBeHad() {
        // Moving domain_api, which the list is fetched from, leaves the fetch with nothing to
        // show.
        val activity = open { config(it).addProperty("domain_api", "https://api.example/gone") }
        waitFor("the error view") { activity.findViewById<View>(R.id.vError).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vLoading).visibility)
    }

    @Test
    fun tappingOneWithoutThePlayerAsksToInstallIt() {
        val grid = grid(open(installed = false), 3)
        // A null view with position 0 and id 0 runs the grid's item listener as a tap on the first
        // cell would.
        grid.performItemClick(null, 0, 0)
        assertEquals("Get the player", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun tappingOneWaitsThenPlaysItsVideoOrSaysItIsUnavailable() {
        val grid = grid(open(), 3)
        // Drains earlier requests so the lookup below finds the detail call this tap makes.
        TestApp.requests()
        grid.performItemClick(null, 0, 0)
        assertEquals("Waiting...", shadowOf(ShadowDialog.getLatestDialog() as ProgressDialog).message.toString())
        assertEquals(player("https://cdn.example/h1.mp4", "First ", "https://media-f.example/"), played())
        // The detail comes from the config's domain_api, as the list does.
        assertEquals("api.example", TestApp.requests().first { it.path!!.contains("/detail/") }.getHeader(":authority"))
        grid.performItemClick(null, 1, 0)
        assertEquals(player("https://cdn.example/vod/hc/hi.m3u8", "Second", "https://media-f.example/"), played())

        // The third highlight has no video, and its toast may follow a background call, so the
        // test waits for it.
        grid.performItemClick(null, 2, 0)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Highlight unavailable" }
    }
}
