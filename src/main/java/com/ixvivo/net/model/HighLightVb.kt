/*
 * Mutable record of five string fields, each defaulting to empty.
 */
package com.ixvivo.net.model

class HighLightVb {
    var id = ""
    var name = ""
    var link = ""
    var image = ""
    var time = ""
}
