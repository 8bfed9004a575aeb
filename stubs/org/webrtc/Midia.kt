// Stand-in for org.webrtc (stream-webrtc-android 1.3.8), used only on the JVM test host. See Simulacao.kt.
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

open class MediaStreamTrack internal constructor(private val idTrilha: String, private val tipo: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
    enum class State { LIVE, ENDED }

    @Volatile private var ligada = true
    @Volatile private var descartada = false

    /** Like the real one: using a disposed track throws. */
    internal fun verificar() = check(!descartada) { "MediaStreamTrack has been disposed." }

    /** Enabled and not disposed; never throws (for the stand-in's own use). */
    internal val ativa get() = ligada && !descartada
    internal val idInterno get() = idTrilha

    fun id(): String { verificar(); return idTrilha }
    fun kind(): String { verificar(); return tipo }
    fun enabled(): Boolean { verificar(); return ligada }
    fun setEnabled(enable: Boolean): Boolean { verificar(); ligada = enable; return true }
    fun state(): State { verificar(); return State.LIVE }
    open fun dispose() { verificar(); descartada = true }
    fun isDisposed(): Boolean = descartada

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}

class AudioTrack internal constructor(id: String, internal val fonte: AudioSource?) : MediaStreamTrack(id, AUDIO_TRACK_KIND) {
    @Volatile private var volumeAtual = 1.0

    /** Stand-in only: the last value given to setVolume (1.0 before any). */
    val volume: Double get() = volumeAtual

    fun setVolume(volume: Double) { verificar(); volumeAtual = volume }

    /** Microphone level for "media-source" stats: 0 when disabled. */
    internal fun nivel(): Double {
        if (!ativa) return 0.0
        Simulacao.nivelMicrofone?.let { return it.coerceIn(0.0, 1.0) }
        val t = System.nanoTime() / 1e9
        return (0.5 + 0.45 * sin(2 * PI * 0.7 * t)).coerceIn(0.0, 1.0)
    }
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        verificar()
        if (sinks.addIfAbsent(sink) && sink is SurfaceViewRenderer) sink.recebeuFonte(this)
    }

    fun removeSink(sink: VideoSink) { verificar(); sinks.remove(sink) }

    override fun dispose() { verificar(); sinks.clear(); super.dispose() }

    /** One simulated frame to every sink (a received track, while packets flow). */
    internal fun entregarQuadro() {
        if (!ativa) return
        val q = VideoFrame(1280, 720, System.nanoTime())
        sinks.forEach { it.onFrame(q) }
    }
}

open class MediaSource internal constructor() {
    @Volatile private var descartada = false
    internal val isDescartada get() = descartada
    open fun dispose() { descartada = true }
}

class AudioSource internal constructor(internal val restricoes: MediaConstraints?) : MediaSource()

class MediaStream internal constructor(val id: String) {
    @JvmField val audioTracks: MutableList<AudioTrack> = CopyOnWriteArrayList()
    @JvmField val videoTracks: MutableList<VideoTrack> = CopyOnWriteArrayList()

    fun addTrack(track: AudioTrack): Boolean = audioTracks.add(track)
    fun addTrack(track: VideoTrack): Boolean = videoTracks.add(track)
    override fun toString() = "[$id:A=${audioTracks.size}:V=${videoTracks.size}]"
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String) {
        override fun toString() = "$key: $value"
    }

    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
    @JvmField val optional: MutableList<KeyValuePair> = ArrayList()

    override fun toString() = "mandatory: $mandatory, optional: $optional"
}

/** Only a type here: the observer's onDataChannel names it; the stand-in never makes one. */
class DataChannel internal constructor()
