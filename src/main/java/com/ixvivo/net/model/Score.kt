/*
 * Holds two optional goal counts and writes each as a presence int followed by the value, away
 * before home, which the parcel constructor reads back in that same order.
 */
package com.ixvivo.net.model

import android.os.Parcel
import android.os.Parcelable

data class Score(
    val away: Int? = 0,
    val home: Int? = 0
) : Parcelable {
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null count takes one int slot and a set count takes two, so away=null, home=2 writes
        // 0, 1, 2.
        if (away == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(away) }
        if (home == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(home) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Score> {
        override fun createFromParcel(parcel: Parcel): Score {
            return Score(parcel)
        }

        override fun newArray(size: Int): Array<Score?> {
            return arrayOfNulls(size)
        }
    }
}
