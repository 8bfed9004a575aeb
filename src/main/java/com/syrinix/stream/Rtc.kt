/*
 * Builds, once per process, the WebRTC connection factory and the EGL context it shares with the
 * video codecs. Call iniciar before reading either field, because reading a lateinit field too
 * early throws. Audio is played as stereo music media without hardware echo cancelling or noise
 * suppression.
 */
package com.syrinix.stream

import android.content.Context
import android.media.AudioAttributes
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Fábrica única de conexões WebRTC e o contexto EGL compartilhado.
 */
object Rtc {

    lateinit var fabrica: PeerConnectionFactory

    lateinit var egl: EglBase

    /** Idempotente: basta a primeira chamada. */
    fun iniciar(ctx: Context) {
        // Only fabrica is checked, and it is assigned last, so a run that fails earlier is
        // attempted again from the start.
        if (::fabrica.isInitialized) return

        // The application context is used so that this long-lived object never keeps an Activity
        // alive.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext).createInitializationOptions(),
        )

        // The video decoder and encoder below share this context.
        egl = EglBase.create()

        val moduloDeAudio = JavaAudioDeviceModule.builder(ctx.applicationContext)
            // Sem cancelamento de eco nem supressão de ruído por hardware.
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            // Saída tratada como mídia, não como chamada.
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setUseStereoOutput(true)
            .createAudioDeviceModule()

        // The two true flags enable the Intel VP8 encoder and H.264 High Profile.
        fabrica = PeerConnectionFactory.builder()
            .setAudioDeviceModule(moduloDeAudio)
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .createPeerConnectionFactory()
    }
}
