/*
 * Mutable link entry; toString returns name, and only nameMatch accepts null.
 */
package com.ixvivo.net.model

class Link {
    var name = ""
    var url = ""
    var nameMatch: String? = ""
    override fun toString(): String {
        return name
    }
}
