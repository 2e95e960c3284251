/*
 * Mutable item with name, url and image; toString yields only name.
 */
package com.ixvivo.net.model

class HighLight {
    var name = ""
    var url = ""
    var img = ""
    override fun toString(): String {
        return name
    }
}
