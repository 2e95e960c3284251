/*
 * Stateless static helpers in a companion object: TV detection, splitting an HLS master playlist
 * into Link objects, host extraction, date formatting, and store and package lookups. No fields
 * are shared, and each method builds its own formatter or Calendar, so calls can come in any
 * order. getVideoFromMasterM3u8 computes a directory base from the master URL and passes each
 * variant line to getAbsoluteUrl.
 */
package com.ixvivo.net.commons

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.ixvivo.net.model.Link
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import okhttp3.HttpUrl.Companion.toHttpUrl

class Utils {
    companion object{
        /**
         * Either the television or the leanback feature alone marks the device as a TV.
         */
        fun isDirectToTV(context: Context): Boolean {
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) || context.packageManager.hasSystemFeature(
                PackageManager.FEATURE_LEANBACK
            )
        }

        /**
         * Empty gives null so the caller skips the entry, http-prefixed text is kept, //host paths
         * get https, root paths join the playlist's scheme and host, and anything else is appended
         * to the master directory base.
         */
        private fun getAbsoluteUrl(url: String, playlistUrl: String, masterBase: String): String? {
            return when {
                url.isEmpty() -> null
                url.startsWith("http") -> url // Already fully qualified URI
                url.startsWith("//") -> "https:$url" // Access to a resource on another host
                url.startsWith("/") -> {
                    // Setting the path to / keeps scheme, host and port; cutting at the last slash
                    // removes it, since the root-relative url brings its own.
                    val indexBase = playlistUrl.toHttpUrl().newBuilder().encodedPath("/").build().toString()
                    indexBase.substringBeforeLast("/") + url
                }
                else -> "$masterBase$url"
            }
        }

        fun getVideoFromMasterM3u8(data: String, urlMaster: String): List<Link> {
            val masterHttpUrl = urlMaster.toHttpUrl()
            // Drops the file name and adds an empty segment so the path ends in a slash:
            // /a/b/master.m3u8 gives /a/b/, without query or fragment.
            val urlObj = masterHttpUrl.newBuilder().apply {
                removePathSegment(masterHttpUrl.pathSize - 1)
                addPathSegment("")
                query(null)
                fragment(null)
            }
            val masterBase = urlObj.build().toString()
            val linkList = ArrayList<Link>()
            // Text before the first stream tag is discarded; each chunk starts with the tag's
            // attribute line, so the line after its first newline is the variant URI.
            for (content in data.substringAfter("#EXT-X-STREAM-INF:").split("#EXT-X-STREAM-INF:")) {
                val variantUrl = content.substringAfter("\n").substringBefore("\n")
                getAbsoluteUrl(variantUrl, urlMaster, masterBase)?.let {
                    val link = Link()
                    link.url = it
                    linkList.add(link)
                }
            }
            return linkList
        }

        @JvmStatic
        fun getDomainHost(url:String):String{
            // Only the host survives; the scheme is always https, and port, path and query are
            // dropped.
            return "https://"+URI(url).host+"/"
        }

        fun getTimePlay(time:Long):String{
            val dateForm = SimpleDateFormat("HH:mm")
            return dateForm.format(Date(time))
        }

        fun openGp(context: Context, package_name: String) {
            val uri: Uri = Uri.parse("market://details?id=$package_name")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            // When no app handles the market scheme, the catch opens the web store page instead.
            try {
                context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$package_name")
                    )
                )
            }
        }

        fun getTodayTitle(time:Long):String{
            val c: Calendar = Calendar.getInstance()
            c.timeInMillis = time
            val year: String = c.get(Calendar.YEAR).toString()
            val day = if (c.get(Calendar.DATE) < 10) {
                "0${c.get(Calendar.DATE)}"
            } else {
                "${c.get(Calendar.DATE)}"
            }
            // Calendar.MONTH counts from 0, so values below 9 are months 1 to 9 and get a leading
            // zero: MONTH 2 becomes 03.
            val month = if (c.get(Calendar.MONTH) < 9) {
                "0${c.get(Calendar.MONTH) + 1}"
            } else {
                "${c.get(Calendar.MONTH) + 1}"
            }
            return "${day}/${month}/$year"
        }

        fun checkDate(time:String):String{
            // 'Z' marks UTC, so the time is read in UTC and shown in the default time zone.
            val inputFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            inputFormatter.timeZone = TimeZone.getTimeZone("UTC")
            val outputFormatter = SimpleDateFormat("dd-MM-yyyy h:mm a")
            // Input that does not match the pattern makes parse throw, and the exception reaches
            // the caller; output uses 12-hour time with AM/PM.
            return outputFormatter.format(inputFormatter.parse(time))
        }


        fun isInstallPackage(packageName: String, packageManager: PackageManager?):Boolean {
            // A null manager returns true; otherwise the package is installed exactly when
            // getPackageInfo does not throw NameNotFoundException.
            if (packageManager != null) {
                return try {
                    packageManager.getPackageInfo(packageName, 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            }
            return true
        }

        fun getToday(time:Long):String{
            val c: Calendar = Calendar.getInstance()
            c.timeInMillis = time
            val year: String = c.get(Calendar.YEAR).toString()
            val day = if (c.get(Calendar.DATE) < 10) {
                "0${c.get(Calendar.DATE)}"
            } else {
                "${c.get(Calendar.DATE)}"
            }
            val month = if (c.get(Calendar.MONTH) < 9) {
                "0${c.get(Calendar.MONTH) + 1}"
            } else {
                "${c.get(Calendar.MONTH) + 1}"
            }
            // Same padding as getTodayTitle, ordered year, month, day with no separators.
            return "$year$month${day}"
        }
    }
}
