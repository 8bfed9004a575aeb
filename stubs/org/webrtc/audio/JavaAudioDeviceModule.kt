// Stand-in for org.webrtc.audio (stream-webrtc-android 1.3.8), used only on the JVM test host. See ../Simulacao.kt.
package org.webrtc.audio

import android.content.Context
import android.media.AudioAttributes

interface AudioDeviceModule {
    val nativeAudioDeviceModulePointer: Long
    fun release()
    fun setSpeakerMute(mute: Boolean)
    fun setMicrophoneMute(mute: Boolean)
}

/** Records the builder's options (readable by tests); there is no audio device behind it. */
class JavaAudioDeviceModule private constructor(b: Builder) : AudioDeviceModule {
    val contexto: Context = b.contexto
    val cancelaEcoPorHardware = b.eco
    val suprimeRuidoPorHardware = b.ruido
    val atributos: AudioAttributes? = b.atributos
    val entradaEstereo = b.entradaEstereo
    val saidaEstereo = b.saidaEstereo

    @Volatile var altoFalanteMudo = false; private set
    @Volatile var microfoneMudo = false; private set
    @Volatile var liberado = false; private set

    /**
     * Always 1 in this stub; WebRTC returns the pointer of a native module it creates.
     */
    override val nativeAudioDeviceModulePointer: Long get() = 1L
    override fun release() { liberado = true }
    override fun setSpeakerMute(mute: Boolean) { altoFalanteMudo = mute }
    override fun setMicrophoneMute(mute: Boolean) { microfoneMudo = mute }

    class Builder internal constructor(internal val contexto: Context) {
        /**
         * Hardware echo cancelling and noise suppression default to true here; WebRTC defaults
         * each to whether the device supports it.
         */
        internal var eco = true
        internal var ruido = true
        internal var atributos: AudioAttributes? = null
        internal var entradaEstereo = false
        internal var saidaEstereo = false

        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean): Builder { eco = useHardwareAcousticEchoCanceler; return this }
        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean): Builder { ruido = useHardwareNoiseSuppressor; return this }
        fun setAudioAttributes(audioAttributes: AudioAttributes?): Builder { atributos = audioAttributes; return this }
        fun setUseStereoInput(useStereoInput: Boolean): Builder { entradaEstereo = useStereoInput; return this }
        fun setUseStereoOutput(useStereoOutput: Boolean): Builder { saidaEstereo = useStereoOutput; return this }
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule(this)
    }

    companion object {
        @JvmStatic fun builder(context: Context): Builder = Builder(context)
    }
}
