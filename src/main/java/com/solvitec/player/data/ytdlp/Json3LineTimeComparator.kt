/*
 * Sorts lyric lines by timeMs, earliest first, with ties returning zero.
 */
package com.solvitec.player.data.ytdlp

import com.solvitec.player.model.LyricLine

class Json3LineTimeComparator : Comparator<LyricLine> {
    override fun compare(a: LyricLine, b: LyricLine): Int = compareValues(a.timeMs, b.timeMs)
}
