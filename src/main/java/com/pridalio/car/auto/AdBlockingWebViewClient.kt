/*
 * Keeps the web view on http and https pages and turns intent links into their fallback URL. When
 * the ad-blocker setting is on, it answers requests to blocked ad hosts with an empty body.
 */
package com.pridalio.car.auto

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream
import java.util.Locale

internal class AdBlockingWebViewClient(
    private val presentation: CarVideoPresentation,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        // Returning true cancels the navigation, so every other scheme is dropped. Intent links
        // are followed only when a fallback URL can be extracted and a view exists.
        return when (scheme) {
            "http", "https" -> false
            "intent" -> {
                val fallbackUrl = presentation.extractIntentFallbackUrl(uri.toString())
                if (fallbackUrl != null && view != null) {
                    view.loadUrl(fallbackUrl)
                }
                true
            }
            else -> true
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        val url = request?.url ?: return null
        val host = url.host?.lowercase(Locale.ROOT) ?: return null
        return if (presentation.repository.getSettings().adBlockerInWebView &&
            presentation.isBlockedAdHost(host)
        ) {
            // An empty text response stands in for the blocked resource, so the page receives no
            // content for it.
            WebResourceResponse(
                "text/plain",
                "utf-8",
                ByteArrayInputStream(ByteArray(0)),
            )
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }
}
