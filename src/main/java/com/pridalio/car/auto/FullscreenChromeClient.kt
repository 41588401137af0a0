/*
 * Moves a web page's fullscreen video into the presentation's fullscreen container and hides the
 * web container. Teardown is left to hideCustomFullscreenView. Only one custom view is held at a
 * time.
 */
package com.pridalio.car.auto

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebChromeClient
import android.widget.FrameLayout

internal class FullscreenChromeClient(
    private val presentation: CarVideoPresentation,
) : WebChromeClient() {
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        if (view == null) {
            callback?.onCustomViewHidden()
            return
        }
        // A second request while a view is already shown is declined through its callback, so the
        // first view and its callback stay stored.
        if (presentation.customFullscreenView != null) {
            callback?.onCustomViewHidden()
            return
        }
        presentation.customFullscreenView = view
        presentation.customViewCallback = callback
        presentation.fullscreenContainer.removeAllViews()
        presentation.fullscreenContainer.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        presentation.fullscreenContainer.visibility = View.VISIBLE
        presentation.webContainer.visibility = View.GONE
    }

    override fun onHideCustomView() {
        presentation.hideCustomFullscreenView()
    }
}
