package com.ixvivo.net

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixvivo.net.fragment.ListMatchFragment
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** Runs the stand-in servers on the tests' own data, and waits for the app's background work. */
object TestApp {
    /** Serves src/test/data.json, changed by edit first. */
    fun serve(edit: (JsonObject) -> Unit = {}): JsonObject {
        val data = JsonParser.parseString(File("src/test/data.json").readText()).asJsonObject
        edit(data)
        val file = File.createTempFile("stubs", ".json")
        file.deleteOnExit()
        file.writeText(data.toString())
        System.setProperty("stubs.data", file.path)
        StubServer.start()
        return data
    }

    fun config(data: JsonObject): JsonObject = data["config"].asJsonObject

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** The requests that the stand-in has had since the last call. */
    fun requests(): List<RecordedRequest> =
        generateSequence { StubServer.server.takeRequest(0, TimeUnit.MILLISECONDS) }.toList()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** The match list of the tab at pos, once that tab has loaded. */
    fun tab(activity: FragmentActivity, pos: Int): ListView? =
        activity.supportFragmentManager.fragments.filterIsInstance<ListMatchFragment>().firstOrNull { it.pos == pos }?.view
            ?.takeIf { it.findViewById<View>(R.id.loading).visibility == View.GONE }?.findViewById(R.id.lvMatch)

    /** The next activity that the app starts. */
    fun started(): Intent {
        var intent: Intent? = null
        waitFor("an activity to start") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** The player's component and extras of the next activity that the app starts. */
    fun played(): List<String?> {
        val intent = started()
        return listOf(intent.component?.flattenToString(), intent.getStringExtra("path"), intent.getStringExtra("source"),
            intent.getStringExtra("name"), intent.getStringExtra("referer"))
    }

    fun player(path: String, name: String, referer: String) =
        listOf("com.nx.video.player/com.nx.video.player.PlayerActivityLive", path, "vebo_live", name, referer)
}
