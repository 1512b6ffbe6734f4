/*
 * Fetches skip segments for a video over HTTP and turns each valid JSON entry into a
 * SponsorSegment in milliseconds. Any network, parse or shape failure gives an empty list instead
 * of an exception.
 */
package com.solvitec.player.data.ytdlp

import com.solvitec.player.model.SponsorSegment
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

internal fun fetchSponsorSegmentsWork(videoId: String, engine: YtDlpEngine): List<SponsorSegment> = with(engine) {
    // Only eleven-character IDs are queried, and anything else returns empty without a request.
    if (videoId.length != 11) return emptyList()
    return runCatching {
        val url = "https://sponsor.ajay.app/api/skipSegments?videoID=$videoId&categories=%5B%22music_offtopic%22,%22sponsor%22,%22intro%22,%22outro%22%5D"
        val req = Request.Builder().url(url).build()
        httpClient.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return@runCatching emptyList()
            val body = res.body?.string().orEmpty()
            val root = json.parseToJsonElement(body).jsonArray
            // Malformed entries are dropped one at a time rather than failing the whole list.
            root.mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                val seg = obj["segment"] as? JsonArray ?: return@mapNotNull null
                if (seg.size < 2) return@mapNotNull null
                val start = seg[0].jsonPrimitive.doubleOrNull ?: return@mapNotNull null
                val end = seg[1].jsonPrimitive.doubleOrNull ?: return@mapNotNull null
                // A missing category falls back to music_offtopic, which also chooses the
                // Non-Music Section label.
                val category = obj["category"]?.jsonPrimitive?.contentOrNull ?: "music_offtopic"
                // Zero-length and reversed segments are skipped.
                if (end <= start) return@mapNotNull null
                // Seconds are truncated to milliseconds, so 12.3456 to 30.0 becomes 12345 to
                // 30000.
                SponsorSegment(
                    startMs = (start * 1000).toLong(),
                    endMs = (end * 1000).toLong(),
                    category = category,
                    title = if (category == "music_offtopic") "Non-Music Section" else "Intro/Sponsor",
                )
            }
        }
    }.getOrDefault(emptyList())
}
