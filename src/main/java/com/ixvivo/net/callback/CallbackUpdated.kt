/*
 * Callback contract for reporting the start, progress, failure and resulting file of an update.
 */
package com.ixvivo.net.callback

import java.io.File

interface CallbackUpdated {
    fun onUpdateStart()
    fun onUpdateError()
    fun onUpdateProgress(value: Int)
    fun onUpdateSuccess(file: File?)
}
