/*
 * Builds share links that pack a track list into the URL fragment, reads them back, and offers
 * share and copy actions through Android dialogs. encodeMix returns a link or null; shareMusic
 * falls back to a plain text list when it gets null. decodeMix turns an incoming link into a
 * SharedMix, and ImportMix shows it once vm.pendingMix holds it. The encoder and decoder use the
 * same limits on ids, row count, text lengths and link length.
 */
package com.solvitec.player.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.solvitec.player.model.Track
import java.util.Base64
import org.json.JSONArray

/** Share links carry the mix after '#' as URL-safe Base64 of [title, [[id, title, artist], ...]].
 *  Only 11-char ids and shortened texts are stored, and links over 16000 chars are refused. */
const val SITE = "https://mixshare.example/"
private const val SONG = SITE + "share/song/"
private const val PLAYLIST = SITE + "share/playlist/"
/**
 * A link is matched exactly after trimming to one trailing slash, so any query or extra path
 * before '#' is rejected; listen/ is accepted but never produced here.
 */
private val shareRoutes = setOf(SONG, PLAYLIST, SITE + "listen/")
private val videoId = Regex("[A-Za-z0-9_-]{11}")

fun encodeMix(title: String, tracks: List<Track>, single: Boolean = false): String? {
    if (single && tracks.size != 1) return null
    val base = (if (single) SONG else PLAYLIST) + "#"
    // This gives null for 0 or more than 100 tracks, for an id that is not 11 URL-safe characters,
    // or for an extractor not starting with "youtube" in any case.
    val rows = tracks.takeIf { it.size in 1..100 && it.all { t -> videoId.matches(t.id) && t.extractor.startsWith("youtube", true) } }
        ?.map { JSONArray().put(it.id).put(it.displayTitle.take(100)).put(it.displayArtist.take(70)) }
        ?: return null
    val link = base + Base64.getUrlEncoder().withoutPadding()
        .encodeToString(JSONArray().put(title.take(80)).put(JSONArray(rows)).toString().toByteArray())
    // The length check runs after encoding, so long texts on many tracks can still push a valid
    // mix over 16000 and return null.
    return link.takeIf { it.length <= 16_000 }
}

fun decodeMix(link: String): SharedMix? = runCatching {
    // For example, "…/share/song#x" and "…/share/song/#x" both normalise to the SONG route.
    val base = link.substringBefore('#').trimEnd('/') + "/"
    require(base in shareRoutes && link.length <= 16_000 && '#' in link)
    // Bad Base64, bad JSON, a wrong index or a failed require all throw, and runCatching turns
    // that into null.
    val json = JSONArray(String(Base64.getUrlDecoder().decode(link.substringAfter('#'))))
    val rows = json.getJSONArray(1)
    // A song link must hold exactly one row.
    require(rows.length() in 1..100 && (base != SONG || rows.length() == 1))
    SharedMix(
        title = json.getString(0).take(80).ifBlank { "Shared mix" },
        tracks = buildList(rows.length()) {
            for (i in 0 until rows.length()) {
                val row = rows.getJSONArray(i)
                require(videoId.matches(row.getString(0)))
                add(Track(row.getString(0), row.getString(1).take(100), row.getString(2).take(70)))
            }
        }
    )
}.getOrNull()

fun sendText(context: Context, text: String) = context.startActivity(
    Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share from Trilox")
)

fun shareMusic(context: Context, title: String, tracks: List<Track>, single: Boolean = false) {
    val link = encodeMix(title, tracks, single)
    // The fallback text lists at most 500 tracks and keeps a web URL only if its scheme is http or
    // https.
    val plain = link?.let { "$title • Trilox\n$it" } ?: (title + "\n" + tracks.take(500).joinToString("\n") {
        val web = it.resolvedWebUrl.takeIf { url -> Uri.parse(url).scheme in listOf("https", "http") }.orEmpty()
        "${it.displayTitle} — ${it.displayArtist} $web"
    } + if (tracks.size > 500) "\n… (first 500 tracks)" else "")
    // Choice 1 copies the link, or the list if there is no link. Choice 2 exists only with a link
    // and lists youtu.be URLs. Any other choice sends plain.
    val choices = if (link != null) arrayOf("Share with Trilox link", "Copy link", "Share track list")
    else arrayOf("Share track list", "Copy track list")
    android.app.AlertDialog.Builder(context)
        .setTitle(title.take(70))
        .setItems(choices) { _, choice ->
            when (choice) {
                1 -> (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(title, link ?: plain)).also {
                    android.widget.Toast.makeText(context, "Copied", android.widget.Toast.LENGTH_SHORT).show()
                }
                2 -> sendText(context, "$title\n" + tracks.joinToString("\n") { "${it.displayTitle} — ${it.displayArtist}  https://youtu.be/${it.id}" })
                else -> sendText(context, plain)
            }
        }.show()
}

@Composable fun ImportMix(vm: AuraViewModel) {
    // Nothing is drawn until a mix is pending. Both buttons and dismissal clear it, so the dialog
    // shows once.
    val mix = vm.pendingMix.value ?: return
    val dismiss = { vm.pendingMix.value = null }
    // Play can use first() because decodeMix never yields an empty track list.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(mix.title) },
        text = { Text("${mix.tracks.size} shared • ${mix.tracks.take(3).joinToString(", ") { it.displayTitle }}") },
        confirmButton = { TextButton({ vm.playerController.playTrack(mix.tracks.first(), mix.tracks); dismiss() }) { Text("Play") } },
        dismissButton = { TextButton({ vm.saveMix(mix); dismiss() }) { Text("Save") } },
    )
}
