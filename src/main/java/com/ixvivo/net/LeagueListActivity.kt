/*
 * Shows the featured matches of one tournament and hands a chosen match's stream to an external
 * video player app. onCreate reads a stored domain and a JSON config from the default shared
 * preferences, then getData starts an IO coroutine that fetches the match list, and showData fills
 * the list and wires its clicks. A click either offers to download the player APK or fetches the
 * match's play URLs, resolving HLS master playlists through requestMasterM3u8 before starting the
 * player with path, name and referer extras. The download path checks storage permissions, may
 * resume from onRequestPermissionsResult, and shows progress in a dialog before launching the
 * package installer.
 */
package com.ixvivo.net

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ixvivo.net.adapter.MatchListAdapter
import com.ixvivo.net.callback.CallbackUpdated
import com.ixvivo.net.commons.Utils
import com.ixvivo.net.model.Config
import com.ixvivo.net.model.Link
import com.ixvivo.net.model.Match
import com.ixvivo.net.network.Api
import com.ixvivo.net.task.DownloadApk
import java.io.File
import kotlinx.android.synthetic.main.activity_league_list.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class LeagueListActivity : AppCompatActivity() {


    /**
     * Kept so the server chooser and install prompt can be reached after creation; each new dialog
     * replaces the previous reference.
     */
    private var dialogLink:AlertDialog? = null
    private var dialogInstall:AlertDialog? = null
    /**
     * The request jobs are stored so onDestroy can cancel them, and each new request of the same
     * kind overwrites the previous reference.
     */
    private var requestLinkPlay: Job? = null
    private var requestLeague: Job? = null
    /**
     * Replaced in onCreate by the stored preference or, without one, by config.domain_cfg or a
     * built-in default. It is forwarded to the meta request and used as the referer base for
     * players other than the default one.
     */
    private var domain: String? = "https://site.example"
    /**
     * Base of the per-match meta request; only replaced by config.domain_api when no domain
     * preference is stored.
     */
    private var domainApi: String? = "https://api.site.example"
    /**
     * Base of the tournament match-list request; nothing in this class reassigns it.
     */
    private var domainLive = "https://api.site.example"
    /**
     * Referer rule for the default player: null becomes an empty referer, empty becomes the play
     * link's host from Utils.getDomainHost, and any other value is sent unchanged.
     */
    var refererPlay:String? = "https://watch.proxy.example/"

    private var requestM3u8: Job? = null
    /**
     * Null when the "config" preference is missing or empty, so every config?. read below falls
     * back to its own default.
     */
    private var config: Config? = null

    /**
     * The download task and its progress dialog and bar are all recreated by each downloadFile
     * call.
     */
    private var downloadApk: DownloadApk? = null
    private var dialogProgress: AlertDialog? = null
    private var prProgress: ProgressBar? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_league_list)
        val setting = PreferenceManager.getDefaultSharedPreferences(this)
        domain = setting?.getString("domain", null)
        val jsonCfg = setting?.getString("config", "")

        // TextUtils.isEmpty is true for both null and "", so Gson only parses a stored string that
        // has content.
        if(!TextUtils.isEmpty(jsonCfg)){
            config = Gson().fromJson(jsonCfg, Config::class.java)
        }


        // Assigned after the config is parsed and null when there is no config, which routes the
        // default player through the empty-referer case.
        refererPlay = config?.referer_play
        // A stored domain wins and leaves domainApi untouched. Without one, domain takes
        // domain_cfg or the default, and domainApi takes domain_api if the config has it.
        if (domain == null) {
            domain = config?.domain_cfg ?: "https://live.site.example"
            domainApi = config?.domain_api ?: domainApi
        }
        if (intent != null) {
            getData(intent)
        }
        imgBack.setOnClickListener {
            finish()
        }

    }

    /**
     * Both extras may be missing. A null name gives an empty title, and a null id is appended to
     * the URL as the text "null".
     */
    private fun getData(intent: Intent) {
        val name = intent.getStringExtra("name")
        val id = intent.getStringExtra("id")
        tvName.text = name
        // After onCreate's fallback the domain is non-null, so the list request starts whenever
        // the activity has an intent.
        domain?.let {
            getListMatch(id, it)
        }

    }

    /**
     * The URL is built from domainLive and the id only. The domain parameter is just passed
     * through to showData for the click handlers.
     */
    private fun getListMatch(id: String?, domain: String) {
        requestLeague = CoroutineScope(IO).launch {
            try {
                val url = domainLive + "/api/tournament/featured/" + id
                val data = Api.getInstance().getHtml(url)
                // showData runs inside the try block, so a JSON parse failure or a missing
                // priority ends in the same "Unavaiable" toast as a network error. The spinner is
                // hidden on both paths.
                withContext(Main) {
                    showData(data, domain)
                    loading.visibility = View.GONE

                }
            } catch (e: Exception) {
                withContext(Main) {
                    loading.visibility = View.GONE
                    Toast.makeText(applicationContext, "Unavaiable", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    /**
     * Expects a JSON object whose "data" array holds the matches; any other shape throws back into
     * getListMatch's catch.
     */
    fun showData(data: String?, domain: String) {
        val gson = Gson()
        val json = gson.fromJson(data, JsonObject::class.java)
        val dataElement = json.getAsJsonArray("data")
        val listType = object : TypeToken<List<Match?>?>() {}.type
        val matches: ArrayList<Match> = gson.fromJson(dataElement, listType)
        for (match in matches) {
            // One tournament name is matched case-insensitively and rewritten to an English
            // display name before the adapter sees it.
            if (match.tournament?.name.equals("Ngoại hạng anh",true)) {
                match.tournament?.name = "Premier League"
            }
        }

        // The arguments are swapped, so the sort is descending by tournament priority; for
        // example, priorities 1, 5, 3 become 5, 3, 1. Every match needs a tournament with a
        // non-null priority here.
        matches.sortWith { u2, u1 -> u1.tournament!!.priority!!.compareTo(u2.tournament!!.priority!!) }
        // With an empty list no adapter or click listener is set, and the list stays as laid out.
        if (matches.size > 0) {
            application?.let {
                val adapter = MatchListAdapter(it, matches)
                lvMatch.adapter = adapter
                // The listener captures this parsed list and domain, so clicks always refer to the
                // data from the latest showData call.
                lvMatch.setOnItemClickListener { parent, view, position, id ->
                    if (matches.size > position) {
                        val id = matches[position].id
                        // Without a configured player package, the built-in default package is
                        // used, and the APK is not forced.
                        val packageName = config?.package_name_player ?: "com.nx.video.player"
                        val forceApk = config?.force_apk_player ?: false
                        // If the player is not installed, only the install prompt appears and no
                        // stream request is made.
                        val isInstall = Utils.isInstallPackage(packageName,packageManager)
                        if(!isInstall){
                            showDialogInstallPackage(packageName, forceApk)
                        }else{
                            getLinkPlay(id, domain, matches[position].name,packageName)
                        }


                    }
                }
            }

        }
    }

    /**
     * The meta response must hold data.play_urls. A JSON null gives a toast, several entries open
     * the server chooser, and exactly one is played directly.
     */
    private fun getLinkPlay(id: String?, domain: String, name: String?,packageName:String) {
        val url = "$domainApi/api/match/$id/meta"
        requestLinkPlay = CoroutineScope(IO).launch {
            try {
                val dataJs = Api.getInstance().getUrlPlay(url, domain)
                val json = Gson().fromJson(dataJs, JsonObject::class.java)
                // A missing "data" or "play_urls" key throws here and ends in the catch's toast.
                val dataLink = json["data"].asJsonObject
                if (dataLink["play_urls"].isJsonNull) {
                    withContext(Main) {
                        Toast.makeText(applicationContext, "Unavaiable", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val playLinks = dataLink["play_urls"].asJsonArray

                    if (playLinks.size() > 0) {
                        if (playLinks.size() > 1) {
                            showDialogLink(
                                playLinks,packageName,name
                            )
                        } else if (playLinks.size() == 1) {
                            val playLinkObj = playLinks[0].asJsonObject


                            // Surrounding whitespace and embedded tabs are stripped so the URL can
                            // be matched and parsed.
                            var playLink =
                                playLinkObj["url"].asString.trim().replace("\t", "")
                            // Master or playlist m3u8 links are resolved with a fixed referer;
                            // return@launch ends the coroutine because requestMasterM3u8 starts
                            // the player itself.
                            if (playLink.contains("master.m3u8") || playLink.contains("playlist.m3u8")) {
                                requestMasterM3u8(playLink,"https://player.example/",packageName,name)
                                return@launch
                            } else {
                                withContext(Main) {
                                    if (packageName == "com.nx.video.player") {
                                        var referer = refererPlay
                                        if (referer == null) {
                                            referer = ""
                                        } else if (referer.isEmpty()) {
                                            referer = Utils.getDomainHost(playLink)
                                        }
                                        val intent = Intent()
                                        intent.component = ComponentName(
                                            packageName,
                                            "$packageName.PlayerActivityLive"
                                        )
                                        intent.putExtra("path",playLink)
                                        intent.putExtra("source","vebo_live")
                                        intent.putExtra("name",name)
                                        intent.putExtra("referer",referer)

                                        startActivity(intent)
                                    } else {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.setDataAndType(
                                            Uri.parse(playLink),
                                            "video/*"
                                        )
                                        intent.setPackage(packageName)
                                        intent.putExtra("source", "vebo_live")
                                        intent.putExtra(
                                            "referer",
                                            "$domain/"
                                        )
                                        intent.putExtra(Intent.EXTRA_TITLE, name)
                                        // NEW_TASK is added so the other app's activity starts in
                                        // its own task.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivity(intent)
                                    }


                                }

                            }
                        }

                    } else {
                        withContext(Main) {
                            Toast.makeText(applicationContext, "Unavaiable", Toast.LENGTH_SHORT)
                                .show()
                        }

                    }

                }
            } catch (e: Exception) {
                withContext(Main) {
                    Toast.makeText(applicationContext, "Unavaiable", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * Fetches the master playlist with the given Referer header and plays the first variant that
     * Utils.getVideoFromMasterM3u8 returns. The referer extra reuses this header value rather than
     * refererPlay.
     */
    fun requestMasterM3u8(masterUrl:String, referer:String, packageName:String, nameMatch:String?){
        val header  = HashMap<String,String>()
        header["Referer"] = referer
        requestM3u8 = CoroutineScope(IO).launch {
            try{
                val data = Api.getInstance().getHtmlFullWithHeader(masterUrl,header)
                // An empty body or a result with no variants starts nothing and shows no toast.
                if(!TextUtils.isEmpty(data)){
                    val playlists = Utils.getVideoFromMasterM3u8(data!!,masterUrl)
                    if(playlists != null && !playlists.isEmpty()){
                        withContext(Main){

                            val intent = Intent()
                            // The default player is addressed by component; other packages get
                            // ACTION_VIEW with the variant URL as data.
                            if (packageName == "com.nx.video.player") {
                                intent.component = ComponentName(
                                    packageName,
                                    "$packageName.PlayerActivityLive"
                                )
                            } else {
                                intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse(playlists[0].url), "video/*").setPackage(packageName)
                            }

                            // The path extra is set for both player kinds, so the default player,
                            // which has no data URI, still receives the stream.
                            intent.putExtra("path",playlists[0].url)



                            intent.putExtra("source","vebo_live")
                            intent.putExtra("name",nameMatch)
                            intent.putExtra("referer",referer)

                            startActivity(intent)
                        }

                    }

                }
            }catch (e:Exception){
                // On failure, hand the master playlist itself to the player
                withContext(Main){

                    // Same intent layout as the success path, but it points at the master URL
                    // itself.
                    val intent = Intent()
                    if (packageName == "com.nx.video.player") {
                        intent.component = ComponentName(
                            packageName,
                            "$packageName.PlayerActivityLive"
                        )
                    } else {
                        intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse(masterUrl), "video/*").setPackage(packageName)
                    }

                        intent.putExtra("path",masterUrl)

                    intent.putExtra("source","vebo_live")
                    intent.putExtra("name",nameMatch)
                    intent.putExtra("referer",referer)

                    startActivity(intent)
                }
            }
        }
    }
    /**
     * Returns a new array one element longer, with the input left as is; for example, ["Server A"]
     * plus "Server B" gives ["Server A", "Server B"].
     */
    private fun append(arr: Array<String>, element: String): Array<String> {
        val list: MutableList<String> = arr.toMutableList()
        list.add(element)
        return list.toTypedArray()
    }
    /**
     * Builds two lists in step, labels for the chooser and Link objects, so the tapped index
     * selects the matching URL.
     */
    fun showDialogLink(datas: JsonArray, packageName: String,nameMatch:String?) {
        val playLinks:ArrayList<Link> = ArrayList()
        var listServer = arrayOf<String>()
        for( element in  datas){
            // Every entry needs string "name" and "url" fields; otherwise parsing throws into
            // getLinkPlay's catch.
            val name = element.asJsonObject["name"].asString
            val url = element.asJsonObject["url"].asString
            listServer = append(listServer,"Server $name")
            val linkObj = Link()
            linkObj.name = name
            linkObj.nameMatch = nameMatch
            linkObj.url = url
            playLinks.add(linkObj)

        }
        // Nothing is shown if the activity is already finishing.
        if (!this@LeagueListActivity.isFinishing) {
            // Called from getLinkPlay's IO coroutine, so the dialog is built on the main
            // dispatcher.
            GlobalScope.launch(Main) {
                val builder =
                    AlertDialog.Builder(this@LeagueListActivity, R.style.Dialog_Dark)
                builder.setTitle("Choose Server")
                builder.setItems(listServer) { dialog, which ->
                    val linkPlay = playLinks[which].url
                    val name = playLinks[which].nameMatch
                    // A tapped server follows the same routing as a single link: m3u8 masters go
                    // through requestMasterM3u8, the default player is started by component, and
                    // other players get ACTION_VIEW.
                    if (linkPlay.contains("master.m3u8") || linkPlay.contains("playlist.m3u8")) {
                        requestMasterM3u8(linkPlay,"https://player.example/",packageName,name)
                        return@setItems
                    } else {
                        // The referer rule is the same as in getLinkPlay: null gives an empty
                        // referer, and empty gives the link's host.
                        if (packageName == "com.nx.video.player") {
                            var referer = refererPlay
                            if (referer == null) {
                                referer = ""
                            } else if (referer.isEmpty()) {
                                referer = Utils.getDomainHost(linkPlay)
                            }
                            val intent = Intent()
                            intent.component = ComponentName(
                                packageName,
                                "$packageName.PlayerActivityLive"
                            )
                            intent.putExtra("path",linkPlay)
                            intent.putExtra("source","vebo_live")
                            intent.putExtra("name",name)
                            intent.putExtra("referer",referer)

                            startActivity(intent)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndType(
                                Uri.parse(linkPlay),
                                "video/*"
                            )
                            intent.setPackage(packageName)
                            intent.putExtra("source", "vebo_live")
                            intent.putExtra(
                                "referer",
                                "$domain/"
                            )
                            intent.putExtra(Intent.EXTRA_TITLE, name)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }
                    }

                }
                // The list view is styled after show with a focus selector drawn on top and
                // one-pixel dividers.
                this@LeagueListActivity.dialogLink = builder.create()
                this@LeagueListActivity.dialogLink?.show()
                val listView =this@LeagueListActivity.dialogLink?.listView
                listView?.let {
                    it.setSelector(R.drawable.search_focus)
                    it.divider = ColorDrawable(this@LeagueListActivity.resources.getColor(R.color.divider_color))
                    it.dividerHeight = 1
                    it.isDrawSelectorOnTop = true
                }
            }
        }
    }
    /**
     * The title and message come from the config, or built-in texts when it has none.
     */
    private fun showDialogInstallPackage(packageName:String,forceApk:Boolean) {
        val linkUpdate = config?.link_download_player
        val title = config?.title_player ?: "Video Player"
        val description = config?.description_player ?: "Please install video player to watch the match."
        this@LeagueListActivity.dialogInstall = AlertDialog.Builder(this@LeagueListActivity,R.style.Dialog_Dark)
            .setTitle(title)
            .setMessage(description)

            // Specifying a listener allows you to take an action before dismissing the dialog.
            // The dialog is automatically dismissed when a dialog button is clicked.
            .setPositiveButton(android.R.string.yes,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Both branches act the same. With a download link, the APK is fetched at once
                    // if both storage permissions are held; otherwise they are requested under
                    // code 101, which onRequestPermissionsResult uses to resume. Without a link
                    // the button only closes the dialog.
                    if(forceApk) {
                        if (linkUpdate != null) {
                            if (hasPermissions(this@LeagueListActivity)) {
                                downloadFile(linkUpdate, "Install video player")

                            } else {
                                requestPermission(
                                    101,
                                    this@LeagueListActivity
                                )
                            }
                        }
                    }else{
                        if (linkUpdate != null) {
                            if (hasPermissions(this@LeagueListActivity)) {
                                downloadFile(linkUpdate, "Install video player")

                            } else {
                                requestPermission(
                                    101,
                                    this@LeagueListActivity
                                )
                            }
                        }
                    }

                })

            // A null listener allows the button to dismiss the dialog and take no further action.
            .setNegativeButton(android.R.string.no, null)
            .show()
        // Focus starts on the positive button of the shown dialog.
        this@LeagueListActivity.dialogInstall?.getButton(DialogInterface.BUTTON_POSITIVE)?.requestFocus()
    }

    /**
     * The array order is write, then read; onRequestPermissionsResult checks indexes 0 and 1 of
     * the results in that order.
     */
    private  fun requestPermission( requestCode:Int,activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE), requestCode);
    }
    /**
     * Code 101 resumes the player download from link_download_player, and code 102 downloads
     * update_link. Each needs both results granted, and a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            101-> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                runBlocking {

                    val link = config?.link_download_player
                    if (link != null) {


                        downloadFile(link, "Install video player")
                    }
                }
            }
            102-> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                runBlocking {

                    val link = config?.update_link
                    if (link != null) {


                        downloadFile(link, "Update video player")
                    }
                }
            }
        }
    }

    /**
     * Creates a DownloadApk task whose callbacks drive the progress dialog and finally launch the
     * installer. The callbacks skip all UI work once the activity is finishing.
     */
    private fun downloadFile(urlApk:String,title:String?){
        downloadApk = DownloadApk(object : CallbackUpdated {
            override fun onUpdateStart() {

                if (!this@LeagueListActivity.isFinishing) {
                    dialogProgress?.show()
                }


            }

            override fun onUpdateSuccess(file: File?) {
                if (!this@LeagueListActivity.isFinishing) {
                    dialogProgress?.dismiss()

                    if (file != null) {
                        // Before Android N the APK is opened with ACTION_VIEW and a file URI. From
                        // N on, ACTION_INSTALL_PACKAGE gets a FileProvider content URI.
                        val intent =
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Intent(
                                Intent.ACTION_VIEW
                            ) else Intent(
                                Intent.ACTION_INSTALL_PACKAGE
                            )
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) intent.setDataAndType(
                            Uri.fromFile(file),
                            "application/vnd.android.package-archive"
                        ) else {
                            // The authority string must match the FileProvider declared in the
                            // manifest, or getUriForFile throws.
                            intent.data =
                                FileProvider.getUriForFile(
                                    this@LeagueListActivity,
                                    "com.ixvivo.net.fileprovider",
                                    file
                                )
                            // Assigning flags replaces any earlier ones with the read grant, and
                            // NEW_TASK is added on top below.
                            intent.flags =
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        startActivity(intent)

                    }
                }

            }

            // On error only the progress dialog is closed; no message is shown.
            override fun onUpdateError() {
                if (!this@LeagueListActivity.isFinishing) dialogProgress?.dismiss()
            }

            override fun onUpdateProgress(value: Int) {
                if (!this@LeagueListActivity.isFinishing) {
                    prProgress?.progress = value
                }

            }
        }, applicationContext)
        // The progress dialog and bar are built before the task executes, so onUpdateStart and
        // onUpdateProgress find them assigned.
        val dialog = AlertDialog.Builder(this, R.style.Dialog_Dark)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null)
        view.findViewById<TextView>(R.id.tvTitle).text = title
        prProgress = view.findViewById(R.id.prDownload)
        dialog.setView(view)
        dialogProgress = dialog.create()
        // Cancelling the dialog, with back or outside touch, cancels the download task.
        dialogProgress?.setOnCancelListener {
            downloadApk?.cancel(true)

        }

          // Runs on the shared thread pool with the APK URL and the "player" argument as task
          // parameters.
          downloadApk?.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            urlApk,
            "player"
         )
    }
    /**
     * Cancels the list, link and playlist jobs; a cancelled job's pending withContext(Main) blocks
     * are skipped, so their toasts and intents do not fire after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestLeague?.cancel()
        requestLinkPlay?.cancel()
        requestM3u8?.cancel()
    }

    /**
     * True only when both read and write external storage permissions are granted.
     */
    private fun hasPermissions(activity: Activity): Boolean {
        val permissionState = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissionState1 = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return permissionState == PackageManager.PERMISSION_GRANTED && permissionState1 == PackageManager.PERMISSION_GRANTED
    }
}
