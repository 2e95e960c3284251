/*
 * Drives MainActivity under Robolectric's native graphics mode so that a real bitmap can be drawn.
 * The main looper and background replies get about four seconds to settle before any view is read.
 * Layout is then done by hand at a fixed size, and texts walks the view tree to print what each
 * list row shows.
 */
package com.ixvivo.net

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * Starts the app on Robolectric (the host) against the stand-in servers, runs it for a few seconds,
 * prints the tab titles and the rows of the first tab, and writes the screen to target/screen.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 200 rounds of idling the main looper and then sleeping 20 ms give about 4 seconds, so
        // replies from other threads can post back and be handled.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text!! })
        val screen = activity.window.decorView
        // 720 x 1280 px is the configured 360dp x 640dp screen at the xhdpi factor of 2, so the
        // picture matches the qualifiers.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 720, 1280)
        val list = activity.findViewById<ListView>(R.id.lvMatch)
        for (i in 0 until list.childCount) println("Row: " + texts(list.getChildAt(i)).joinToString("  "))
        val picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }

    /**
     * Works depth-first in child order. A TextView counts only when it is VISIBLE itself; a
     * ViewGroup's own visibility is not checked.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
