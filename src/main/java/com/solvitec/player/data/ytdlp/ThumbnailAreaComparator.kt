/*
 * Ranks yt-dlp thumbnail JSON entries by width times height, so a sort puts the biggest image
 * first.
 */
package com.solvitec.player.data.ytdlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Orders thumbnails by pixel area, largest first; missing dimensions count as 0.
class ThumbnailAreaComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int {
        val widthA = a["width"]?.jsonPrimitive?.longOrNull ?: 0L
        val heightA = a["height"]?.jsonPrimitive?.longOrNull ?: 0L
        val widthB = b["width"]?.jsonPrimitive?.longOrNull ?: 0L
        val heightB = b["height"]?.jsonPrimitive?.longOrNull ?: 0L

        // Arguments are swapped for descending order: a=320x180 and b=1280x720 gives
        // compareValues(921600, 57600) > 0, so a sorts after b.
        return compareValues(widthB * heightB, widthA * heightA)
    }
}
