package com.ixvivo.net

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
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
}
