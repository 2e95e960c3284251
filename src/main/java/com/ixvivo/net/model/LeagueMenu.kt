/*
 * Parcelable menu entry of four mutable strings, serialized field by field.
 */
package com.ixvivo.net.model

import android.os.Parcel
import android.os.Parcelable

data class LeagueMenu(
    var name: String = "",
    var slug: String = "",
    var logo: String = "",
    var id: String = ""
) : Parcelable {

    /**
     * Writes name, slug, logo, id; createFromParcel reads by position, so reordering either side
     * swaps field values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(slug)
        parcel.writeString(logo)
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LeagueMenu> {
        /**
         * Each !! throws NullPointerException if the parcel yields a null string.
         */
        override fun createFromParcel(parcel: Parcel): LeagueMenu {
            return LeagueMenu(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        /**
         * Returns an all-null array of the requested size for the Parcelable framework to fill.
         */
        override fun newArray(size: Int): Array<LeagueMenu?> {
            return arrayOfNulls(size)
        }
    }
}
