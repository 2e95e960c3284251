/*
 * Carries one match record, with optional home and away teams, tournament and score, across
 * Android Parcels. The parcel constructor reads fields in exactly the order writeToParcel writes
 * them. Each nullable child is written as an int flag of 1 followed by that child's own fields, or
 * as a lone 0, and is read back by checking the flag before calling the child's CREATOR. Adding,
 * removing or reordering a field means changing both methods together, or every later field is
 * read from the wrong position.
 */
package com.ixvivo.net.model

import android.os.Parcel
import android.os.Parcelable

data class Match(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val date: String = "",
    val timestamp: Long = 0,

    var home: Team? = null,
    var away: Team? = null,

    var tournament: League? = null,

    val home_red_cards: Int = 0,
    val away_red_cards: Int = 0,

    var scores: Score? = null,

    val key_sync: String = "",
    val is_live: Boolean = false,

    val match_status: String = ""
) : Parcelable {

    /**
     * The !! on each readString relies on writeToParcel having put a non-null string in that slot,
     * so a parcel from any other writer could throw here.
     */
    constructor(parcel: Parcel) : this(

        id = parcel.readString()!!,
        name = parcel.readString()!!,
        slug = parcel.readString()!!,
        date = parcel.readString()!!,
        timestamp = parcel.readLong(),

        // Each nullable child is preceded by a presence flag
        home = if (parcel.readInt() == 0) null else Team.CREATOR.createFromParcel(parcel),
        away = if (parcel.readInt() == 0) null else Team.CREATOR.createFromParcel(parcel),

        tournament = if (parcel.readInt() == 0) null else League.CREATOR.createFromParcel(parcel),

        home_red_cards = parcel.readInt(),
        away_red_cards = parcel.readInt(),

        scores = if (parcel.readInt() == 0) null else Score.CREATOR.createFromParcel(parcel),

        key_sync = parcel.readString()!!,
        is_live = parcel.readInt() != 0,

        match_status = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(slug)
        parcel.writeString(date)
        parcel.writeLong(timestamp)

        // Team, League, and Score are all Parcelable, so we write them directly
        // after a presence flag.
        home?.let { parcel.writeInt(1); it.writeToParcel(parcel, flags) } ?: parcel.writeInt(0)
        // Example: with home null and away set, the parcel holds 0, then 1 followed by the away
        // team's fields, and the reader's flag checks undo them in that order.
        away?.let { parcel.writeInt(1); it.writeToParcel(parcel, flags) } ?: parcel.writeInt(0)
        tournament?.let { parcel.writeInt(1); it.writeToParcel(parcel, flags) } ?: parcel.writeInt(0)

        parcel.writeInt(home_red_cards)
        parcel.writeInt(away_red_cards)

        scores?.let { parcel.writeInt(1); it.writeToParcel(parcel, flags) } ?: parcel.writeInt(0)

        parcel.writeString(key_sync)
        // The Boolean travels as 1 or 0, and the reader treats any non-zero int as true.
        parcel.writeInt(if (is_live) 1 else 0)

        parcel.writeString(match_status)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Match> {
        override fun createFromParcel(parcel: Parcel): Match {
            return Match(parcel)
        }

        override fun newArray(size: Int): Array<Match?> {
            return arrayOfNulls(size)
        }
    }
}
