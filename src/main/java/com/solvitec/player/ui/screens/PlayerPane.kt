/*
 * Lists the three player panes: artwork, lyrics and queue.
 */
package com.solvitec.player.ui.screens

private enum class PlayerPane { ARTWORK, LYRICS, QUEUE }
