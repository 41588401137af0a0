/*
 * Start of the car app: androidx.car.app:app-testing's car host plays Android Auto. A session from
 * PridaLioCarAppService is moved to RESUMED; the video screen's template and its actions are
 * printed, then a surface is handed over through the host's surface callback and the player
 * controller's connection state is printed. Run it with the README's start command; `mvn test`
 * does not pick it up.
 */
package com.pridalio.car.starts

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.car.app.AppManager
import androidx.car.app.ScreenManager
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import com.pridalio.car.auto.PridaLioCarAppService
import com.pridalio.car.player.PridaLioPlayerController
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarStart {

    @Test
    fun start() {
        val carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        SessionController(PridaLioCarAppService().onCreateSession(), carContext, Intent())
            .moveToState(Lifecycle.State.RESUMED)
        idle()

        val screen = carContext.getCarService(ScreenManager::class.java).top
        val template = screen.onGetTemplate()
        println("== Car app: ${screen.javaClass.simpleName} shows ${template.javaClass.simpleName} ==")
        (template as? NavigationTemplate)?.let { navigation ->
            navigation.actionStrip?.actions?.forEach { println("  action: ${describe(carContext, it)}") }
            navigation.mapActionStrip?.actions?.forEach { println("  map action: ${describe(carContext, it)}") }
        }

        val surface = Surface(SurfaceTexture(0))
        val appManager = carContext.getCarService(AppManager::class.java) as TestAppManager
        appManager.surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
        idle()
        val state = PridaLioPlayerController.state.value
        println("== Surface 800x480 attached ==")
        println("  car display connected: ${state.isCarDisplayConnected} (${state.carDisplayName})")
        println("  output surface: ${state.activeSurfaceTarget}, playing: ${state.activeItem?.title}")

        appManager.surfaceCallback!!.onSurfaceDestroyed(SurfaceContainer(surface, 800, 480, 160))
        PridaLioPlayerController.releasePlayerOnly()
        idle()
    }

    /** An action's title, else its icon's resource name, else its type (the pan action has neither). */
    private fun describe(context: Context, action: Action): String = action.title?.toString()
        ?: action.icon?.icon?.takeIf { it.type == IconCompat.TYPE_RESOURCE }?.let { context.resources.getResourceEntryName(it.resId) }
        ?: if (action.type == Action.TYPE_PAN) "pan" else "type ${action.type}"

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
}
