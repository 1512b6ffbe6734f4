/*
 * Root, Liked and History are singletons; only the playlist detail carries data, namely the
 * playlist itself.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.data.local.PlaylistEntity

// Screen-local sub-navigation of LibraryScreen.
sealed interface LibrarySubView {
    data object Root : LibrarySubView
    data object Liked : LibrarySubView
    data object History : LibrarySubView
    data class PlaylistDetail(val playlist: PlaylistEntity) : LibrarySubView
}
