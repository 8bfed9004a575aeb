// Stand-in for org.webrtc (stream-webrtc-android 1.3.8), used only on the JVM test host. See Simulacao.kt.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor(b: Builder) {

    class InitializationOptions private constructor(val applicationContext: Context, val fieldTrials: String, val enableInternalTracer: Boolean) {
        class Builder internal constructor(private val contexto: Context) {
            private var trials = ""
            private var tracer = false
            fun setFieldTrials(fieldTrials: String): Builder { trials = fieldTrials; return this }
            fun setEnableInternalTracer(enableInternalTracer: Boolean): Builder { tracer = enableInternalTracer; return this }
            fun createInitializationOptions(): InitializationOptions = InitializationOptions(contexto, trials, tracer)
        }

        companion object {
            @JvmStatic fun builder(applicationContext: Context): Builder = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        internal var modulo: AudioDeviceModule? = null
        internal var codificadores: VideoEncoderFactory? = null
        internal var decodificadores: VideoDecoderFactory? = null
        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule): Builder { modulo = audioDeviceModule; return this }
        fun setVideoEncoderFactory(videoEncoderFactory: VideoEncoderFactory): Builder { codificadores = videoEncoderFactory; return this }
        fun setVideoDecoderFactory(videoDecoderFactory: VideoDecoderFactory): Builder { decodificadores = videoDecoderFactory; return this }
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            checkNotNull(opcoes) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory(this)
        }
    }

    /** Stand-in only: what the builder was given. */
    val audioDeviceModule: AudioDeviceModule? = b.modulo
    val videoEncoderFactory: VideoEncoderFactory? = b.codificadores
    val videoDecoderFactory: VideoDecoderFactory? = b.decodificadores

    @Volatile private var descartada = false

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        check(!descartada) { "PeerConnectionFactory has been disposed." }
        // Never returns null here; the real factory returns null when the native connection can't
        // be created.
        return PeerConnection(rtcConfig, observer)
    }

    fun createAudioSource(constraints: MediaConstraints?): AudioSource = AudioSource(constraints)

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack(id, source)

    /**
     * Only marks the factory so later createPeerConnection calls fail; the real dispose frees
     * native resources.
     */
    fun dispose() { descartada = true }

    companion object {
        @Volatile private var opcoes: InitializationOptions? = null

        /**
         * Only stores the options; the real initialize also loads and sets up the native library.
         */
        @JvmStatic fun initialize(options: InitializationOptions) { opcoes = options }

        @JvmStatic fun builder(): Builder = Builder()
    }
}
