/*
 * Lists the three player panes: artwork, lyrics and queue.
 */
package com.solvitec.player.ui.screens

internal enum class PlayerPane { ARTWORK, LYRICS, QUEUE }
