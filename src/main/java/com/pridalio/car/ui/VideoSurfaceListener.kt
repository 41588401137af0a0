/*
 * Connects a TextureView's SurfaceTexture lifecycle to PridaLioPlayerController. When the
 * texture becomes available, it is wrapped in a Surface, kept in textureView.tag, transformed to
 * fit the current video, and attached to the player. When the texture is destroyed, the Surface is
 * detached and released. The tag is the only shared record of the current Surface across these
 * callbacks.
 */
package com.pridalio.car.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.player.applyTextureViewTransform

internal class VideoSurfaceListener(
    private val textureView: TextureView,
    private val context: Context,
) : TextureView.SurfaceTextureListener {

    /**
     * A Surface left in the tag is detached and released first, so the player is never left
     * holding a stale output.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        (textureView.tag as? Surface)?.let { oldSurface ->
            PridaLioPlayerController.detachPhoneSurface(oldSurface)
            try {
                oldSurface.release()
            } catch (_: Exception) {
            }
        }

        val output = Surface(surface)
        // The Surface is stored before attaching so that a later destroy callback can find and
        // detach it.
        textureView.tag = output
        val state = PridaLioPlayerController.state.value
        // The transform is based on the player's video size and aspect mode, not on the view's own
        // width and height.
        applyTextureViewTransform(
            textureView,
            state.videoWidth,
            state.videoHeight,
            state.aspectRatioMode,
        )
        PridaLioPlayerController.attachPhoneSurface(context, output)
    }

    /**
     * A resize reapplies the same transform against the new view bounds.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        val state = PridaLioPlayerController.state.value
        applyTextureViewTransform(
            textureView,
            state.videoWidth,
            state.videoHeight,
            state.aspectRatioMode,
        )
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val output = textureView.tag as? Surface
        textureView.tag = null
        if (output != null) {
            PridaLioPlayerController.detachPhoneSurface(output)
            try {
                output.release()
            } catch (_: Exception) {
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture itself, since nothing
        // here keeps using it.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
