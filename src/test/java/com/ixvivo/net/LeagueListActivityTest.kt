/*
 * Opens LeagueListActivity with extras as the league menu sends them and checks what it shows once
 * its background fetch returns. The first test checks the name header, the match order, the hidden
 * loading view, a row's texts and that back finishes. The second uses id 404 and expects the
 * spinner to go away with a toast.
 */
package com.ixvivo.net

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.ixvivo.net.TestApp.waitFor
import com.ixvivo.net.adapter.MatchListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LeagueListActivityTest {
    @Test
    fun showsTheLeaguesFeaturedMatchesByPriorityAndBackCloses() {
        TestApp.serve()
        val intent = Intent(RuntimeEnvironment.getApplication(), LeagueListActivity::class.java)
            .putExtra("name", "Premier League").putExtra("id", "17")
        val activity = buildActivity(LeagueListActivity::class.java, intent).setup().get()
        assertEquals("Premier League", activity.findViewById<TextView>(R.id.tvName).text.toString())
        val list = activity.findViewById<ListView>(R.id.lvMatch)
        // A non-null adapter is taken as the end of loading; until then there is nothing to read.
        waitFor("the matches") { list.adapter != null }
        assertEquals(listOf("null", "empty", "one", "master", "gone", "many"), (list.adapter as MatchListAdapter).list.map { it.id })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        // Row 0 is built with no convertView, so its texts come from binding alone: the league
        // name and the first match's upcoming status.
        val row = list.adapter.getView(0, null, list)
        assertEquals(listOf("Premier League", "upcoming"), listOf(R.id.tvLeague, R.id.tvStatus).map {
            row.findViewById<TextView>(it).text.toString()
        })

        activity.findViewById<View>(R.id.imgBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLeagueThatCannotBeHadHidesTheSpinnerAndSaysSo() {
        TestApp.serve()
        // No name extra here; the test only checks that loading ends and the toast appears.
        val intent = Intent(RuntimeEnvironment.getApplication(), LeagueListActivity::class.java).putExtra("id", "404")
        val activity = buildActivity(LeagueListActivity::class.java, intent).setup().get()
        waitFor("the spinner to go") { activity.findViewById<View>(R.id.loading).visibility == View.GONE }
        assertEquals("Unavaiable", ShadowToast.getTextOfLatestToast())
    }
}
