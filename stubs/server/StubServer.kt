// Stand-in for the app's servers (its config, link page, match and highlight APIs, subtitle search
// and upload, and the hosts of its playlists and APKs), which can't be had here. It serves HTTPS on
// 127.0.0.1:443 for the host names in stubs/hosts (the JVM reads them through -Djdk.net.hosts.file)
// and computes every answer from one data file: stubs/data.json, or the file that the system
// property stubs.data names.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.jsoup.nodes.Document

object StubServer {
    val server = MockWebServer()
    private var started = false

    /** Starts the server once; another class loader's copy may already hold the port. */
    @Synchronized
    fun start() {
        if (started) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 443)
        } catch (e: BindException) {
        }
        started = true
    }

    private fun data(): JsonObject =
        JsonParser.parseString(File(System.getProperty("stubs.data", "stubs/data.json")).readText()).asJsonObject

    fun answer(request: RecordedRequest): MockResponse {
        val data = data()
        val path = request.requestUrl!!.encodedPath
        val parts = path.trim('/').split('/')
        val query = form(request)?.queryParameter("query")
        return when {
            path.endsWith("/config.json") -> data["config"]?.let { json(it) } ?: notFound()
            path == "/tiengruoi" -> linkPage(data["sites"].asJsonArray)
            path == "/api/tournament/menu" -> json(wrap(JsonArray().apply {
                data["tournaments"].asJsonArray.forEach { add(menuItem(it.asJsonObject)) }
            }))
            path == "/api/match/live" -> json(wrap(matches(data) { it["match_status"].asString == "live" }))
            path.startsWith("/api/match/fixture/home/") -> json(wrap(matches(data) { it["date"].asString == parts.last() }))
            path.startsWith("/api/tournament/featured/") ->
                matches(data) { it["tournament"].asJsonObject["id"].asString == parts.last() }
                    .let { if (it.isEmpty) notFound() else json(wrap(it)) }
            parts.size == 4 && path.startsWith("/api/match/") && parts[3] == "meta" ->
                matches(data) { it["id"].asString == parts[2] }.firstOrNull()
                    ?.let { json(wrap(JsonObject().apply { add("play_urls", it.asJsonObject["play_urls"] ?: JsonNull.INSTANCE) })) }
                    ?: notFound()
            path.startsWith("/api/news/vebotv/list/highlight/") -> {
                val size = data["highlights_per_page"].asInt
                val list = data["highlights"].asJsonArray.drop((parts.last().toInt() - 1) * size).take(size)
                json(wrap(JsonObject().apply { add("list", JsonArray().apply { list.forEach { add(it) } }) }))
            }
            path.startsWith("/api/news/vebotv/detail/") ->
                data["highlights"].asJsonArray.firstOrNull { it.asJsonObject["id"].asString == parts.last() }
                    ?.let { json(wrap(JsonObject().apply { add("video_url", it.asJsonObject["video_url"]) })) }
                    ?: notFound()
            path.endsWith(".m3u8") -> data["playlists"].asJsonObject[path]?.let { playlist(it.asJsonArray) } ?: notFound()
            path == "/file/upload" -> upload(request)
            query != null -> subtitlePage(data["subtitles"].asJsonArray, query)
            path.endsWith(".apk") -> data["apks"].asJsonObject[path]
                ?.let { MockResponse().setBody(Buffer().write(ByteArray(it.asInt))) } ?: notFound()
            else -> notFound()
        }
    }

    private fun json(body: JsonElement) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun wrap(data: JsonElement) = JsonObject().apply { add("data", data) }

    private fun notFound() = MockResponse().setResponseCode(404)

    /** The page that lists the sites: one .cl_item a site, its link and its .item-name. */
    private fun linkPage(sites: JsonArray): MockResponse {
        val page = Document.createShell("")
        for (site in sites) {
            val item = page.body().appendElement("div").addClass("cl_item")
            item.appendElement("a").attr("href", site.asJsonObject["link"].asString)
                .appendElement("span").addClass("item-name").text(site.asJsonObject["name"].asString)
        }
        return html(page)
    }

    private fun html(page: Document) =
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page.outerHtml())

    /** The fields of a form POST, read as the query of a URL; null for any other request. */
    private fun form(request: RecordedRequest) =
        request.takeIf { it.getHeader("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true }
            ?.let { "https://localhost/?${it.body.peek().readUtf8()}".toHttpUrl() }

    /** The search page: a link for each subtitle whose title holds the query, ignoring case. */
    private fun subtitlePage(subtitles: JsonArray, query: String): MockResponse {
        val page = Document.createShell("")
        for (subtitle in subtitles.map { it.asJsonObject }.filter { it["title"].asString.contains(query, ignoreCase = true) }) {
            page.body().appendElement("a").attr("href", subtitle["link"].asString).text(subtitle["title"].asString)
        }
        return html(page)
    }

    /** Gives back an upload's filename and hash parts and the byte count of its file part. */
    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val answer = JsonObject()
        MultipartReader(request.body.peek(), boundary).use { reader ->
            generateSequence { reader.nextPart() }.forEach { part ->
                when (val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')) {
                    "filename", "hash" -> answer.addProperty(name, part.body.readUtf8())
                    "file" -> answer.addProperty("size", part.body.readByteArray().size)
                }
            }
        }
        return json(wrap(answer))
    }

    private fun menuItem(tournament: JsonObject) = JsonObject().apply {
        listOf("name", "slug", "logo").forEach { add(it, tournament[it]) }
        add("unique_ids", JsonObject().apply { add("default", tournament["id"]) })
    }

    /**
     * The matches that pass the filter, each given its timestamp and date (yyyyMMdd, this machine's
     * time zone) from its "day" (days from today) and "time" (HH:mm).
     */
    private fun matches(data: JsonObject, filter: (JsonObject) -> Boolean) = JsonArray().apply {
        for (element in data["matches"].asJsonArray) {
            val match = element.asJsonObject.deepCopy()
            val time = LocalDate.now().plusDays(match["day"].asLong).atTime(LocalTime.parse(match["time"].asString))
            match.addProperty("timestamp", time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            match.addProperty("date", time.format(DateTimeFormatter.BASIC_ISO_DATE))
            if (filter(match)) add(match)
        }
    }

    /** A master playlist that lists its variants, highest bandwidth first. */
    private fun playlist(variants: JsonArray): MockResponse {
        val body = StringBuilder("#EXTM3U\n")
        variants.forEachIndexed { i, uri ->
            body.append("#EXT-X-STREAM-INF:BANDWIDTH=${(variants.size() - i) * 1000000}\n${uri.asString}\n")
        }
        return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(body.toString())
    }
}
