package com.ixvivo.net

import com.google.android.material.tabs.TabLayout
import com.ixvivo.net.TestApp.waitFor
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsHotTodayAndTheNextThreeDays() {
        TestApp.serve()
        val activity = buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is VeboApplication)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        waitFor("the tabs") { tabs.tabCount == 5 }
        val day = SimpleDateFormat("dd/MM/yyyy")
        val now = System.currentTimeMillis()
        assertEquals(
            listOf("Hot", "Today") + (1..3).map { day.format(Date(now + it * 86400000L)) },
            (0 until 5).map { tabs.getTabAt(it)!!.text.toString() }
        )
    }
}
