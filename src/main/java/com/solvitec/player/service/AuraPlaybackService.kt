/*
 * Hosts the media session over the controller's ExoPlayer, so the system media notification, the
 * lock screen and the controller's own MediaController all drive the one player. The controller
 * owns and releases the player; this service only builds and releases the session around it. The
 * notification is Media3's default one plus a like button that calls toggleLikeCurrentTrack.
 * The player holds a single item, so next and previous are routed to the controller's queue and
 * offered only while hasNextTrack / hasPreviousTrack say there is somewhere to go.
 */
package com.solvitec.player.service

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.solvitec.player.AuraApplication
import com.solvitec.player.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class AuraPlaybackService : MediaSessionService() {

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var mediaSession: MediaSession? = null
    private var queuePlayer: QueuePlayer? = null

    override fun onCreate() {
        super.onCreate()
        val app = AuraApplication.instance
        val controller = app.playerController
        val player = QueuePlayer(controller).also { queuePlayer = it }
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val session = MediaSession.Builder(this, player)
            .setSessionActivity(openApp)
            .setCallback(LikeCallback(controller))
            .setCustomLayout(listOf(likeButton(isLiked = false)))
            .build()
        mediaSession = session

        // What the notification shows, refreshed whenever it changes: the like button follows the
        // current track's liked flag, and next/previous follow the controller's queue.
        serviceScope.launch {
            combine(controller.state, controller.artworkBitmap, app.database.dao().observeLikedIds()) { state, artwork, likedIds ->
                val track = state.currentTrack
                NotificationSnapshot(
                    trackId = track?.id,
                    title = track?.displayTitle.orEmpty(),
                    artist = track?.displayArtist.orEmpty(),
                    isPlaying = state.isPlaying,
                    isLiked = track != null && track.id in likedIds,
                    artwork = artwork,
                ) to player.availableCommands
            }.distinctUntilChanged().collect { (snapshot, _) ->
                session.setCustomLayout(listOf(likeButton(snapshot.isLiked)))
                player.publishAvailableCommands()
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        serviceScope.cancel()
        // Only the session is released here; the player belongs to the controller.
        mediaSession?.release()
        mediaSession = null
        queuePlayer?.detach()
        queuePlayer = null
        super.onDestroy()
    }

    private fun likeButton(isLiked: Boolean): CommandButton =
        CommandButton.Builder(if (isLiked) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED)
            .setDisplayName(if (isLiked) "Remove from Liked Songs" else "Save to Liked Songs")
            .setSessionCommand(LIKE_COMMAND)
            .build()

    /** Accepts the like command from every controller, the notification included. */
    private class LikeCallback(private val controller: AuraPlayerController) : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controllerInfo: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().add(LIKE_COMMAND).build()
                )
                .build()

        override fun onCustomCommand(
            session: MediaSession,
            controllerInfo: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            if (customCommand.customAction != ACTION_TOGGLE_LIKE) {
                return super.onCustomCommand(session, controllerInfo, customCommand, args)
            }
            controller.toggleLikeCurrentTrack()
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    /**
     * The controller's player as the session sees it: next/previous go through the controller's
     * queue and are available as the controller reports them. Listeners (the session) are told
     * these commands again whenever the player reports a change of its own commands.
     */
    private class QueuePlayer(private val controller: AuraPlayerController) :
        ForwardingPlayer(controller.exoPlayer) {

        private val listeners = mutableListOf<Player.Listener>()
        private val handler = Handler(controller.exoPlayer.applicationLooper)
        private val commandsWatcher = object : Player.Listener {
            // Posted, so the queue's commands reach the session after the player's own.
            override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
                handler.post { publishAvailableCommands() }
            }
        }

        init {
            controller.exoPlayer.addListener(commandsWatcher)
        }

        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon()
                .removeAll(*NEXT_COMMANDS, *PREVIOUS_COMMANDS)
                .apply { if (controller.hasNextTrack()) addAll(*NEXT_COMMANDS) }
                .apply { if (controller.hasPreviousTrack()) addAll(*PREVIOUS_COMMANDS) }
                .build()

        override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

        override fun seekToNext() = controller.skipNext()
        override fun seekToNextMediaItem() = controller.skipNext()
        override fun seekToPrevious() = controller.skipPrevious()
        override fun seekToPreviousMediaItem() = controller.skipPrevious()

        override fun addListener(listener: Player.Listener) {
            listeners += listener
            super.addListener(listener)
        }

        override fun removeListener(listener: Player.Listener) {
            listeners -= listener
            super.removeListener(listener)
        }

        /** Tells the listeners (the session) the commands now, e.g. after the controller's queue moved. */
        fun publishAvailableCommands() {
            val commands = availableCommands
            listeners.toList().forEach { it.onAvailableCommandsChanged(commands) }
        }

        /** Detaches from the controller's player, which outlives this service. */
        fun detach() {
            controller.exoPlayer.removeListener(commandsWatcher)
            handler.removeCallbacksAndMessages(null)
        }
    }

    companion object {
        private const val ACTION_TOGGLE_LIKE = "com.solvitec.player.TOGGLE_LIKE"
        private val LIKE_COMMAND = SessionCommand(ACTION_TOGGLE_LIKE, Bundle.EMPTY)
        private val NEXT_COMMANDS = intArrayOf(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
        private val PREVIOUS_COMMANDS = intArrayOf(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
    }
}
