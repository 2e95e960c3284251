/*
 * Checks that calls made through Api's singleton reach the server behind TestApp and come back
 * usable in each result shape: a raw string, a Response, an awaited Deferred and an executed Call.
 * It then checks the subtitle search form and the multipart upload. Last, it compares the exact
 * sequence of requests that was recorded.
 */
package com.ixvivo.net

import com.google.gson.JsonParser
import com.ixvivo.net.network.Api
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test
    fun otherCallsReachTheNetworkThroughApiRequestsClients() = runBlocking {
        TestApp.serve()
        // Taking the recorded requests here drains them, so the list read at the end holds only
        // this test's seven calls.
        TestApp.requests()
        val api = Api.getInstance()
        val live = "https://live.example/api/match/live"
        fun liveIds(json: String?) = JsonParser.parseString(json).asJsonObject["data"].asJsonArray.map { it.asJsonObject["id"].asString }
        assertEquals(listOf("live"), liveIds(api.getHtmlFull(live)))
        assertEquals(listOf("live"), liveIds(api.getDataResponse(live).body().toString()))
        assertEquals(listOf("live"), liveIds(api.getLiteModelist(live).await().toString()))
        assertEquals(listOf("live"), liveIds(api.getDataFromUrl(live).execute().body().toString()))

        fun text(value: String) = value.toRequestBody("text/plain".toMediaType())
        val file = MultipartBody.Part.createFormData("file", "a.srt", text("1\n00:00:01,000 --> 00:00:02,000\nGoal\n"))
        suspend fun titles(query: String) = Jsoup.parse(api.getRequestSearchSubscene("https://api.example/subtitles/search", query)!!).select("a").map { it.text() }
        assertEquals(listOf("Goal of the month", "Late GOALS"), titles("goal"))
        assertEquals(listOf<String>(), titles("penalty"))
        // 37 is the byte length of the subtitle text: 2 for the first line with its newline, 29
        // for the timing line, 1 for its newline and 5 for the last line.
        assertEquals("""{"filename":"a.srt","hash":"hash","size":37}""",
            api.uploadSubtitles(text("partner"), text("1700000000"), text("a.srt"), text("hash"), file).asJsonObject["data"].toString())

        val requests = TestApp.requests()
        assertEquals(
            listOf("GET /api/match/live", "GET /api/match/live", "GET /api/match/live", "GET /api/match/live", "POST /subtitles/search", "POST /subtitles/search", "POST /file/upload"),
            requests.map { "${it.method} ${it.path}" }
        )
        // Index 4 is the first search (query goal), sent as a form body with an empty l field.
        assertEquals("query=goal&l=", requests[4].body.readUtf8())
        assertTrue(requests[6].body.readUtf8().contains("name=\"partner_code\""))
    }
}
