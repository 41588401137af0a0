/*
 * Moves a WebView's fullscreen content into an overlay FrameLayout and back again. The
 * Ref.ObjectRef holders are shared with whoever built this client, so the view and callback
 * currently shown stay readable from outside. Show and hide swap the visibility of the overlay and
 * the WebView in opposite directions.
 */
package com.pridalio.car.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class FullscreenWebChromeClient(
    private val customView: Ref.ObjectRef<View?>,
    private val customCallback: Ref.ObjectRef<WebChromeClient.CustomViewCallback?>,
    private val fullscreenOverlay: FrameLayout,
    private val webView: WebView,
) : WebChromeClient() {

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A null view, or a request while another view is already showing, is answered at once as
        // hidden so the page does not wait on it.
        if (view == null || customView.element != null) {
            callback?.onCustomViewHidden()
            return
        }
        customView.element = view
        customCallback.element = callback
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
        customView.element?.let { fullscreenOverlay.removeView(it) }
        fullscreenOverlay.visibility = View.GONE
        customView.element = null
        // A throwing callback is ignored so that the reset below and the WebView's return to
        // visible still happen.
        try {
            customCallback.element?.onCustomViewHidden()
        } catch (_: Exception) {
        }
        customCallback.element = null
        webView.visibility = View.VISIBLE
    }
}
