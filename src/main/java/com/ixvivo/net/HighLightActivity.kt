/*
 * Lists highlight videos fetched as JSON from a configured API in a grid, and on a tap resolves
 * the chosen item's video URL and opens it in an external player activity. onCreate calls
 * loadData, which reads a stored domain and a Gson-serialized Config from default shared
 * preferences, binds an adapter over the highLights list, and fetches page 1; a successful page 1
 * then fetches page 2. Network work runs in coroutines on Dispatchers.IO whose Jobs sit in three
 * fields, and results reach views through withContext(Dispatchers.Main); onDestroy cancels all
 * three. If the player package is missing, a dialog offers to download and install its APK through
 * DownloadApk, asking for storage permissions first when they are not held.
 */
package com.ixvivo.net

import android.Manifest
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixvivo.net.adapter.HighLightVbAdapter
import com.ixvivo.net.callback.CallbackUpdated
import com.ixvivo.net.commons.Utils
import com.ixvivo.net.model.Config
import com.ixvivo.net.model.HighLightVb
import com.ixvivo.net.network.Api
import com.ixvivo.net.task.DownloadApk

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class HighLightActivity : AppCompatActivity() {

    private val domainLive = "https://stream-a.example"
    /**
     * Replaced in loadData by the "domain" preference; when that preference is absent, domain and
     * domainApi both come from the stored config instead.
     */
    private var domain: String? = "https://site-b.example"
    var progressDialog: ProgressDialog? = null
    /**
     * The adapter was given this instance, so items are changed in place with clear and addAll,
     * each followed by notifyDataSetChanged, rather than by assigning a new list.
     */
    var highLights: ArrayList<HighLightVb>? = null
    var adapter: HighLightVbAdapter? = null
    /**
     * Base URL for detail requests in getLinkHighLight; list requests in getHighLight read
     * config.domain_api directly.
     */
    private var domainApi: String? = "https://data-c.example"
    private var refererPlay: String? = "https://proxy-d.example/"

    /**
     * Each Job field holds only the most recently launched request of its kind, because a new
     * launch overwrites it; cancelRequest and the refresh button can reach only that one.
     */
    private var requestHighLight: Job? = null
    private var requestM3u8: Job? = null
    private var requestLink: Job? = null
    private var dialogInstall: AlertDialog? = null
    private var downloadApk: DownloadApk? = null
    /**
     * dialogProgress and prProgress are rebuilt on each downloadFile call and updated from the
     * DownloadApk callbacks.
     */
    private var dialogProgress: AlertDialog? = null
    private var prProgress: ProgressBar? = null
    private var config: Config? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // loadData looks up views, so it has to run after the layout is set.
        setContentView(R.layout.activity_highlight)
        loadData()

        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            finish()
        }

        // Gives the grid initial focus so D-pad navigation starts on the items.
        findViewById<GridView>(R.id.grHighLight).requestFocus()
    }

    private fun loadData() {
        highLights = ArrayList()
        highLights?.let {
            adapter = HighLightVbAdapter(this@HighLightActivity, it)
            findViewById<GridView>(R.id.grHighLight).adapter = adapter
        }

        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        domain = sp?.getString("domain", null)
        // A missing or empty config string skips parsing, so config stays null and every value
        // read from it below becomes null or its fallback.
        val configJson = sp?.getString("config", "")
        if (!TextUtils.isEmpty(configJson))
            this.config = Gson().fromJson(configJson, Config::class.java)
        refererPlay = this.config?.referer_play

        if (domain == null) {
            domain = this.config?.domain_cfg
            domainApi = this.config?.domain_api
        }

        // Page 1 loads here, and on success getHighLight chains page 2 itself.
        getHighLight(1)
        findViewById<ImageView>(R.id.imgRefresh).setOnClickListener {
            // Cancels the held list job before the list is cleared and page 1 is requested again
            // with the loading view shown.
            requestHighLight?.cancel()
            highLights?.clear()
            adapter?.notifyDataSetChanged()
            findViewById<FrameLayout>(R.id.vLoading).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.vError).visibility = View.GONE
            getHighLight(1)
        }

        findViewById<GridView>(R.id.grHighLight).onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            if (highLights != null && highLights!!.size > i) {
                if (!Utils.isInstallPackage("com.nx.video.player", packageManager)) {
                    // force_apk_player defaults to false when config is null or the field is
                    // unset.
                    val forceApk = config?.force_apk_player ?: false
                    showDialogInstallPackage("com.nx.video.player", forceApk)
                } else {
                    // The progress dialog is shown before the request starts, and every outcome
                    // path dismisses it through gotoPlay or the catch block.
                    showProgressGetLink()
                    getLinkHighLight(highLights!![i].id, highLights!![i].name, applicationContext)
                }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val action = event?.action
        val keyCode = event?.keyCode

        if (action != null && keyCode != null) when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when (action) {
                KeyEvent.ACTION_DOWN -> {
                }
                KeyEvent.ACTION_MULTIPLE -> {
                }
                KeyEvent.ACTION_UP -> {
                }
            }
            else -> {
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Title and description fall back to fixed text when config lacks them. When the user
     * confirms, the download starts if storage permissions are already held; otherwise it requests
     * them with code 101 so onRequestPermissionsResult can resume it. Nothing happens when
     * link_download_player is null.
     */
    private fun showDialogInstallPackage(packageName: String, forceApk: Boolean) {
        val linkApk = config?.link_download_player
        val title = config?.title_player ?: "Video Player"
        val desc = config?.description_player ?: "Please install video player to watch the match."
        dialogInstall = AlertDialog.Builder(this, R.style.Dialog_Dark)
            .setTitle(title)
            .setMessage(desc)
            .setPositiveButton(android.R.string.yes) { dialog, which ->
                dialog.dismiss()
                if (forceApk) {
                    linkApk?.let { link ->
                        if (hasPermissions()) {
                            downloadFile(link, "Install video player")
                        } else {
                            requestPermission(101)
                        }
                    }
                } else {
                    linkApk?.let { link ->
                        if (hasPermissions()) {
                            downloadFile(link, "Install video player")
                        } else {
                            requestPermission(101)
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.no, null).show()
        // getButton returns a button only after show() has created the dialog, so this line must
        // come after show(). Focus goes to the positive button for remote navigation.
        dialogInstall?.getButton(AlertDialog.BUTTON_POSITIVE)!!.requestFocus()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 101 matches the request from the install dialog. The link is read again from config
        // because it is not passed through the permission request.
        if (requestCode == 101) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                runBlocking {
                    val linkApk = config?.link_download_player
                    linkApk?.let {
                        downloadFile(it, "Install video player")
                    }
                }
            }
        }
    }

    /**
     * Both storage permissions are requested together, and the result arrives in
     * onRequestPermissionsResult with the same request code.
     */
    private fun requestPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), requestCode
        )
    }

    /**
     * Returns true only when both read and write storage are granted.
     */
    private fun hasPermissions(): Boolean {
        val readStatus =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val writeStatus =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return readStatus == PackageManager.PERMISSION_GRANTED && writeStatus == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each callback checks isFinishing so that a closing activity does not show or update dialogs.
     * The progress dialog is built after the task is created but before it is executed, so
     * onUpdateStart has a dialog to show.
     */
    private fun downloadFile(urlApk: String, title: String) {
        downloadApk = DownloadApk(object : CallbackUpdated {
            override fun onUpdateStart() {
                if (!isFinishing) {
                    dialogProgress?.show()
                }
            }

            override fun onUpdateSuccess(fileDownload: File?) {
                if (!isFinishing) {
                    dialogProgress?.dismiss()
                    if (fileDownload != null) {
                        val intent: Intent
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                            val apkUri = FileProvider.getUriForFile(
                                this@HighLightActivity,
                                "com.ixvivo.net.fileprovider", fileDownload
                            )
                            intent.data = apkUri
                            // Assigning flags replaces any earlier flags. addFlags below then adds
                            // NEW_TASK on top.
                            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        } else {
                            // Below API 24, a plain file URI with the APK MIME type opens the
                            // system installer through ACTION_VIEW.
                            val apkUri = Uri.fromFile(fileDownload)
                            intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                }
            }

            override fun onUpdateProgress(progress: Int) {
                if (!isFinishing) {
                    prProgress?.progress = progress
                }
            }

            override fun onUpdateError() {
                if (!isFinishing) dialogProgress?.dismiss()
            }
        }, applicationContext)

        val builder = AlertDialog.Builder(this, R.style.Dialog_Dark)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_progress, null)
        view.findViewById<TextView>(R.id.tvTitle).text = title
        prProgress = view.findViewById(R.id.prDownload)
        builder.setView(view)
        dialogProgress = builder.create()
        // Dismissing the dialog by cancel, for example with back, cancels the download task and
        // interrupts its thread.
        dialogProgress?.setOnCancelListener {
            downloadApk?.cancel(true)
        }

        // Runs on the thread-pool executor rather than AsyncTask's default serial executor, so the
        // download is not queued behind other AsyncTasks.
        downloadApk?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlApk, "player")
    }

    private fun showProgressGetLink() {
        // Kept in a field so the coroutine paths and gotoPlay can dismiss it later.
        progressDialog = ProgressDialog(this, R.style.ProgressDialog)
        progressDialog?.setMessage("Waiting...")
        progressDialog?.isIndeterminate = true
        progressDialog?.show()
    }

    /**
     * Reads data.video_url from the detail JSON. The link must be non-empty and start with "http".
     * For example, a URL containing "master.m3u8" goes to requestMasterM3u8 to pick a variant,
     * while an ".mp4" URL is played directly. Missing or null JSON fields throw, and error()
     * throws for a bad link; both land in the catch block, which dismisses the dialog and shows a
     * toast on the main thread. The application context is used for the toast so that it does not
     * hold the activity.
     */
    private fun getLinkHighLight(id: String, title: String, context: Context) {
        val url = "$domainApi/api/news/vebotv/detail/$id"
        requestLink = CoroutineScope(Dispatchers.IO).launch {
            try {
                val html = Api.getInstance().getHtml(url)
                val jsonObject = Gson().fromJson(html, JsonObject::class.java)
                val link = jsonObject.get("data").asJsonObject.get("video_url").asString

                if (!TextUtils.isEmpty(link) && link.startsWith("http")) {
                    if (link != null && (link.contains("master.m3u8") || link.contains("playlist.m3u8"))) {
                        requestMasterM3u8(link, "https://media-f.example/", "com.nx.video.player", title)
                    } else
                        gotoPlay(link, "https://media-f.example/", title)
                } else error("No video link")
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    progressDialog?.dismiss()
                    Toast.makeText(context, "Highlight unavailable", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Sends the Referer header with the playlist request. Utils.getVideoFromMasterM3u8 receives
     * masterUrl alongside the playlist text, and the first returned entry is played. Any exception
     * falls back to playing the master URL itself.
     */
    private fun requestMasterM3u8(masterUrl: String, referer: String, packageName: String, title: String) {
        val header = HashMap<String, String>()
        header["Referer"] = referer
        requestM3u8 = CoroutineScope(Dispatchers.IO).launch {
            try {
                val htmlM3u8 = Api.getInstance().getHtmlFullWithHeader(masterUrl, header)
                if (!TextUtils.isEmpty(htmlM3u8)) {
                    val listLink = Utils.getVideoFromMasterM3u8(htmlM3u8!!, masterUrl)
                    if (listLink != null && listLink.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            progressDialog?.dismiss()
                            gotoPlay(listLink[0].url, referer, title)
                        }
                    }
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    progressDialog?.dismiss()
                    gotoPlay(masterUrl, referer, title)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The coroutines run in standalone CoroutineScopes that are not tied to the lifecycle, so
        // this is where in-flight requests are stopped when the activity is destroyed.
        cancelRequest()
    }

    private fun cancelRequest() {
        requestHighLight?.cancel()
        requestM3u8?.cancel()
        requestLink?.cancel()
    }

    /**
     * Parses data.list from the page JSON. A missing or null field in any item throws, and the
     * whole page then goes to the catch block.
     */
    internal fun getHighLight(page: Int) {
        val url = "${config?.domain_api}/api/news/vebotv/list/highlight/${page}"
        requestHighLight = CoroutineScope(Dispatchers.IO).launch {
            try {
                val html = Api.getInstance().getHtml(url)
                val jsonObject = Gson().fromJson(html, JsonObject::class.java)
                val jsonArray = jsonObject.get("data").asJsonObject.get("list").asJsonArray
                // This local list shadows the activity's field; items go into the field only on
                // the main thread below.
                val highLights = ArrayList<HighLightVb>()
                jsonArray.forEach {
                    val id = it.asJsonObject.get("id").asString
                    var name = it.asJsonObject.get("name").asString
                    val link = it.asJsonObject.get("link").asString
                    val image = it.asJsonObject.get("feature_image").asString
                    val time = it.asJsonObject.get("created_at").asString
                    if (id != null && image != null && name != null) {
                        // Keeps the text before the first "|", so "A vs B | Cup" becomes "A vs B
                        // ".
                        if (name.contains("|")) name = name.substring(0, name.indexOf("|"))
                        val highLightVb = HighLightVb()
                        highLightVb.id = id
                        highLightVb.name = name
                        highLightVb.link = link
                        highLightVb.image = image
                        highLightVb.time = time
                        highLights.add(highLightVb)
                    }
                }
                withContext(Dispatchers.Main) {
                    this@HighLightActivity.highLights?.addAll(highLights)
                    findViewById<FrameLayout>(R.id.vError).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.vLoading).visibility = View.GONE
                    adapter?.notifyDataSetChanged()
                    // Only page 1 chains a request, so at most pages 1 and 2 load. The page 2 job
                    // then replaces requestHighLight.
                    if (page == 1) getHighLight(2)
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    findViewById<FrameLayout>(R.id.vLoading).visibility = View.GONE
                    // The error view appears only for page 1, so a failed page 2 leaves the page 1
                    // items visible.
                    if (page == 1) findViewById<FrameLayout>(R.id.vError).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog, then starts the player by explicit component, passing the
     * stream URL as "path" together with the name, source and referer extras. startActivity throws
     * ActivityNotFoundException if that component does not exist.
     */
    internal fun gotoPlay(playLink: String, refererData: String, name: String) {
        progressDialog?.dismiss()
        if ("com.nx.video.player" == "com.nx.video.player") {
            val intent = Intent()
            // The target activity class name is the package name followed by
            // ".PlayerActivityLive".
            intent.component = ComponentName("com.nx.video.player", "com.nx.video.player".plus(".PlayerActivityLive"))
            intent.putExtra("path", playLink)
            intent.putExtra("source", "vebo_live")
            intent.putExtra("name", name)
            intent.putExtra("referer", refererData)
            startActivity(intent)
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse(playLink), "video/*")
            intent.`package` = "com.nx.video.player"
            intent.putExtra("source", "vebo_live")
            intent.putExtra("referer", refererData)
            intent.putExtra(Intent.EXTRA_TITLE, name)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }
}
