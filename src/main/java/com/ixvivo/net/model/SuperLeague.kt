/*
 * Wraps an optional list of matches for parcelling, writing a presence flag, then the list size,
 * then each Match through Match's own writer.
 */
package com.ixvivo.net.model

import android.os.Parcel
import android.os.Parcelable

data class SuperLeague(
    val matches: ArrayList<Match>? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        // Presence flag, then element count, then each match
        if (parcel.readInt() == 0) null else ArrayList<Match>().apply {
            repeat(parcel.readInt()) {
                add(Match.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (matches == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(matches.size)
            matches.forEach { it.writeToParcel(parcel, flags) }
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SuperLeague> {
        override fun createFromParcel(parcel: Parcel): SuperLeague {
            return SuperLeague(parcel)
        }

        override fun newArray(size: Int): Array<SuperLeague?> {
            return arrayOfNulls(size)
        }
    }
}
