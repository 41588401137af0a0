/*
 * Moves a WebView's fullscreen content into an overlay FrameLayout and back again, holding the view
 * and callback currently shown. Show and hide swap the visibility of the overlay and the WebView in
 * opposite directions.
 */
package com.pridalio.car.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

internal class FullscreenWebChromeClient(
    private val fullscreenOverlay: FrameLayout,
    private val webView: WebView,
) : WebChromeClient() {
    private var customView: View? = null
    private var customCallback: CustomViewCallback? = null

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A null view, or a request while another view is already showing, is answered at once as
        // hidden so the page does not wait on it.
        if (view == null || customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        customView = view
        customCallback = callback
        // Clearing first means only the new view fills the overlay.
        fullscreenOverlay.removeAllViews()
        fullscreenOverlay.addView(
            view,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        fullscreenOverlay.visibility = View.VISIBLE
        webView.visibility = View.GONE
    }

    override fun onHideCustomView() {
        customView?.let { fullscreenOverlay.removeView(it) }
        fullscreenOverlay.visibility = View.GONE
        customView = null
        // A throwing callback is ignored so that the reset below and the WebView's return to
        // visible still happen.
        try {
            customCallback?.onCustomViewHidden()
        } catch (_: Exception) {
        }
        customCallback = null
        webView.visibility = View.VISIBLE
    }
}
