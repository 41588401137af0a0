/*
 * Forwards media session transport commands to the shared player controller. Play and pause go
 * through togglePlayPause only from the other state, and seek positions pass through unchanged in
 * milliseconds.
 */
package com.pridalio.car.player

import android.content.Context
import android.media.session.MediaSession

internal class MediaSessionCallback(
    private val appContext: Context
) : MediaSession.Callback() {

    override fun onPlay() { if (!PridaLioPlayerController.state.value.isPlaying) PridaLioPlayerController.togglePlayPause(appContext) }
    override fun onPause() { if (PridaLioPlayerController.state.value.isPlaying) PridaLioPlayerController.togglePlayPause(appContext) }
    override fun onSkipToNext() = PridaLioPlayerController.playNext(appContext)
    override fun onSkipToPrevious() = PridaLioPlayerController.playPrevious(appContext)
    override fun onSeekTo(pos: Long) = PridaLioPlayerController.seekTo(pos)
}
