/*
 * Renders decoded video into up to two window surfaces, a car display and a phone view, through
 * one EGL context owned by a dedicated handler thread. ensureInitialized starts that thread and
 * builds the display, config, context, a tiny pbuffer, the shader program and an external texture
 * wrapped in a SurfaceTexture, whose Surface is handed out for a decoder to write into. Each
 * frame-available callback bumps a counter and calls renderOnGlThread, which latches the pending
 * frames into the texture and then draws a scaled quad into the car surface (clipped to its
 * visible area) and the phone surface, swapping each. A keep-alive loop redraws every 60 ms so the
 * placeholder bar animates before frames arrive. EGL and GL state is touched only from the GL
 * thread; the public setters store volatile values and post a redraw.
 */
package com.pridalio.car.player

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import com.pridalio.car.model.AspectRatioMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A single process-wide renderer: all surfaces, the texture and the program are shared by every
 * caller, so attaching a new car or phone surface replaces the previous one rather than adding
 * another.
 */
object CarGlVideoRenderer {

    /**
     * Positions go through uMVPMatrix, which carries the aspect scaling, and texture coordinates
     * go through uSTMatrix, the SurfaceTexture transform, so the decoder's orientation and crop
     * are applied per frame.
     */
    private const val VERTEX_SHADER = """uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = (uSTMatrix * aTextureCoord).xy;
}
"""

