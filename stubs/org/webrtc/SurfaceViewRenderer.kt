// Stand-in for org.webrtc (stream-webrtc-android 1.3.8), used only on the JVM test host. See Simulacao.kt.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** A real SurfaceView that draws nothing; it keeps what it was given so a test can look. */
open class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink, RendererCommon.RendererEvents {

    private val recebidas = CopyOnWriteArrayList<VideoTrack>()
    private val contador = AtomicInteger()
    @Volatile private var eventos: RendererCommon.RendererEvents? = null

    /** Stand-in only: every video track that was given this renderer with addSink, in order. */
    val fontes: List<VideoTrack> get() = recebidas

    /** Stand-in only: frames received while initialised. */
    val quadros: Int get() = contador.get()

    /** Stand-in only: what init/release/setScalingType/setEnableHardwareScaler/setMirror set. */
    @Volatile var iniciado = false; private set
    @Volatile var liberado = false; private set
    @Volatile var contextoEgl: EglBase.Context? = null; private set
    @Volatile var escala: RendererCommon.ScalingType? = null; private set
    @Volatile var escalaPorHardware = false; private set
    @Volatile var espelhado = false; private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        contextoEgl = sharedContext; eventos = rendererEvents; iniciado = true; liberado = false
    }

    fun release() { iniciado = false; liberado = true; eventos = null }

    fun setScalingType(scalingType: RendererCommon.ScalingType) { escala = scalingType }
    fun setEnableHardwareScaler(enabled: Boolean) { escalaPorHardware = enabled }
    fun setMirror(mirror: Boolean) { espelhado = mirror }

    /** Like the real one: frames before init or after release are dropped. */
    override fun onFrame(frame: VideoFrame) {
        if (!iniciado) return
        if (contador.incrementAndGet() == 1) {
            onFrameResolutionChanged(frame.rotatedWidth, frame.rotatedHeight, frame.rotation)
            onFirstFrameRendered()
        }
    }

    override fun onFirstFrameRendered() { eventos?.onFirstFrameRendered() }
    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        eventos?.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
    }

    internal fun recebeuFonte(t: VideoTrack) { recebidas += t }
}
