/*
 * Parcelable league entry whose fields are written and then read back in the same order.
 */
package com.ixvivo.net.model

import android.os.Parcel
import android.os.Parcelable

data class League(
    var name: String = "",
    val logo: String = "",
    val priority: Int = -1
) : Parcelable {

    /**
     * The order name, logo, priority must match the reads in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(logo)
        parcel.writeInt(priority)
    }

    /**
     * Zero means no special objects such as file descriptors are flattened.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<League> {
        /**
         * Each !! throws NullPointerException if a string read back is null.
         */
        override fun createFromParcel(parcel: Parcel): League {
            return League(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<League?> {
            return arrayOfNulls(size)
        }
    }
}
