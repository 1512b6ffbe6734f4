/*
 * Renders the home-screen player widget and turns its button taps into player commands.
 * updateAllWidgets builds one RemoteViews per placed instance, using values passed by the caller
 * or, where those are missing, the player controller's current state. It wires each button to a
 * broadcast PendingIntent aimed back at this provider. A tapped button's broadcast arrives in
 * onReceive, which maps the action string to togglePlayPause, skipNext or skipPrevious. System
 * update broadcasts also arrive in onReceive, and its super call passes them on to onUpdate and so
 * to a full refresh.
 */
package com.solvitec.player.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import com.solvitec.player.AuraApplication
import com.solvitec.player.MainActivity
import com.solvitec.player.R

/**
 * Home-screen widget showing the current track with play/pause and skip buttons.
 * Tapping anywhere on the widget opens the app.
 */
class SolviTecWidgetProvider : AppWidgetProvider() {

    /**
     * Ignores the given ids and refreshes every instance, because updateAllWidgets looks the ids
     * up itself.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        updateAllWidgets(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Runs first so that standard widget broadcasts still reach onUpdate; the custom button
        // actions fall through to the when below.
        super.onReceive(context, intent)
        // If the application or its controller cannot be reached, the tap is dropped silently
        // rather than crashing the receiver.
        val controller = runCatching { AuraApplication.instance.playerController }.getOrNull() ?: return
        when (intent.action) {
            ACTION_PLAY_PAUSE -> controller.togglePlayPause()
            ACTION_NEXT       -> controller.skipNext()
            ACTION_PREV       -> controller.skipPrevious()
        }
    }

    companion object {

        const val ACTION_PLAY_PAUSE = "com.solvitec.player.widget.PLAY_PAUSE"
        const val ACTION_NEXT       = "com.solvitec.player.widget.NEXT"
        const val ACTION_PREV       = "com.solvitec.player.widget.PREV"

        /**
         * Push fresh data to every placed widget instance.
         *
         * @param title   Override song title (falls back to player state).
         * @param artist  Override artist (falls back to player state).
         * @param isPlaying  Override play state (falls back to player state).
         * @param artwork  Optional album art bitmap.
         */
        fun updateAllWidgets(
            context: Context,
            title: String? = null,
            artist: String? = null,
            isPlaying: Boolean? = null,
            artwork: Bitmap? = null
        ) {
            // Any failure while building or pushing views is swallowed, so refreshing the widget
            // never throws to the caller.
            runCatching {
                val manager = AppWidgetManager.getInstance(context)
                val provider = ComponentName(context, SolviTecWidgetProvider::class.java)
                val ids = manager.getAppWidgetIds(provider)
                // runCatching is inline, so this return leaves updateAllWidgets entirely when no
                // widget is placed.
                if (ids.isEmpty()) return

                // Try to pull live state from the player if the caller didn't pass values
                val playerState = runCatching {
                    AuraApplication.instance.playerController.state.value
                }.getOrNull()

                // Each field tries the argument first, then the live state, then a fixed default;
                // for example, a null title with no current track shows the default text.
                val songTitle  = title       ?: playerState?.currentTrack?.displayTitle  ?: "trilox"
                val songArtist = artist      ?: playerState?.currentTrack?.displayArtist ?: "tap to open player"
                // If no value is found anywhere, the play icon is shown.
                val playing    = isPlaying   ?: playerState?.isPlaying ?: false

                // PendingIntent to open the app when widget body is tapped
                val openAppIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // refreshes; FLAG_IMMUTABLE stops the host from altering it.
                val openAppPending = PendingIntent.getActivity(
                    context, 0, openAppIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                // Control intents
                val playPausePending = buildActionIntent(context, ACTION_PLAY_PAUSE, 1)
                val nextPending      = buildActionIntent(context, ACTION_NEXT, 2)
                val prevPending      = buildActionIntent(context, ACTION_PREV, 3)

                // Every instance gets the same text and intents; only the target id differs.
                ids.forEach { widgetId ->
                    val views = RemoteViews(context.packageName, R.layout.widget_aura_player).apply {
                        // Text is lowercased for display, so "Night Drive" shows as "night drive".
                        setTextViewText(R.id.widget_title,  songTitle.lowercase())
                        setTextViewText(R.id.widget_artist, songArtist.lowercase())
                        setImageViewResource(
                            R.id.widget_btn_play,
                            if (playing) R.drawable.ic_widget_pause else R.drawable.ic_widget_play
                        )
                        // With null artwork the cover keeps the layout's own image, because each
                        // update sends a fresh RemoteViews.
                        if (artwork != null) {
                            setImageViewBitmap(R.id.widget_cover, artwork)
                        }
                        // Tap anywhere → open app
                        setOnClickPendingIntent(R.id.widget_root, openAppPending)
                        // Transport buttons
                        setOnClickPendingIntent(R.id.widget_btn_play, playPausePending)
                        setOnClickPendingIntent(R.id.widget_btn_next, nextPending)
                        setOnClickPendingIntent(R.id.widget_btn_prev, prevPending)
                    }
                    manager.updateAppWidget(widgetId, views)
                }
            }
        }

        /**
         * Builds an explicit broadcast back to this provider carrying the action that onReceive
         * matches; the distinct request codes and actions keep the three button intents separate.
         */
        private fun buildActionIntent(context: Context, action: String, reqCode: Int): PendingIntent {
            val intent = Intent(context, SolviTecWidgetProvider::class.java).apply {
                this.action = action
            }
            return PendingIntent.getBroadcast(
                context, reqCode, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
