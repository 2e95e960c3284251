/*
 * Sends each Parcelable model through a real Parcel and compares the copy with the original by
 * equals. It covers a Match with every field set and one with defaults, a SuperLeague with a list
 * and with null, and a LeagueMenu. parcelled writes, rewinds and reads with the creator the caller
 * passes in.
 */
package com.ixvivo.net

import android.os.Parcel
import android.os.Parcelable
import com.ixvivo.net.model.League
import com.ixvivo.net.model.LeagueMenu
import com.ixvivo.net.model.Match
import com.ixvivo.net.model.Score
import com.ixvivo.net.model.SuperLeague
import com.ixvivo.net.model.Team
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private fun <T : Parcelable> parcelled(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so it is reset to 0 before reading. Without
        // that, createFromParcel would read past the written data.
        parcel.setDataPosition(0)
        // The parcel is recycled only after createFromParcel has read it.
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun modelsComeBackEqualFromAParcel() {
        val full = Match(
            "1", "Arsenal vs Chelsea", "arsenal-chelsea", "20261217", 1781712000000,
            Team("42", "Arsenal", "ARS", "arsenal", "a.png", "ARS", "M"), Team("38", "Chelsea", "CHE", "chelsea", "c.png", "CHE", "M"),
            League("Premier League", "pl.png", 100), 1, 2, Score(2, null), "sync", true, "live"
        )
        val bare = Match(id = "2", name = "No details")
        for (match in listOf(full, bare)) assertEquals(match, parcelled(match, Match.CREATOR))
        for (league in listOf(SuperLeague(arrayListOf(full, bare)), SuperLeague(null))) {
            assertEquals(league, parcelled(league, SuperLeague.CREATOR))
        }
        val menu = LeagueMenu("Premier League", "premier-league", "pl.png", "17")
        assertEquals(menu, parcelled(menu, LeagueMenu.CREATOR))
    }
}
