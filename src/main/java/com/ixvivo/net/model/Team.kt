/*
 * Holds a team's seven string fields and parcels them as a flat run of strings in declaration
 * order, with no presence flags, since none of the fields is nullable.
 */
package com.ixvivo.net.model

import android.os.Parcel
import android.os.Parcelable

data class Team(
    val id: String = "",
    val name: String = "",
    val short_name: String = "",
    val slug: String = "",
    val logo: String = "",
    val name_code: String = "",
    val gender: String = ""
) : Parcelable {
    /**
     * Arguments are positional, so this read order must match writeToParcel exactly; swapping two
     * lines would silently mix fields such as name and short_name instead of failing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(short_name)
        parcel.writeString(slug)
        parcel.writeString(logo)
        parcel.writeString(name_code)
        parcel.writeString(gender)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Team> {
        override fun createFromParcel(parcel: Parcel): Team {
            return Team(parcel)
        }

        override fun newArray(size: Int): Array<Team?> {
            return arrayOfNulls(size)
        }
    }
}