    /**
     * The extension directive is required before samplerExternalOES can be used to sample the
     * decoder's external texture.
     */
    private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord);
}
"""

    /**
     * Passed as a config attribute by chooseConfig when recordable is requested; initGlOnThread
     * tries configs with it first and falls back to configs without it.
     */
    private const val EGL_RECORDABLE_ANDROID = 0x3142

    /**
     * A non-null glThread is what ensureInitialized treats as "already started", so it never
     * starts a second thread.
     */
    private var glThread: HandlerThread? = null
    private var glHandler: Handler? = null
    /**
     * Written on the GL thread once the SurfaceTexture exists and read by the caller of
     * ensureInitialized after the latch, hence volatile.
     */
    @Volatile private var decoderSurface: Surface? = null

    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglConfig: EGLConfig? = null
    /**
     * A 16x16 offscreen surface whose only job is to let the context be made current when no
     * window surface is attached.
     */
    private var pbufferSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    private var carEglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    /**
     * Compared by identity in the attach methods to tell a resize of the same Surface from a new
     * one; the width and height are only fallbacks for when eglQuerySurface fails.
     */
    private var carRawSurface: Surface? = null
    private var carWidth: Int = 1280
    private var carHeight: Int = 720

    private var phoneEglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var phoneRawSurface: Surface? = null
    private var phoneWidth: Int = 1280
    private var phoneHeight: Int = 720

    /**
     * Zero for the ids and -1 for the handles mean "not created yet"; drawVideoQuad checks them
     * and shows the placeholder instead of drawing the quad.
     */
    private var programId: Int = 0
    private var oesTextureId: Int = 0
    private var uMVPMatrixHandle: Int = -1
    private var uSTMatrixHandle: Int = -1
    private var uTextureHandle: Int = -1
    private var aPositionHandle: Int = -1
    private var aTextureCoordHandle: Int = -1

    /**
     * stMatrix is refreshed from the SurfaceTexture on every latched frame; mvpMatrix is rebuilt
     * on every draw from the current aspect scale.
     */
    private val mvpMatrix = FloatArray(16)
    private val stMatrix = FloatArray(16)

    /**
     * The initial size matches the SurfaceTexture's default buffer size; setVideoDimensions
     * replaces it, and computeAspectScale reads it on the GL thread.
     */
    @Volatile private var videoWidth: Int = 1920
    @Volatile private var videoHeight: Int = 1080
    @Volatile private var aspectRatioMode: AspectRatioMode = AspectRatioMode.FILL
    @Volatile private var carVisibleArea: Rect? = null
    /**
     * Stays false until the first successful updateTexImage; until then every draw shows the
     * placeholder bar instead of sampling an empty texture.
     */
    @Volatile private var hasValidVideoFrame: Boolean = false

    /**
     * Counts frame-available callbacks not yet latched; renderOnGlThread reads and zeroes it in
     * one step and then calls updateTexImage once per counted frame.
     */
    private val pendingFrames = AtomicInteger(0)

    /**
     * Four vertices of two floats at 4 bytes each give 32 bytes; a direct buffer in native order
     * is what glVertexAttribPointer can read.
     */
    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(4 * 8)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            // The order bottom-left, bottom-right, top-left, top-right forms a full-viewport quad
            // when drawn as a triangle strip.
            put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
            position(0)
        }

    private val texCoordBuffer: FloatBuffer = ByteBuffer.allocateDirect(4 * 8)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            // Texture corners in the same order as the vertices, so (0,0) maps to (-1,-1) before
            // uSTMatrix is applied.
            put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
            position(0)
        }

    /**
     * Continuously refreshes surfaces at a low rate on the GL thread.
     */
    private val keepAliveRunnable = object : Runnable {
        override fun run() {
            // Redraws even when no new frame has arrived, which keeps the placeholder bar moving
            // and repaints surfaces that were just attached.
            renderOnGlThread()
            // Reposting at the end keeps the loop alive; it is first scheduled once by
            // initGlOnThread.
            glHandler?.postDelayed(this, 60L)
        }
    }

    /**
     * Synchronized so that concurrent callers cannot start two GL threads. The first call blocks
     * for up to 2500 ms while initGlOnThread runs; any exception there is swallowed and the latch
     * is still released in finally. On a timeout or a failed init it returns null, and later calls
     * return whatever surface the GL thread has published by then.
     */
    @Synchronized
    fun ensureInitialized(): Surface? {
        if (decoderSurface?.isValid == true) return decoderSurface
        // When the thread exists but no valid surface does yet, this returns the current value at
        // once instead of waiting again.
        if (glThread != null) return decoderSurface

        val thread = HandlerThread("PridaLioCarGlRenderer").apply { start() }
        val handler = Handler(thread.looper)
        glThread = thread
        glHandler = handler

        val latch = CountDownLatch(1)
        handler.post {
            try {
                initGlOnThread()
            } catch (_: Exception) {
            } finally {
                latch.countDown()
            }
        }

        try {
            // The await result is ignored: a slow init simply yields null here rather than
            // blocking the caller longer.
            latch.await(2500, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
        }

        return decoderSurface
    }

    fun getDecoderSurface(): Surface? = ensureInitialized()

    /**
     * Posts a redraw so both surfaces show the current state, either the last frame or the
     * placeholder, right away.
     */
    fun onNewVideoPreparing() {
        ensureInitialized()
        glHandler?.post {
            renderOnGlThread()
        }
    }

    /**
     * Non-positive sizes are ignored, so the aspect math keeps its last valid values; the
     * SurfaceTexture's buffer is resized to match the incoming video.
     */
    fun setVideoDimensions(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        videoWidth = width
        videoHeight = height
        try {
            surfaceTexture?.setDefaultBufferSize(width, height)
        } catch (_: Exception) {
        }
        glHandler?.post { renderOnGlThread() }
    }

    fun setAspectRatioMode(mode: AspectRatioMode) {
        aspectRatioMode = mode
        glHandler?.post { renderOnGlThread() }
    }

    /**
     * The Rect is copied so that later changes by the caller cannot alter what is drawn; null or
     * an empty area means the whole car surface is used.
     */
    fun updateCarVisibleArea(visibleArea: Rect?) {
        // Stored at once, so an area set before the GL thread exists is used by its first render.
        carVisibleArea = if (visibleArea == null || visibleArea.isEmpty) {
            null
        } else {
            Rect(visibleArea)
        }
        glHandler?.post { renderOnGlThread() }
    }

    /**
     * Null or invalid surfaces are ignored. A Surface that is already wrapped only updates its
     * size; any other Surface replaces the previous EGL surface, and non-positive sizes fall back
     * to 1280x720.
     */
    fun attachCarWindowSurface(surface: Surface?, width: Int, height: Int) {
        if (surface == null || !surface.isValid) return
        ensureInitialized()
        glHandler?.post {
            if (carRawSurface === surface && carEglSurface != EGL14.EGL_NO_SURFACE) {
                if (width > 0) carWidth = width
                if (height > 0) carHeight = height
                renderOnGlThread()
                return@post
            }

            destroyCarEglSurfaceOnGlThread()
            carRawSurface = surface
            carWidth = width.takeIf { it > 0 } ?: 1280
            carHeight = height.takeIf { it > 0 } ?: 720

            // If creation fails, carRawSurface stays set while carEglSurface stays empty, and
            // renderOnGlThread skips the car surface.
            val created = createWindowSurfaceSafe(surface)
            if (created != EGL14.EGL_NO_SURFACE) {
                carEglSurface = created
                // Needed here because, without a pbuffer, the program and texture could not be
                // created until some window surface could be made current.
                ensureShadersAndTextureInitializedOnGlThread()
                renderOnGlThread()
            }
        }
    }

    /**
     * The car surface is dropped when no Surface is given, when the given one matches the attached
     * one, or when none is attached; a detach naming some other Surface is ignored.
     */
    fun detachCarWindowSurface(surface: Surface? = null) {
        val handler = glHandler ?: return
        // On the GL thread the work runs inline, because posting and then waiting on the latch
        // would block the very thread that must run the task.
        if (Looper.myLooper() == handler.looper) {
            if (surface == null || carRawSurface === surface || carRawSurface == null) {
                destroyCarEglSurfaceOnGlThread()
            }
            return
        }

        val latch = CountDownLatch(1)
        handler.post {
            try {
                if (surface == null || carRawSurface === surface || carRawSurface == null) {
                    destroyCarEglSurfaceOnGlThread()
                }
            } finally {
                latch.countDown()
            }
        }
        try {
            // Waits up to 800 ms so that the EGL surface is normally destroyed before this
            // returns; a timeout just returns early.
            latch.await(800, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
        }
    }

    fun attachPhoneWindowSurface(surface: Surface?, width: Int, height: Int) {
        if (surface == null || !surface.isValid) return
        ensureInitialized()
        glHandler?.post {
            if (phoneRawSurface === surface && phoneEglSurface != EGL14.EGL_NO_SURFACE) {
                if (width > 0) phoneWidth = width
                if (height > 0) phoneHeight = height
                renderOnGlThread()
                return@post
            }

            destroyPhoneEglSurfaceOnGlThread()
            phoneRawSurface = surface
            phoneWidth = width.takeIf { it > 0 } ?: 1280
            phoneHeight = height.takeIf { it > 0 } ?: 720

            val created = createWindowSurfaceSafe(surface)
            if (created != EGL14.EGL_NO_SURFACE) {
                phoneEglSurface = created
                ensureShadersAndTextureInitializedOnGlThread()
                renderOnGlThread()
            }
        }
    }

    /**
     * Uses the same matching rule as the car detach but only posts the work and does not wait for
     * it.
     */
    fun detachPhoneWindowSurface(surface: Surface? = null) {
        val handler = glHandler ?: return
        handler.post {
            if (surface == null || phoneRawSurface === surface || phoneRawSurface == null) {
                destroyPhoneEglSurfaceOnGlThread()
            }
        }
    }

    /**
     * First tries the shared eglConfig that the context was created with, then any window-capable
     * ES2 config. It returns EGL_NO_SURFACE instead of throwing on any failure, which callers use
     * as their "not attached" test.
     */
    private fun createWindowSurfaceSafe(surface: Surface): EGLSurface {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) return EGL14.EGL_NO_SURFACE
        val config = eglConfig
        if (config != null) {
            try {
                val s = EGL14.eglCreateWindowSurface(eglDisplay, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
                if (s != null && s != EGL14.EGL_NO_SURFACE) return s
            } catch (_: Exception) {
            }
        }

        // Fallback: pick any ES2 config that can be used to create a window surface.
        val cfg = chooseConfig(recordable = false, requirePbuffer = false) ?: return EGL14.EGL_NO_SURFACE

        return try {
            val attrs = intArrayOf(EGL14.EGL_NONE)
            val s = EGL14.eglCreateWindowSurface(eglDisplay, cfg, surface, attrs, 0)
            if (s == null || s == EGL14.EGL_NO_SURFACE) EGL14.EGL_NO_SURFACE else s
        } catch (_: Exception) {
            EGL14.EGL_NO_SURFACE
        }
    }

    /**
     * The context is first moved to the pbuffer, or unbound, so the surface is not current when it
     * is destroyed. carRawSurface is cleared even when no EGL surface existed.
     */
    private fun destroyCarEglSurfaceOnGlThread() {
        makePbufferOrUnbindCurrent()
        if (carEglSurface != EGL14.EGL_NO_SURFACE) {
            try {
                EGL14.eglDestroySurface(eglDisplay, carEglSurface)
            } catch (_: Exception) {
            }
            carEglSurface = EGL14.EGL_NO_SURFACE
        }
        carRawSurface = null
    }

    private fun destroyPhoneEglSurfaceOnGlThread() {
        makePbufferOrUnbindCurrent()
        if (phoneEglSurface != EGL14.EGL_NO_SURFACE) {
            try {
                EGL14.eglDestroySurface(eglDisplay, phoneEglSurface)
            } catch (_: Exception) {
            }
            phoneEglSurface = EGL14.EGL_NO_SURFACE
        }
        phoneRawSurface = null
    }

    /**
     * Returns true if the pbuffer became current or if unbinding succeeded; returns false when EGL
     * was never set up.
     */
    private fun makePbufferOrUnbindCurrent(): Boolean {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || eglContext == EGL14.EGL_NO_CONTEXT) return false
        if (pbufferSurface != EGL14.EGL_NO_SURFACE) {
            try {
                if (EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)) return true
            } catch (_: Exception) {
            }
        }
        return try {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Calls such as updateTexImage and shader creation need a current context; this tries the
     * pbuffer first, then the car and phone surfaces, but only those whose Surface is still valid.
     */
    private fun makeAnySurfaceCurrent(): Boolean {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || eglContext == EGL14.EGL_NO_CONTEXT) return false

        if (pbufferSurface != EGL14.EGL_NO_SURFACE) {
            try {
                if (EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)) return true
            } catch (_: Exception) {
            }
        }
        if (carEglSurface != EGL14.EGL_NO_SURFACE && carRawSurface?.isValid == true) {
            try {
                if (EGL14.eglMakeCurrent(eglDisplay, carEglSurface, carEglSurface, eglContext)) return true
            } catch (_: Exception) {
            }
        }
        if (phoneEglSurface != EGL14.EGL_NO_SURFACE && phoneRawSurface?.isValid == true) {
            try {
                if (EGL14.eglMakeCurrent(eglDisplay, phoneEglSurface, phoneEglSurface, eglContext)) return true
            } catch (_: Exception) {
            }
        }
        return false
    }

    private fun chooseConfig(recordable: Boolean, requirePbuffer: Boolean): EGLConfig? {
        // With requirePbuffer the config must support both pbuffer and window surfaces, since one
        // context config serves both kinds.
        val surfaceBit = if (requirePbuffer) EGL14.EGL_PBUFFER_BIT or EGL14.EGL_WINDOW_BIT else EGL14.EGL_WINDOW_BIT
        val attrs = if (recordable) {
            intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, surfaceBit,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
            )
        } else {
            intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, surfaceBit,
                EGL14.EGL_NONE
            )
        }

        // Only one config is requested, so the first match from eglChooseConfig is used as is.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        val ok = EGL14.eglChooseConfig(eglDisplay, attrs, 0, configs, 0, configs.size, numConfigs, 0)
        return if (ok && numConfigs[0] > 0) configs[0] else null
    }

    /**
     * Runs once on the GL thread. The config chain goes from the strictest to the loosest:
     * recordable with pbuffer, pbuffer only, recordable only, plain. If none match, it returns
     * with no context, so every later render and make-current call becomes a no-op and
     * decoderSurface stays null.
     */
    private fun initGlOnThread() {
        Matrix.setIdentityM(stMatrix, 0)
        Matrix.setIdentityM(mvpMatrix, 0)

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // The major version is written to index 0 and the minor version to index 1.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)

        val config = chooseConfig(recordable = true, requirePbuffer = true)
            ?: chooseConfig(recordable = false, requirePbuffer = true)
            ?: chooseConfig(recordable = true, requirePbuffer = false)
            ?: chooseConfig(recordable = false, requirePbuffer = false)
            ?: return
        eglConfig = config

        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        )
        // Client version 2 matches the ES2 renderable bit in chooseConfig and the GLES20 calls
        // used for drawing.
        eglContext = EGL14.eglCreateContext(eglDisplay, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)

        val pbufferAttribs = intArrayOf(
            EGL14.EGL_WIDTH, 16,
            EGL14.EGL_HEIGHT, 16,
            EGL14.EGL_NONE
        )
        // A failed pbuffer is tolerated; the make-current helpers then fall back to window
        // surfaces or unbind.
        try {
            val pb = EGL14.eglCreatePbufferSurface(eglDisplay, config, pbufferAttribs, 0)
            if (pb != null && pb != EGL14.EGL_NO_SURFACE) {
                pbufferSurface = pb
            }
        } catch (_: Exception) {
        }

        ensureShadersAndTextureInitializedOnGlThread()
        glHandler?.postDelayed(keepAliveRunnable, 60L)
    }

    /**
     * Idempotent: each part runs only while its id is still 0, so repeated calls from the attach
     * methods are cheap. Nothing happens when no surface can be made current. The frame listener
     * is bound to glHandler, so the counter increment and the redraw always run on the GL thread.
     */
    private fun ensureShadersAndTextureInitializedOnGlThread() {
        if (!makeAnySurfaceCurrent()) return

        if (programId == 0) {
            programId = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
            if (programId != 0) {
                aPositionHandle = GLES20.glGetAttribLocation(programId, "aPosition")
                aTextureCoordHandle = GLES20.glGetAttribLocation(programId, "aTextureCoord")
                uMVPMatrixHandle = GLES20.glGetUniformLocation(programId, "uMVPMatrix")
                uSTMatrixHandle = GLES20.glGetUniformLocation(programId, "uSTMatrix")
                uTextureHandle = GLES20.glGetUniformLocation(programId, "sTexture")
            }
        }

        if (oesTextureId == 0) {
            val tex = IntArray(1)
            GLES20.glGenTextures(1, tex, 0)
            oesTextureId = tex[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

            val texture = SurfaceTexture(oesTextureId).also { st ->
                st.setDefaultBufferSize(1920, 1080)
                st.setOnFrameAvailableListener({
                    pendingFrames.incrementAndGet()
                    renderOnGlThread()
                }, glHandler)
            }
            surfaceTexture = texture
            // Publishing the Surface last means a caller never sees a decoder surface whose
            // texture or listener is not yet in place.
            decoderSurface = Surface(texture)
        }
    }

    /**
     * Latches frames first and then draws each attached surface. For example, three callbacks
     * before this runs give pending = 3, so updateTexImage runs three times and stMatrix holds the
     * transform from the last call; the counter is zeroed whether or not any frames are latched.
     */
    private fun renderOnGlThread() {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || eglContext == EGL14.EGL_NO_CONTEXT) return

        val pending = pendingFrames.getAndSet(0)
        if (pending > 0 && makeAnySurfaceCurrent()) {
            for (i in 0 until pending) {
                try {
                    surfaceTexture?.updateTexImage()
                    surfaceTexture?.getTransformMatrix(stMatrix)
                    hasValidVideoFrame = true
                } catch (_: Exception) {
                }
            }
        }

        val currentCarSurface = carRawSurface
        if (carEglSurface != EGL14.EGL_NO_SURFACE && currentCarSurface != null && currentCarSurface.isValid) {
            try {
                if (EGL14.eglMakeCurrent(eglDisplay, carEglSurface, carEglSurface, eglContext)) {
                    // The live EGL size is queried on each draw, so a window resized without a new
                    // attach is still drawn correctly; the stored size is only a fallback.
                    val w = querySurfaceDim(carEglSurface, EGL14.EGL_WIDTH, carWidth)
                    val h = querySurfaceDim(carEglSurface, EGL14.EGL_HEIGHT, carHeight)
                    // Only the car output is clipped to carVisibleArea; the phone output always
                    // uses its full surface.
                    drawVideoQuad(w, h, carVisibleArea)
                    EGL14.eglSwapBuffers(eglDisplay, carEglSurface)
                }
            } catch (_: Exception) {
                // Only drop the EGL surface; the Surface itself is left alone.
                destroyCarEglSurfaceOnGlThread()
            }
        }

        val currentPhoneSurface = phoneRawSurface
        if (phoneEglSurface != EGL14.EGL_NO_SURFACE && currentPhoneSurface != null && currentPhoneSurface.isValid) {
            try {
                if (EGL14.eglMakeCurrent(eglDisplay, phoneEglSurface, phoneEglSurface, eglContext)) {
                    val w = querySurfaceDim(phoneEglSurface, EGL14.EGL_WIDTH, phoneWidth)
                    val h = querySurfaceDim(phoneEglSurface, EGL14.EGL_HEIGHT, phoneHeight)
                    drawVideoQuad(w, h)
                    EGL14.eglSwapBuffers(eglDisplay, phoneEglSurface)
                }
            } catch (_: Exception) {
                // A failure while drawing drops only the phone EGL surface; because
                // phoneRawSurface is cleared too, a later attach of the same Surface creates a
                // fresh EGL surface.
                destroyPhoneEglSurfaceOnGlThread()
            }
        }
    }

    /**
     * Always returns a positive size, so the viewport and aspect division never see zero.
     */
    private fun querySurfaceDim(surface: EGLSurface, attr: Int, fallback: Int): Int {
        val value = IntArray(1)
        return if (EGL14.eglQuerySurface(eglDisplay, surface, attr, value, 0) && value[0] > 0) {
            value[0]
        } else {
            fallback.coerceAtLeast(1)
        }
    }

    /**
     * visibleArea is in window coordinates with the origin at the top, while GL's origin is at the
     * bottom. For example, on a 1280x720 surface an area of left 100, top 0, right 1280, bottom
     * 600 gives glY = 720 - 600 = 120 and a target of (100, 120, 1180, 600). The clamping keeps at
     * least one pixel in each direction.
     */
    private fun drawVideoQuad(outWidth: Int, outHeight: Int, visibleArea: Rect? = null) {
        val targetArea = if (visibleArea == null || visibleArea.isEmpty) {
            GlRect(0, 0, outWidth, outHeight)
        } else {
            val left = visibleArea.left.coerceIn(0, outWidth - 1)
            val top = visibleArea.top.coerceIn(0, outHeight - 1)
            val right = visibleArea.right.coerceIn(left + 1, outWidth)
            val bottom = visibleArea.bottom.coerceIn(top + 1, outHeight)
            val visibleWidth = (right - left).coerceAtLeast(1)
            val visibleHeight = (bottom - top).coerceAtLeast(1)
            val glY = (outHeight - bottom).coerceAtLeast(0)
            GlRect(left, glY, visibleWidth, visibleHeight)
        }

        // Destructured by position as x, y, width and height in GL window coordinates.
        val (x, y, width, height) = targetArea
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        GLES20.glScissor(x, y, width, height)
        // Scissor and viewport share the target rectangle, so both the clear and the quad stay
        // inside the visible area.
        GLES20.glViewport(x, y, width, height)
        // This is the background that remains in the bars where a scaled quad does not cover the
        // viewport.
        GLES20.glClearColor(0.03f, 0.05f, 0.09f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        if (!hasValidVideoFrame || programId == 0 || aPositionHandle < 0 || aTextureCoordHandle < 0) {
            // Animated bar along the bottom edge until a decoded frame can be drawn.
            val barWidth = (width * 0.28f).toInt().coerceAtLeast(40)
            val range = (width - barWidth).coerceAtLeast(1)
            val cycle = range * 2
            val dxRaw = ((SystemClock.uptimeMillis() / 12L) % cycle).toInt()
            val dx = if (dxRaw > range) cycle - dxRaw else dxRaw
            GLES20.glScissor(x + dx, y, barWidth, 8.coerceAtMost(height))
            GLES20.glClearColor(0f, 0.9f, 1f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
            return
        }

        GLES20.glUseProgram(programId)

        // Scale values above 1 push the quad past the viewport, where it is cut off (FILL crops);
        // values below 1 leave background bars (FIT).
        val (scaleX, scaleY) = computeAspectScale(width, height)
        Matrix.setIdentityM(mvpMatrix, 0)
        Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1f)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
        if (uTextureHandle >= 0) GLES20.glUniform1i(uTextureHandle, 0)

        // The position is reset because glVertexAttribPointer reads from the buffer's current
        // position.
        vertexBuffer.position(0)
        // A stride of 8 bytes is two floats per vertex.
        GLES20.glVertexAttribPointer(aPositionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer)
        GLES20.glEnableVertexAttribArray(aPositionHandle)

        texCoordBuffer.position(0)
        GLES20.glVertexAttribPointer(aTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer)
        GLES20.glEnableVertexAttribArray(aTextureCoordHandle)

        GLES20.glUniformMatrix4fv(uMVPMatrixHandle, 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(uSTMatrixHandle, 1, false, stMatrix, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    private data class GlRect(val x: Int, val y: Int, val width: Int, val height: Int)

    /**
     * The ratios use the target area passed in, not the whole window. For example, 1920x1080 video
     * (1.778) on a 1280x800 area (1.6): FIT gives (1, 0.9), with bars above and below; FILL gives
     * (1.111, 1), with the sides cropped. ULTRAWIDE ignores the video and fits a 21:9 box, giving
     * (1, 0.686) here.
     */
    private fun computeAspectScale(outWidth: Int, outHeight: Int): Pair<Float, Float> {
        val surfaceAspect = outWidth.coerceAtLeast(1).toFloat() / outHeight.coerceAtLeast(1).toFloat()
        val videoAspect = videoWidth.coerceAtLeast(1).toFloat() / videoHeight.coerceAtLeast(1).toFloat()

        return when (aspectRatioMode) {
            AspectRatioMode.FIT -> if (videoAspect > surfaceAspect) {
                1f to (surfaceAspect / videoAspect)
            } else {
                (videoAspect / surfaceAspect) to 1f
            }
            AspectRatioMode.FILL -> if (videoAspect > surfaceAspect) {
                (videoAspect / surfaceAspect) to 1f
            } else {
                1f to (surfaceAspect / videoAspect)
            }
            AspectRatioMode.STRETCH -> 1f to 1f
            AspectRatioMode.ULTRAWIDE -> {
                val target = 21f / 9f
                if (target > surfaceAspect) {
                    1f to (surfaceAspect / target)
                } else {
                    (target / surfaceAspect) to 1f
                }
            }
        }
    }

    /**
     * Returns 0 when the shader cannot be created or compiled; a shader that fails to compile is
     * deleted first.
     */
    private fun loadShader(shaderType: Int, source: String): Int {
        val shader = GLES20.glCreateShader(shaderType)
        if (shader == 0) return 0
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * Returns 0 if any step fails, and a link failure deletes the program. programId then stays 0,
     * so the next ensureShadersAndTextureInitializedOnGlThread call retries, and the placeholder
     * is shown meanwhile.
     */
    private fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        if (vs == 0) return 0
        val fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        if (fs == 0) return 0
        val program = GLES20.glCreateProgram()
        if (program == 0) return 0
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        GLES20.glLinkProgram(program)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        if (linked[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    /**
     * Created once by ensureShadersAndTextureInitializedOnGlThread; its Surface is the decoder's
     * output, and it is latched only on the GL thread in renderOnGlThread.
     */
    private var surfaceTexture: SurfaceTexture? = null
}
