// Stand-in for org.webrtc (stream-webrtc-android 1.3.8), used only on the JVM test host. See Simulacao.kt.
package org.webrtc


interface EglBase {
    interface Context {
        val nativeEglContext: Long
    }

    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = EglSimulado()
        @JvmStatic fun create(sharedContext: Context?): EglBase = EglSimulado()
    }
}

/** An EGL "context" with nothing behind it: only an id. */
private class EglSimulado : EglBase {
    private val id = System.nanoTime()
    override val eglBaseContext: EglBase.Context = object : EglBase.Context {
        override val nativeEglContext: Long get() = id
    }
    override fun release() {}
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

/** A frame without pixels: size and time only. */
class VideoFrame internal constructor(val rotatedWidth: Int, val rotatedHeight: Int, val timestampNs: Long) {
    val rotation: Int get() = 0
    fun retain() {}
    fun release() {}
}

/** Only what the app needs: a type to hand to PeerConnectionFactory.Builder. */
interface VideoDecoderFactory
interface VideoEncoderFactory

class DefaultVideoDecoderFactory(val eglContext: EglBase.Context?) : VideoDecoderFactory

class DefaultVideoEncoderFactory(
    val eglContext: EglBase.Context?,
    val enableIntelVp8Encoder: Boolean,
    val enableH264HighProfile: Boolean,
) : VideoEncoderFactory

class RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }

    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
