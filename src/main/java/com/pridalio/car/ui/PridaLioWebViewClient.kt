/*
 * Keeps WebView navigation on http and https and can block requests to a fixed set of ad hosts.
 * Web schemes load normally. Every other scheme is consumed, except that an intent: URI carrying a
 * browser fallback URL loads that URL instead. Blocking only applies when
 * settings.adBlockerInWebView is set.
 */
package com.pridalio.car.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pridalio.car.model.CarProjectionSettings
import java.io.ByteArrayInputStream
import java.net.URLDecoder

internal class PridaLioWebViewClient(
    private val settings: CarProjectionSettings,
) : WebViewClient() {

    /**
     * Returning false lets the WebView load the URL itself, and returning true cancels the
     * navigation.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") {
            if (scheme == "intent") {
                try {
                    val intentString = uri.toString()
                    val fallbackMarker = "S.browser_fallback_url="
                    val startIndex = intentString.indexOf(fallbackMarker)
                    if (startIndex >= 0) {
                        val fallbackStart = startIndex + fallbackMarker.length
                        val fallbackEnd = intentString.indexOf(';', fallbackStart).let { if (it < 0) intentString.length else it }
                        val fallbackRaw = intentString.substring(fallbackStart, fallbackEnd)
                        val fallbackUrl = URLDecoder.decode(fallbackRaw, "UTF-8")
                        // A decoded fallback with any other scheme is dropped.
                        if (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://")) {
                            view?.loadUrl(fallbackUrl)
                        }
                    }
                } catch (_: Exception) {
                }
            }
            // Non-web schemes are always consumed, even when no fallback is found or parsing
            // throws.
            return true
        }
        return false
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // A request with no host gets null, which means default handling.
        val host = request?.url?.host?.lowercase() ?: return null
        if (settings.adBlockerInWebView) {
            // Matching uses contains, so subdomains such as "ad.doubleclick.net" are caught too.
            if (
                host.contains("doubleclick.net") ||
                host.contains("googlesyndication.com") ||
                host.contains("googleadservices.com") ||
                host.contains("popads.net")
            ) {
                // The blocked request is answered with an empty plain-text body instead of being
                // fetched.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
        }
        return super.shouldInterceptRequest(view, request)
    }
}
