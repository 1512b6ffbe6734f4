/*
 * Renders a profile screen with a stored display name, listening statistics for a chosen period, a
 * searchable list of played tracks, and a closing credit row. ProfileScreen reads the name from
 * private SharedPreferences and keeps dialog, period and search state across recompositions. It
 * rebuilds period statistics on the IO dispatcher whenever the period, the listening revision or
 * the time zone changes. Those statistics feed both the header and the filtered track rows, and
 * clearing history goes through the player controller.
 */
package com.solvitec.player.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.components.SongRow
import com.solvitec.player.ui.components.StatePlaceholderCard
import com.solvitec.player.ui.theme.AuraPalette
import com.solvitec.player.ui.theme.AuraSpacing
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Draws a centered row holding a circular image loaded from the app assets and an accent-colored
 * label, and is always the last item of the profile list.
 */
@Composable
fun PrinceCredit() {
    Row(Modifier.fillMaxWidth().padding(vertical = 22.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        AsyncImage("file:///android_asset/nova.jpg", null, Modifier.size(38.dp).clip(CircleShape))
        Spacer(Modifier.width(10.dp)); Text("Creation of Nova", color = AuraPalette.accent, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun ProfileScreen(vm: AuraViewModel, padding: PaddingValues, likedCount: Int, playlistCount: Int, downloads: Set<String>, onMenu: (Track) -> Unit, onSettings: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the preferences lookup happens once, and the same file is written back when
    // the name dialog saves.
    val prefs = remember { context.getSharedPreferences("trilox_profile", Context.MODE_PRIVATE) }
    // Falls back to "Listener" both when the key is absent and when getString yields null.
    var name by remember { mutableStateOf(prefs.getString("name", "Listener") ?: "Listener") }
    var editing by rememberSaveable { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    var monthly by rememberSaveable { mutableStateOf(false) }
    var periodOffset by rememberSaveable { mutableLongStateOf(0L) }
    var search by rememberSaveable { mutableStateOf("") }
    var today by remember { mutableStateOf(LocalDate.now()) }
    // Refresh the date periodically so the shown period follows the calendar
    LaunchedEffect(Unit) { while (true) { delay(30_000); today = LocalDate.now() } }
    val controller = vm.playerController
    // Serves as a produceState key, so each new revision value recomputes the statistics.
    val revision by controller.listening.revision.collectAsState()
    val zone = ZoneId.systemDefault()
    val period = period(today, monthly, periodOffset)
    // Clearing value to null first means the header and list see a loading state, and produceState
    // cancels the previous computation whenever any key changes.
    val stats by produceState<PeriodStats?>(null, period, revision, zone) { value = null; value = withContext(Dispatchers.IO) { buildPeriodStats(period, controller.listening, zone) } }
    val history by vm.historyTracks.collectAsState()
    val playerState by vm.playerState.collectAsState()
    if (editing) {
        // Seeded from the current name only when the dialog first enters composition, and kept
        // across configuration changes.
        var draft by rememberSaveable { mutableStateOf(name) }
        // Input is capped at 28 characters and Save stays disabled while the draft is blank, so
        // the trimmed result is never empty; for example, "  Ann  " is stored as "Ann".
        AlertDialog(onDismissRequest = { editing = false }, confirmButton = { TextButton({ name = draft.trim(); prefs.edit().putString("name", name).apply(); editing = false }, enabled = draft.isNotBlank()) { Text("Save") } }, dismissButton = { TextButton({ editing = false }) { Text("Cancel") } }, title = { Text("Your name") }, text = { OutlinedTextField(draft, { draft = it.take(28) }, label = { Text("Name") }, singleLine = true) })
    }
    if (confirmReset) AlertDialog(onDismissRequest = { confirmReset = false }, confirmButton = { TextButton({ vm.playerController.clearListening(); confirmReset = false }) { Text("Reset", color = Color(0xFFFF8B8B)) } }, dismissButton = { TextButton({ confirmReset = false }) { Text("Cancel") } }, title = { Text("Reset history") }, text = { Text("Clear this local listening history?") })
    // Adds 16dp beyond the scaffold's own top and bottom insets.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = padding.calculateTopPadding() + AuraSpacing.md, bottom = padding.calculateBottomPadding() + AuraSpacing.md)) {
        // The header changes search, editing, the period and confirmReset through these setters.
        item { profileHeader(search, { search = it }, onSettings, { editing = true }, name, likedCount, playlistCount, downloads, monthly, { m, back -> monthly = m; periodOffset = back }, periodOffset, context, stats) { confirmReset = true } }
        // Matching ignores case and checks title or artist, and an empty search keeps every row
        // because every string contains "".
        val rows = stats?.plays.orEmpty().filter { it.track.displayTitle.contains(search, ignoreCase = true) || it.track.displayArtist.contains(search, ignoreCase = true) }
        // Requires stats to be non-null, so "No results" is not shown while statistics are still
        // loading.
        if (rows.isEmpty() && stats != null) item { Empty(Icons.Default.Search, "No results") }
        items(rows.size) { rowIndex -> trackRow(rows, rowIndex, downloads, vm, onMenu, zone, playerState) }
        // Adds a "Previous" label only when the history flow currently holds tracks.
        if (history.isNotEmpty()) item { Text("Previous") }
        item { PrinceCredit() }
    }
}

/**
 * Top of the profile list: the name with its edit and settings buttons, the library figures, the
 * week / month switch with earlier and later buttons, the period's plays, days, top songs and
 * artists, share recap and reset history, and the search over the period's plays.
 */
@Composable
private fun profileHeader(search: String, onSearch: (String) -> Unit, onSettings: () -> Unit, onEdit: () -> Unit, name: String, likedCount: Int, playlistCount: Int, downloads: Set<String>, monthly: Boolean, onPeriod: (Boolean, Long) -> Unit, periodOffset: Long, context: Context, stats: PeriodStats?, onReset: () -> Unit) {
    Column(Modifier.padding(horizontal = AuraSpacing.md), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onEdit) { Icon(Icons.Default.Edit, "edit name") }
            IconButton(onSettings) { Icon(Icons.Default.Settings, "settings") }
        }
        Text("$likedCount liked \u2022 $playlistCount playlists \u2022 ${downloads.size} downloaded", style = MaterialTheme.typography.bodyMedium)
        // Switching between week and month starts again at the current one.
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilterChip(!monthly, { onPeriod(false, 0) }, { Text("Week") })
            Spacer(Modifier.width(AuraSpacing.xs))
            FilterChip(monthly, { onPeriod(true, 0) }, { Text("Month") })
            Spacer(Modifier.weight(1f))
            IconButton({ onPeriod(monthly, periodOffset + 1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "earlier") }
            IconButton({ onPeriod(monthly, periodOffset - 1) }, enabled = periodOffset > 0) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "later") }
        }
        if (stats != null) {
            Text(stats.dates, style = MaterialTheme.typography.titleMedium)
            Text("${stats.plays.size} plays on ${stats.days} days")
            stats.songs.take(3).forEachIndexed { i, rows -> Text("${i + 1}. ${rows.first().track.displayTitle} \u2022 ${rows.size}\u00d7") }
            stats.artists.take(3).forEach { Text("${it.key} \u2022 ${it.value}\u00d7") }
            Row {
                TextButton({ sendText(context, stats.summary()) }) { Text("Share recap") }
                TextButton(onReset) { Text("Reset history") }
            }
        }
        OutlinedTextField(search, onSearch, Modifier.fillMaxWidth(), label = { Text("Search played tracks") }, leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true)
    }
}

/** One play of the period, with its artist and when it was played; a tap plays the track. */
@Composable
private fun trackRow(rows: List<Listen>, rowIndex: Int, downloads: Set<String>, vm: AuraViewModel, onMenu: (Track) -> Unit, zone: ZoneId, playerState: PlayerUiState) {
    val listen = rows[rowIndex]
    val at = Instant.ofEpochMilli(listen.at).atZone(zone).format(DateTimeFormatter.ofPattern("MMM d, HH:mm"))
    SongRow(listen.track, playerState.currentTrackId == listen.track.id, playerState.isPlaying, listen.track.id in downloads, { vm.playerController.playTrack(listen.track) }, { onMenu(listen.track) }, subtitleOverride = "${listen.track.displayArtist} \u2022 $at")
}

@Composable
private fun Empty(icon: ImageVector, text: String) = StatePlaceholderCard(icon, text)
