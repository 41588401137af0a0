/*
 * Start of the media browser: Robolectric's service controller plays the host. It creates
 * PridaLioMediaBrowserService, binds a MediaBrowser client to it, and prints the root and each
 * node's children as a car's media centre would list them. Run it with the README's start
 * command; `mvn test` does not pick it up.
 */
package com.pridalio.car.starts

import android.content.ComponentName
import android.content.Intent
import android.media.browse.MediaBrowser
import android.os.Binder
import android.os.Looper
import android.service.media.MediaBrowserService
import com.pridalio.car.auto.PridaLioMediaBrowserService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaBrowserStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(PridaLioMediaBrowserService::class.java).create()
        val component = ComponentName(app, PridaLioMediaBrowserService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.get().onBind(Intent(MediaBrowserService.SERVICE_INTERFACE))
        )
        shadowOf(app.packageManager).setPackagesForUid(Binder.getCallingUid(), app.packageName)
        val browser = MediaBrowser(app, component, MediaBrowser.ConnectionCallback(), null)
        browser.connect()
        idle()

        println("== Media browser: root ${browser.root} ==")
        for (node in children(browser, browser.root)) {
            println("${node.mediaId}: ${node.description.title} (${node.description.subtitle})")
            for (item in children(browser, node.mediaId!!)) {
                println("    ${item.mediaId}: ${item.description.title}${if (item.isPlayable) " [playable]" else ""}")
            }
        }
        browser.disconnect()
        service.destroy()
        idle()
    }

    private fun children(browser: MediaBrowser, parentId: String): List<MediaBrowser.MediaItem> {
        var loaded: List<MediaBrowser.MediaItem> = emptyList()
        browser.subscribe(parentId, object : MediaBrowser.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowser.MediaItem>) {
                loaded = children
            }
        })
        idle()
        browser.unsubscribe(parentId)
        return loaded
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
}
