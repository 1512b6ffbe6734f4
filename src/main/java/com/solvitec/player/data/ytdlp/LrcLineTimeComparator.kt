/*
 * Orders lyric lines by ascending timeMs, and equal times compare as equal.
 */
package com.solvitec.player.data.ytdlp

import com.solvitec.player.model.LyricLine

class LrcLineTimeComparator : Comparator<LyricLine> {
    override fun compare(a: LyricLine, b: LyricLine): Int = compareValues(a.timeMs, b.timeMs)
}
