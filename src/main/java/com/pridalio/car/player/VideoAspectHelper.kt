/*
 * Turns an aspect ratio mode into per-axis scale factors for a TextureView, which otherwise
 * stretches video to fill its own bounds. computeTextureScale compares the view and video ratios
 * and returns scales relative to the view size. applyTextureViewTransform reads the laid-out view
 * size and applies those scales as a matrix centered on the view.
 */
package com.pridalio.car.player

import android.graphics.Matrix
import android.view.TextureView
import com.pridalio.car.model.AspectRatioMode

fun computeTextureScale(
    viewWidth: Int,
    viewHeight: Int,
    videoWidth: Int,
    videoHeight: Int,
    mode: AspectRatioMode
): Pair<Float, Float> {
    // Any zero or negative size, such as an unmeasured view, returns identity scales instead of
    // dividing by zero.
    if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return 1f to 1f

    val viewRatio = viewWidth.toFloat() / viewHeight
    val videoRatio = videoWidth.toFloat() / videoHeight

    return when (mode) {
        AspectRatioMode.STRETCH -> 1f to 1f
        AspectRatioMode.FIT -> {
            // Example: view 1920x720 (ratio 2.667) with 16:9 video (1.778) gives scaleX 0.667,
            // leaving centered bars at the sides.
            if (videoRatio > viewRatio) {
                // Video wider than view -> fit width, scale height down
                1f to (viewRatio / videoRatio)
            } else {
                // Video taller than view -> fit height, scale width down
                (videoRatio / viewRatio) to 1f
            }
        }
        AspectRatioMode.FILL -> {
            // Same example: scaleY becomes 1.5, so the top and bottom are cropped.
            if (videoRatio > viewRatio) {
                // Video wider than view -> fill height, scale width up
                (videoRatio / viewRatio) to 1f
            } else {
                // Video taller than view -> fill width, scale height up
                1f to (viewRatio / videoRatio)
            }
        }
        // Uses a fixed 21:9 ratio and ignores the video ratio; a 2.667 view gets scaleX 0.875.
        AspectRatioMode.ULTRAWIDE -> {
            val forcedRatio = 21f / 9f
            if (forcedRatio > viewRatio) {
                // View narrower than 21:9 -> scale height down
                1f to (viewRatio / forcedRatio)
            } else {
                // View wider than 21:9 -> scale width down
                (forcedRatio / viewRatio) to 1f
            }
        }
    }
}

fun applyTextureViewTransform(
    textureView: TextureView,
    videoWidth: Int,
    videoHeight: Int,
    mode: AspectRatioMode
) {
    val vw = textureView.width
    val vh = textureView.height
    // Before layout the view is 0x0, so no transform is set.
    if (vw <= 0 || vh <= 0) return

    val (scaleX, scaleY) = computeTextureScale(vw, vh, videoWidth, videoHeight, mode)
    val matrix = Matrix()
    // Pivoting on the center keeps bars or cropping balanced on both sides.
    matrix.setScale(scaleX, scaleY, vw / 2f, vh / 2f)
    textureView.setTransform(matrix)
}
