/*
 * Checks, on fixed inputs, how Utils resolves the variants of an HLS master playlist and how it
 * formats days, times and host names.
 */
package com.ixvivo.net

import com.ixvivo.net.commons.Utils
import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest {
    @Test
    fun masterPlaylistVariantsAreMadeAbsoluteAgainstTheMasterAndBlankLinesSkipped() {
        // Five variant tags but only four URIs: the tag followed by a blank line yields no entry,
        // so four URLs are expected.
        val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=3\nhttp://other.example/a.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2\n//cdn2.example/b.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1\n\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=1\n/root/c.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1\nd/index.m3u8?x=1\n"
        // Per the expected list, a full URL stays as it is. A //host URI takes the master's https
        // scheme. A /path keeps the master's host and port 8443. A bare relative path resolves
        // against the master's /live/1/ folder, without the master's token query.
        assertEquals(
            listOf("http://other.example/a.m3u8", "https://cdn2.example/b.m3u8", "https://cdn.example:8443/root/c.m3u8",
                "https://cdn.example:8443/live/1/d/index.m3u8?x=1"),
            Utils.getVideoFromMasterM3u8(master, "https://cdn.example:8443/live/1/master.m3u8?token=t").map { it.url }
        )
    }

    @Test
    fun dayAndHostRules() {
        // GregorianCalendar months count from 0, so 0 is January; the time is built in the default
        // time zone.
        val time = java.util.GregorianCalendar(2026, 0, 5, 21, 7).timeInMillis
        assertEquals(listOf("20260105", "05/01/2026", "21:07"), listOf(Utils.getToday(time), Utils.getTodayTitle(time), Utils.getTimePlay(time)))
        // The expected value switches to https and drops the port, path and query.
        assertEquals("https://cdn.example/", Utils.getDomainHost("http://cdn.example:8080/live/a.mp4?x=1"))
    }
}
