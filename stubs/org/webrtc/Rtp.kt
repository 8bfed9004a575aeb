// Stand-in for org.webrtc (stream-webrtc-android 1.3.8), used only on the JVM test host. See Simulacao.kt.
package org.webrtc

class RtpSender internal constructor(private val idEnvio: String, streamIds: List<String>) {
    @Volatile private var trilha: MediaStreamTrack? = null
    @Volatile private var fluxos: List<String> = streamIds
    @Volatile internal var pacotes = 0L

    fun track(): MediaStreamTrack? = trilha
    /**
     * takeOwnership is ignored and the result is always true; the real sender can return false
     * and, when given ownership, disposes the track in its own dispose.
     */
    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean { trilha = track; return true }
    fun getStreams(): List<String> = fluxos
    fun setStreams(streamIds: List<String>) { fluxos = streamIds.toList() }
    fun id(): String = idEnvio
    /**
     * Empty here, so a track owned by the sender is never disposed with it.
     */
    fun dispose() {}
}

class RtpReceiver internal constructor(private val idRecepcao: String) {
    @Volatile internal var trilha: MediaStreamTrack? = null
    @Volatile internal var pacotes = 0L

    /** The remote track, once an answer says the other side sends on this transceiver (null before). */
    fun track(): MediaStreamTrack? = trilha
    fun id(): String = idRecepcao

    fun dispose() { trilha?.let { if (!it.isDisposed()) it.dispose() } }
}

class RtpTransceiver internal constructor(
    val mediaType: MediaStreamTrack.MediaType,
    val mid: String,
    direcao: RtpTransceiverDirection,
    streamIds: List<String>,
) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    class RtpTransceiverInit @JvmOverloads constructor(
        internal val direcao: RtpTransceiverDirection = RtpTransceiverDirection.SEND_RECV,
        internal val streamIds: List<String> = emptyList(),
    )

    @Volatile private var direcaoAtual = direcao
    @Volatile internal var negociada: RtpTransceiverDirection? = null

    val sender = RtpSender("sender-$mid", streamIds)
    val receiver = RtpReceiver("receiver-$mid")
    val direction: RtpTransceiverDirection get() = direcaoAtual
    val currentDirection: RtpTransceiverDirection? get() = negociada
    val isStopped: Boolean get() = direcaoAtual == RtpTransceiverDirection.STOPPED

    fun setDirection(direction: RtpTransceiverDirection): Boolean { direcaoAtual = direction; return true }
    fun stop() { direcaoAtual = RtpTransceiverDirection.STOPPED }

    internal val audio get() = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
    internal val envia get() = direcaoAtual == RtpTransceiverDirection.SEND_RECV || direcaoAtual == RtpTransceiverDirection.SEND_ONLY
    internal val recebe get() = direcaoAtual == RtpTransceiverDirection.SEND_RECV || direcaoAtual == RtpTransceiverDirection.RECV_ONLY

    fun dispose() { sender.dispose(); receiver.dispose() }
}
