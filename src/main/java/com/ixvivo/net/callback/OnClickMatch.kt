/*
 * Callback contract reporting which position was clicked to match.
 */
package com.ixvivo.net.callback

interface OnClickMatch {
    fun onClickMatch(pos: Int)
}
