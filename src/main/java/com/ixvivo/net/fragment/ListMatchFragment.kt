/*
 * Loads a list of football matches for one tab, shows it in a ListView and, on a tap, turns the
 * chosen match into a stream URL that is handed to an external video player app. loadData reads
 * the tab position and the stored domain and JSON config, then getListMatch fetches either the
 * live list or one day's fixtures on an IO coroutine and calls showData on the main thread.
 * showData parses, renames, sorts and binds the matches, and its click listener either offers a
 * player download through showDialogInstallPackage and downloadFile, or calls getLinkPlay.
 * getLinkPlay launches the player directly, shows a server chooser, or resolves an m3u8 playlist
 * through requestMasterM3u8. The jobs, dialogs and download task live in fields so that
 * onDestroyView can cancel and dismiss them.
 */
package com.ixvivo.net.fragment

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ixvivo.net.R
import com.ixvivo.net.adapter.MatchAdapter
import com.ixvivo.net.callback.CallbackUpdated
import com.ixvivo.net.commons.Utils
import com.ixvivo.net.model.Config
import com.ixvivo.net.model.Link
import com.ixvivo.net.model.Match
import com.ixvivo.net.network.Api
import com.ixvivo.net.task.DownloadApk

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ListMatchFragment : BaseFragment() {
    /**
     * Tab index read from the arguments: 0 selects the live list, and 1 to 4 select today through
     * three days ahead.
     */
    var pos: Int? = 0

    /**
     * The request jobs run on their own scopes, not tied to the fragment, so they are kept here
     * for onDestroyView to cancel.
     */
    private var requestM3u8: Job? = null
    var requestListMatch: Job? = null
    private var requestLinkPlay: Job? = null

    /**
     * Bar inside the download dialog; downloadFile assigns it and onUpdateProgress writes to it.
     */
    private var prProgress: ProgressBar? = null
    private var dialogInstall: AlertDialog? = null
    private var dialogLink: AlertDialog? = null
    private var dialogProgress: AlertDialog? = null
    private var downloadApk: DownloadApk? = null

    /**
     * Parsed from the "config" preference; it stays null when that preference is missing or empty,
     * and every use then falls back to a literal default.
     */
    var config: Config? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_listmatch
    }

    /**
     * Host passed to the Api calls and used as the referer for non-default players; loadData
     * overwrites it from preferences.
     */
    var domain: String? = "https://site.example"
    /**
     * Base of the fixture and meta endpoints; loadData replaces it only when no domain is stored.
     */
    var domainApi: String? = "https://api.example"
    var domainLive: String? = "https://api.example"

    /**
     * Referer rule for the default player: null gives an empty referer, empty gives the host of
     * the stream URL, and any other value is sent as is. loadData sets it from config, so it
     * becomes null without a config.
     */
    var refererPlay: String? = "https://watch.example/"

    override fun loadData() {
        // getInt is reached through a safe call, so pos is null when there are no arguments;
        // getListMatch then takes the dated branch with a time of 0.
        pos = arguments?.getInt("pos", 0)

        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        domain = preferences?.getString("domain", null)

        val json = preferences?.getString("config", "")
        // isEmpty is true for both null and "", so a missing config never reaches Gson.
        if (!TextUtils.isEmpty(json)) {
            config = Gson().fromJson<Config>(json, Config::class.java)
        }

        refererPlay = config?.referer_play
        // A stored domain takes precedence, and in that case domainApi keeps its default even if
        // the config holds domain_api.
        if (domain == null) {
            domain = config?.domain_cfg ?: "https://home.example"
            domainApi = config?.domain_api ?: domainApi
        }

        // domain cannot be null here, because either a stored value or the config or literal
        // fallback was assigned, so the list always loads.
        domain?.let { getListMatch(pos, it) }
    }

    /**
     * Expects a JSON object whose "data" array holds Match items. It is only called inside
     * getListMatch's try block, so a parse failure here ends in that block's catch and its toast.
     */
    private fun showData(data: String?, domain: String) {
        val gson = Gson()
        val jsonObject = gson.fromJson(data, JsonObject::class.java)
        val jsonData = jsonObject.getAsJsonArray("data")
        val typeList = object : TypeToken<List<Match>>() {}.type
        val listData: ArrayList<Match> = gson.fromJson(jsonData, typeList)

        // Translate known Vietnamese tournament names
        for (match in listData) {
            val name = match.tournament?.name
            // equals with ignoreCase on a null name returns false, so matches without a tournament
            // name are left unchanged.
            if (name.equals("Giao hữu quốc tế", true)) {
                match.tournament?.name = "International Club Friendly"
            }
            if (name.equals("Vô địch bồ đào nha", true)) {
                match.tournament?.name = "Portuguese Championship"
            }
            if (name.equals("hạng nhất anh", true)) {
                match.tournament?.name = "Football League First Division"
            }
        }

        // Sorts by tournament priority, highest first (priorities 1, 5, 3 become 5, 3, 1).
        // sortWith is stable, so equal priorities keep the server's order. Every match must have a
        // tournament for the comparator.
        listData.sortWith(Comparator { t1, t2 -> t2.tournament!!.priority.compareTo(t1.tournament!!.priority) })

        // An empty list leaves the ListView unbound; the caller still hides the loading bar.
        if (listData.size > 0) {
            context?.let {
                val adapter = MatchAdapter(it, listData)
                view!!.findViewById<ListView>(R.id.lvMatch).adapter = adapter

                // The listener captures this listData and domain, and the size check keeps a stale
                // position from indexing past the list.
                view!!.findViewById<ListView>(R.id.lvMatch).setOnItemClickListener { _, _, position, _ ->
                    if (listData.size > position) {
                        val matchId = listData[position].id
                        // The player package comes from the config, with a default package when
                        // the config has none.
                        val packageNamePlayer = config?.package_name_player ?: "com.nx.video.player"
                        val forceApkPlayer = config?.force_apk_player ?: false

                        // When the player is not installed, a tap offers the install dialog and no
                        // link is requested.
                        if (!Utils.isInstallPackage(packageNamePlayer, activity?.packageManager)) {
                            showDialogInstallPackage(packageNamePlayer, forceApkPlayer)
                        } else {
                            getLinkPlay(matchId, domain, listData[position].name, packageNamePlayer)
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests the match meta and counts its play_urls: none or JSON null gives a toast, more than
     * one opens the server chooser, and exactly one is played. Any exception, including a missing
     * "data" or "play_urls" key, also ends in the toast.
     */
    private fun getLinkPlay(matchId: String?, domain: String, nameMatch: String?, packageName: String) {
        val url = "$domainApi/api/match/${matchId}/meta"

        requestLinkPlay = CoroutineScope(Dispatchers.IO).launch {
            try {
                val html = Api.getInstance().getUrlPlay(url, domain)
                val gson = Gson()
                val jsonObject = gson.fromJson(html, JsonObject::class.java)
                val jsonData = jsonObject.get("data").asJsonObject
                // isJsonNull covers an explicit JSON null; an absent key returns null from get,
                // throws here and is caught below.
                if (jsonData.get("play_urls").isJsonNull) {
                    activity?.let {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(it.applicationContext, "Unavaiable", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    val jsonArray = jsonData.get("play_urls").asJsonArray

                    if (jsonArray.size() > 0) {
                        if (jsonArray.size() > 1) {
                            // showDialogLink moves to the main thread by itself, so it is safe to
                            // call from this IO coroutine.
                            showDialogLink(jsonArray, packageName, nameMatch)
                        } else if (jsonArray.size() == 1) {
                            val objLink = jsonArray[0].asJsonObject
                            val urlLink = objLink["url"].asString
                            // Trims outer whitespace, then removes inner tabs: " a\tb " becomes
                            // "a\tb" and then "ab".
                            val urlFinal = urlLink.trim().replace("\t", "")

                            // Playlist URLs are first resolved to a variant with a fixed player
                            // referer instead of refererPlay.
                            if (urlFinal.contains("master.m3u8") || urlFinal.contains("playlist.m3u8")) {
                                requestMasterM3u8(urlFinal, "https://player.example/", packageName, nameMatch)
                            } else {
                                // startActivity and the toast run on the main thread. An exception
                                // thrown inside withContext here still reaches the catch below.
                                withContext(Dispatchers.Main) {
                                    // The default player gets an explicit component with path,
                                    // name and referer extras. Other players get an ACTION_VIEW
                                    // intent limited to their package, with domain plus "/" as the
                                    // referer.
                                    if (packageName == "com.nx.video.player") {
                                        var referer = ""
                                        if (refererPlay == null) {
                                            referer = ""
                                        } else if (refererPlay!!.isEmpty()) {
                                            referer = Utils.getDomainHost(urlFinal)
                                        } else {
                                            referer = refererPlay!!
                                        }
                                        val intent = Intent()
                                        // The activity name is the package name plus
                                        // ".PlayerActivityLive", so the player must export that
                                        // activity, or startActivity throws and the catch shows
                                        // the toast.
                                        intent.component = ComponentName(packageName, "$packageName.PlayerActivityLive")
                                        intent.putExtra("path", urlFinal)
                                        intent.putExtra("source", "vebo_live")
                                        intent.putExtra("name", nameMatch)
                                        intent.putExtra("referer", referer)
                                        startActivity(intent)
                                    } else {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.setDataAndType(Uri.parse(urlFinal), "video/*")
                                        intent.setPackage(packageName)
                                        intent.putExtra("source", "vebo_live")
                                        intent.putExtra("referer", "$domain/")
                                        intent.putExtra("android.intent.extra.TITLE", nameMatch)
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    }
                                }
                            }
                        }
                    } else {
                        activity?.let {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(it.applicationContext, "Unavaiable", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                activity?.let {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(it.applicationContext, "Unavaiable", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Copies the array into a list, adds the element and returns a new array one longer; the input
     * array is left as it was.
     */
    private fun append(arr: Array<String>, element: String): Array<String> {
        val list: MutableList<String> = arr.toMutableList()
        list.add(element)
        return list.toTypedArray()
    }

    /**
     * Builds two parallel collections, labels "Server <name>" and Link objects, at the same index,
     * so the dialog's `which` picks the matching Link. A missing "name" or "url" throws, which
     * getLinkPlay's catch turns into a toast.
     */
    private fun showDialogLink(dataLink: JsonArray, packageName: String, nameMatch: String?) {
        var listItem = arrayOf<String>()
        val linkPlay = ArrayList<Link>()
        for (item in dataLink) {
            val name = item.asJsonObject["name"].asString
            val url = item.asJsonObject["url"].asString
            listItem = append(listItem, "Server $name")
            val link = Link()
            link.name = name
            link.nameMatch = nameMatch
            link.url = url
            linkPlay.add(link)
        }

        activity?.let {
            if (!it.isFinishing) {
                // Runs on the main thread because the caller is on IO; the dialog is stored in
                // dialogLink so that onDestroyView can dismiss it.
                GlobalScope.launch(Dispatchers.Main) {
                    val builder = AlertDialog.Builder(it, R.style.Dialog_Dark)
                    builder.setTitle("Choose Server")
                    builder.setItems(listItem) { dialog, which ->
                        val linkPlayer = linkPlay[which].url
                        val itemNameMatch = linkPlay[which].nameMatch

                        // Uses the same dispatch as the single-link path: playlists are resolved
                        // first, and other URLs go straight to the player.
                        if (linkPlayer.contains("master.m3u8") || linkPlayer.contains("playlist.m3u8")) {
                            requestMasterM3u8(linkPlayer, "https://player.example/", packageName, itemNameMatch)
                        } else {
                            if (packageName == "com.nx.video.player") {
                                var referer = ""
                                if (refererPlay == null) {
                                    referer = ""
                                } else if (refererPlay!!.isEmpty()) {
                                    referer = Utils.getDomainHost(linkPlayer)
                                } else {
                                    referer = refererPlay!!
                                }
                                val intent = Intent()
                                intent.component = ComponentName(packageName, "$packageName.PlayerActivityLive")
                                intent.putExtra("path", linkPlayer)
                                intent.putExtra("source", "vebo_live")
                                intent.putExtra("name", itemNameMatch)
                                intent.putExtra("referer", referer)
                                startActivity(intent)
                            } else {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.setDataAndType(Uri.parse(linkPlayer), "video/*")
                                intent.setPackage(packageName)
                                intent.putExtra("source", "vebo_live")
                                intent.putExtra("referer", "$domain/")
                                intent.putExtra("android.intent.extra.TITLE", itemNameMatch)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                        }
                    }
                    dialogLink = builder.create()
                    dialogLink?.show()
                    // The dialog's listView is styled only after show(), once the dialog has been
                    // created and shown.
                    dialogLink?.listView?.apply {
                        setSelector(R.drawable.search_focus)
                        // One-pixel divider in the app's divider color, with the selector drawn on
                        // top of the items.
                        divider = ColorDrawable(it.resources.getColor(R.color.divider_color))
                        dividerHeight = 1
                        setDrawSelectorOnTop(true)
                    }
                }
            }
        }
    }

    /**
     * Fetches the playlist with a Referer header and launches the player on the first variant that
     * Utils.getVideoFromMasterM3u8 returns. An empty body or no variants launches nothing, and an
     * exception launches the player on the master URL itself.
     */
    private fun requestMasterM3u8(masterUrl: String, referer: String, packageName: String, nameMatch: String?) {
        val headers = HashMap<String, String>()
        headers["Referer"] = referer
        requestM3u8 = CoroutineScope(Dispatchers.IO).launch {
            try {
                val html = Api.getInstance().getHtmlFullWithHeader(masterUrl, headers)

                // isEmpty is also true for null, which is what makes html!! below non-null.
                if (!TextUtils.isEmpty(html)) {
                    val links = Utils.getVideoFromMasterM3u8(html!!, masterUrl)
                    if (links != null && !links.isEmpty()) {
                        withContext(Dispatchers.Main) {
                            val intent = Intent()
                            // The default player reads the URL only from the "path" extra; other
                            // players also receive it as the intent data.
                            if (packageName == "com.nx.video.player") {
                                intent.component = ComponentName(packageName, "$packageName.PlayerActivityLive")
                            } else {
                                intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse(links[0].url), "video/*").setPackage(packageName)
                            }
                            intent.putExtra("path", links[0].url)
                            intent.putExtra("source", "vebo_live")
                            intent.putExtra("name", nameMatch)
                            // This is the fixed referer supplied by the caller, not refererPlay.
                            intent.putExtra("referer", referer)
                            startActivity(intent)
                        }
                    }
                }
            } catch (e: Exception) {
                // Fall back to playing the master playlist directly
                withContext(Dispatchers.Main) {
                    // Builds the same intent as above, with the master URL in place of the
                    // resolved variant.
                    val intent = Intent()
                    if (packageName == "com.nx.video.player") {
                        intent.component = ComponentName(packageName, "$packageName.PlayerActivityLive")
                    } else {
                        intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse(masterUrl), "video/*").setPackage(packageName)
                    }
                    intent.putExtra("path", masterUrl)
                    intent.putExtra("source", "vebo_live")
                    intent.putExtra("name", nameMatch)
                    intent.putExtra("referer", referer)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Chooses the endpoint from pos, fetches on IO, then binds the list and hides the loading bar
     * on the main thread; any failure hides the bar and shows a toast.
     */
    private fun getListMatch(pos: Int?, domain: String) {
        var times = 0L

        // pos 0 reads the live endpoint on a fixed host and ignores the date.
        if (pos != 0) {
            // Offsets are whole days in milliseconds: pos 3 gives now plus 2 × 86,400,000 ms. The
            // largest offset, 259,200,000, fits in an Int before it is added to the Long.
            times += when (pos) {
                1 -> ((System.currentTimeMillis()))
                2 -> ((System.currentTimeMillis() + (24 * 60 * 60 * 1000)))
                3 -> ((System.currentTimeMillis() + (2 * 24 * 60 * 60 * 1000)))
                4 -> ((System.currentTimeMillis() + (3 * 24 * 60 * 60 * 1000)))
                else -> (0L)
            }

            // Utils.getToday turns the timestamp into the date path segment of the fixture URL.
            val date = Utils.getToday(times)

            val url = "$domainApi/api/match/fixture/home/$date"
            requestListMatch = CoroutineScope(Dispatchers.IO).launch {
                try {
                    val html = Api.getInstance().getListMatch(url, domain)
                    withContext(Dispatchers.Main) {
                        showData(html, domain)
                        view!!.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // Safe calls are used here because the view may already be gone when the
                        // request fails.
                        view?.findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
                        activity?.let { Toast.makeText(it.applicationContext, "Unavaiable", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        } else {
            requestListMatch = CoroutineScope(Dispatchers.IO).launch {
                try {
                    // The live list ignores domainApi; domain is still passed to showData for use
                    // in later clicks.
                    val html = Api.getInstance().getListHot("https://live.example/api/match/live")
                    withContext(Dispatchers.Main) {
                        showData(html, domain)
                        view!!.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        view?.findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
                        activity?.let { Toast.makeText(it.applicationContext, "Unavaiable", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        }
    }

    /**
     * Cancels every stored request job and the download task, and dismisses every stored dialog,
     * so none of them outlives the view that started it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requestM3u8?.cancel()
        downloadApk?.cancel(true)
        requestListMatch?.cancel()
        requestLinkPlay?.cancel()
        dialogInstall?.dismiss()
        dialogLink?.dismiss()
        dialogProgress?.dismiss()
    }

    private fun showDialogInstallPackage(packageName: String, forceApk: Boolean) {
        // activity!! throws when the fragment is detached, before the isFinishing check runs.
        if (activity!!.isFinishing) {
            return
        }

        // With no download link in the config, the positive button only dismisses the dialog.
        val url = config?.link_download_player
        val title = config?.title_player ?: "Video Player"
        val message = config?.description_player ?: "Please install video player to watch the match."

        activity?.let { act ->
            dialogInstall = AlertDialog.Builder(act, R.style.Dialog_Dark)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, { dialog, which ->
                        dialog.dismiss()
                        if (forceApk) {
                            url?.let {
                                // Without both storage permissions, it requests them with code 101
                                // instead of downloading.
                                if (hasPermissions(act)) {
                                    downloadFile(it)
                                } else {
                                    requestPermission(101, act)
                                }
                            }
                        } else {
                            url?.let {
                                if (hasPermissions(act)) {
                                    downloadFile(it)
                                } else {
                                    requestPermission(101, act)
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show()
        }

        // Runs after show(), so the positive button exists and takes the initial focus.
        dialogInstall?.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /**
     * Creates the task, then the progress dialog, then starts the task. dialogProgress and
     * prProgress must be assigned before executeOnExecutor so that the start and progress
     * callbacks find them. Each callback checks isFinishing first.
     */
    private fun downloadFile(urlApk: String) {
        activity?.let {
            downloadApk = DownloadApk(object : CallbackUpdated {
                override fun onUpdateStart() {
                    if (!it.isFinishing)
                        dialogProgress?.show()
                }

                override fun onUpdateSuccess(file: File?) {
                    if (!it.isFinishing) {
                        dialogProgress?.dismiss()
                        if (file != null) {
                            val intent: Intent
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                                intent.data = FileProvider.getUriForFile(it, "com.ixvivo.net.fileprovider", file)
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            } else {
                                intent = Intent(Intent.ACTION_VIEW)
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                            }
                            // addFlags keeps the read-grant flag set above while adding NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }
                    }
                }

                override fun onUpdateProgress(value: Int) {
                    if (!it.isFinishing) {
                        prProgress?.progress = value
                    }
                }

                override fun onUpdateError() {
                    if (!it.isFinishing) dialogProgress?.dismiss()
                }
            }, it)

            val builder = AlertDialog.Builder(it, R.style.Dialog_Dark)
            val view = LayoutInflater.from(it).inflate(R.layout.dialog_progress, null)
            view.findViewById<TextView>(R.id.tvTitle).text = "Install video player"
            prProgress = view.findViewById<ProgressBar>(R.id.prDownload)

            builder.setView(view)
            dialogProgress = builder.create()
            // Cancelling the dialog, for example with back, also cancels the download task.
            dialogProgress?.setOnCancelListener {
                downloadApk?.cancel(true)
            }

            // Runs on the shared thread pool so it does not wait behind other AsyncTasks.
            downloadApk?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlApk, "player")
        }
    }

    // Permission check
    private fun requestPermission(requestCode: Int, activity: Activity) {
        // Requests both storage permissions together under the caller's request code.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                requestCode)
    }

    /**
     * Returns true only when both read and write storage permissions are granted.
     */
    private fun hasPermissions(activity: Activity): Boolean {
        val permission1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        val permission2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED
    }
}
