/*
 * Drives playback from both entry points, today's tab on the main screen and the league screen,
 * through item clicks, and checks the intents and dialogs that follow. open() sets the shared
 * activity and list, denies storage permissions and empties the started-activity queue, so each
 * tap starts from a known state. When a download is involved, tap(), grant() and installed() are
 * called in that order. Each case repeats its steps for league false and true.
 */
package com.ixvivo.net

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.ixvivo.net.TestApp.config
import com.ixvivo.net.TestApp.dialog
import com.ixvivo.net.TestApp.played
import com.ixvivo.net.TestApp.player
import com.ixvivo.net.TestApp.started
import com.ixvivo.net.TestApp.waitFor
import com.ixvivo.net.adapter.MatchAdapter
import com.ixvivo.net.adapter.MatchListAdapter
import java.io.File
import org.junit.Assert.assertEquals
import java.nio.file.Paths
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** Playing a match, from today's tab and from the league screen, and installing the player. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private lateinit var list: ListView

    /** Opens today's tab, or the league screen of tournament 17, with the player installed or not. */
    private fun open(league: Boolean, installed: Boolean = true, edit: (JsonObject) -> Unit = {}) {
        // Permissions are denied on each open, so the first download on either screen must go
        // through grant().
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val config = config(TestApp.serve(edit))
        if (installed) {
            // The installed package follows the config's package_name_player, so a test that edits
            // it gets that player installed instead of the default.
            val player = config["package_name_player"]?.asString ?: "com.nx.video.player"
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = player })
        }
        if (league) {
            // The league screen is opened directly, so the config the main screen would store is
            // written here first; commit makes the write synchronous.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("config", config.toString()).commit()
            val intent = Intent(app, LeagueListActivity::class.java).putExtra("name", "Premier League").putExtra("id", "17")
            activity = buildActivity(LeagueListActivity::class.java, intent).setup().get()
            list = activity.findViewById(R.id.lvMatch)
            waitFor("the league's matches") { list.adapter != null }
        } else {
            activity = buildActivity(MainActivity::class.java).setup().get()
            waitFor("today's matches") { TestApp.tab(activity as MainActivity, 1)?.adapter != null }
            list = TestApp.tab(activity as MainActivity, 1)!!
        }
        // getNextStartedActivity pops from Robolectric's queue, so this loop empties it and later
        // reads see only what follows.
        while (shadowOf(app).nextStartedActivity != null) continue
    }

    private fun tap(id: String) {
        // The main screen's list uses MatchAdapter and the league screen's uses MatchListAdapter,
        // so whichever cast works supplies the matches. The tap goes to the first match with this
        // id.
        val matches = (list.adapter as? MatchAdapter)?.list ?: (list.adapter as MatchListAdapter).list
        list.performItemClick(null, matches.indexOfFirst { it.id == id }, 0)
    }

    private fun installed(apk: String, title: String) {
        val intent = started()
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        // The install intent must point at the downloaded file through the app's FileProvider
        // authority, under its download path.
        assertEquals(Uri.parse("content://com.ixvivo.net.fileprovider/download/$apk"), intent.data)
        // The expected byte count depends on the file: 3000 for player.apk, 2000 for the other.
        assertEquals(if (apk == "player.apk") 3000L else 2000L, File(Environment.getExternalStorageDirectory(), "Download/$apk").length())
        val progress = dialog()!!
        assertEquals(title, progress.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        // The bar must already read 100 when the install intent is checked.
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.prDownload)!!.progress)
    }

    /**
     * Waits for the app's permission request and checks its requestCode. It then grants both
     * permissions in the shadow and delivers the result to the activity by hand.
     */
    private fun grant(requestCode: Int) {
        waitFor("the permission request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(requestCode, request.requestCode)
        while (shadowOf(app).nextStartedActivity != null) continue // the system's permission screen
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
    }

    /** A device's shared storage, with its Download folder; it stays put, as FileProvider expects. */
    @Before
    fun storage() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath())
        File(Environment.getExternalStorageDirectory(), "Download").mkdirs()
    }

    @Test
    fun withoutThePlayerTheInstallDialogDownloadsAndInstallsItOnceStorageIsPermitted() {
        for (league in listOf(false, true)) {
            open(league, installed = false)
            tap("one")
            assertEquals("Get the player", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            assertEquals("The player plays the match.", dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog()!!.getButton(BUTTON_POSITIVE).performClick()
            // 101 is the request code of the player download; the update test below expects 102.
            grant(101)
            installed("player.apk", "Install video player")

            // With the file deleted, the size check in installed() can pass only if the download
            // writes it again. Permission is already granted at this point, so grant() is not
            // called.
            File(Environment.getExternalStorageDirectory(), "Download/player.apk").delete()
            tap("one")
            dialog()!!.getButton(BUTTON_POSITIVE).performClick()
            installed("player.apk", "Install video player")
        }
    }

    @Test
    fun theUpdateDialogsOkDownloadsAndInstallsTheUpdate() {
        TestApp.serve { config(it).addProperty("update_build", 21) }
        activity = buildActivity(MainActivity::class.java).setup().get()
        waitFor("the update dialog") { dialog() != null }
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        grant(102)
        installed("update.apk", "Update video player")
    }

    @Test
    fun noPlayLinksOrAnEmptyListSayUnavailable() {
        for (league in listOf(false, true)) {
            open(league)
            for (id in listOf("null", "empty")) {
                // Counting toasts first lets the wait notice a new toast even when its text
                // repeats the last one.
                val toasts = ShadowToast.shownToastCount()
                tap(id)
                waitFor("the toast") { ShadowToast.shownToastCount() > toasts }
                assertEquals("Unavaiable", ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Test
    fun oneLinkStartsThePlayerWithTheRefererTheConfigChooses() {
        for (league in listOf(false, true)) {
            open(league)
            tap("one")
            assertEquals(player("https://cdn.example/a.mp4", "One link", "https://ref.example/"), played())

            // With referer_play edited this way, the expected referer becomes the root of the
            // video's own host.
            open(league) { config(it).addProperty("referer_play", "") }
            tap("one")
            assertEquals(player("https://cdn.example/a.mp4", "One link", "https://cdn.example/"), played())

            // open installs the package named here, and the app is expected to hand it the link by
            // ACTION_VIEW, with the match name as the title extra.
            open(league) { config(it).addProperty("package_name_player", "org.other.player") }
            tap("one")
            val intent = started()
            assertEquals(listOf(Intent.ACTION_VIEW, "org.other.player", Uri.parse("https://cdn.example/a.mp4"), "One link"),
                listOf(intent.action, intent.`package`, intent.data, intent.getStringExtra(Intent.EXTRA_TITLE)))
        }
    }

    @Test
    fun aMasterPlaylistPlaysItsFirstVariantOrItselfWhenItCannotBeFetched() {
        for (league in listOf(false, true)) {
            open(league)
            tap("master")
            // The master playlist resolves to its first variant's index, while gone keeps its own
            // URL because it cannot be fetched. Both use the player referer.
            assertEquals(player("https://cdn.example/m/v1/index.m3u8", "Master", "https://player.example/"), played())
            tap("gone")
            assertEquals(player("https://cdn.example/gone/master.m3u8", "Gone master", "https://player.example/"), played())

            open(league) { config(it).addProperty("package_name_player", "org.other.player") }
            // The other player gets the same resolved or unresolved URL as its intent data.
            for ((id, path) in listOf("master" to "https://cdn.example/m/v1/index.m3u8", "gone" to "https://cdn.example/gone/master.m3u8")) {
                tap(id)
                val intent = started()
                assertEquals(listOf(Intent.ACTION_VIEW, "org.other.player", Uri.parse(path)), listOf(intent.action, intent.`package`, intent.data))
            }
        }
    }

    @Test
    fun severalLinksOfferChooseServerAndPlayTheChosenOne() {
        for (league in listOf(false, true)) {
            open(league)
            for ((which, expected) in listOf(
                0 to player("https://cdn.example/a.mp4", "Many links", "https://ref.example/"),
                1 to player("https://cdn.example/hls/b.m3u8", "Many links", "https://player.example/")
            )) {
                // The dialog before the tap is kept, so that in the second round the wait sees a
                // new server dialog rather than the first one.
                val before = dialog()
                tap("many")
                waitFor("the server dialog") { dialog() !== before }
                assertEquals("Choose Server", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
                val servers = dialog()!!.listView
                assertEquals(listOf("Server A", "Server B"), (0 until servers.adapter.count).map { servers.adapter.getItem(it).toString() })
                // Position 0 picks Server A and 1 picks Server B, and each choice brings its own
                // link and referer.
                servers.performItemClick(null, which, 0)
                assertEquals(expected, played())
            }
        }
    }
}
