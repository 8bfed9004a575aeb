// Stand-in for org.webrtc (stream-webrtc-android 1.3.8), used only on the JVM test host. See Simulacao.kt.
package org.webrtc

import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import kotlin.random.Random

class PeerConnection internal constructor(
    internal val configuracao: RTCConfiguration,
    observer: Observer,
) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    /**
     * The methods with a body here are Java default methods in the real library. Kotlin 2.1 without
     * -Xjvm-default compiles them as abstract, so the stand-in calls them through [avisar], which treats an
     * AbstractMethodError (an observer compiled against the real jar that didn't override them) as the empty
     * default.
     */
    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onStandardizedIceConnectionChange(newState: IceConnectionState?) {}
        fun onConnectionChange(newState: PeerConnectionState?) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
        fun onRemoveTrack(receiver: RtpReceiver?) {}
        fun onTrack(transceiver: RtpTransceiver?) {}
    }

    class IceServer private constructor(
        @JvmField val urls: List<String>,
        @JvmField val username: String,
        @JvmField val password: String,
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var usuario = ""
            private var senha = ""
            fun setUsername(username: String): Builder { usuario = username; return this }
            fun setPassword(password: String): Builder { senha = password; return this }
            fun createIceServer(): IceServer = IceServer(urls, usuario, senha)
        }

        override fun toString() = "$urls [$username:$password]"

        companion object {
            @JvmStatic fun builder(uri: String): Builder = Builder(listOf(uri))
            @JvmStatic fun builder(urls: List<String>): Builder = Builder(urls.toList())
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var bundlePolicy: BundlePolicy = BundlePolicy.BALANCED
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    // ---- state -------------------------------------------------------------------------------------------

    @Volatile private var observador: Observer? = observer
    private val lista = CopyOnWriteArrayList<RtpTransceiver>()
    @Volatile private var local: SessionDescription? = null
    @Volatile private var remota: SessionDescription? = null
    @Volatile private var sinalizacao = SignalingState.STABLE
    @Volatile private var estadoIce = IceConnectionState.NEW
    @Volatile private var estadoConexao = PeerConnectionState.NEW
    @Volatile private var estadoColeta = IceGatheringState.NEW
    @Volatile private var fechada = false
    @Volatile private var relogio: ScheduledFuture<*>? = null
    @Volatile private var candidato: String? = null

    private val porta = 50000 + Random.nextInt(10000)
    private val sessao = Random.nextLong(1L shl 40, Long.MAX_VALUE)
    private val ufrag = aleatorio(4)
    private val senhaIce = aleatorio(24)
    private val cname = aleatorio(16)
    private val impressao = MessageDigest.getInstance("SHA-256").digest(Random.nextBytes(32))
        .joinToString(":") { "%02X".format(it) }

    init { Simulacao.abertas += this }

    val localDescription: SessionDescription? get() = local
    val remoteDescription: SessionDescription? get() = remota
    val transceivers: List<RtpTransceiver> get() = lista.toList()
    val senders: List<RtpSender> get() = lista.map { it.sender }
    val receivers: List<RtpReceiver> get() = lista.map { it.receiver }

    fun signalingState(): SignalingState = sinalizacao
    fun iceConnectionState(): IceConnectionState = estadoIce
    fun connectionState(): PeerConnectionState = estadoConexao
    fun iceGatheringState(): IceGatheringState = estadoColeta

    // ---- tracks and transceivers -------------------------------------------------------------------------

    private fun novo(tipo: MediaStreamTrack.MediaType, direcao: RtpTransceiver.RtpTransceiverDirection, fluxos: List<String>) =
        synchronized(lista) {
            check(!fechada) { "PeerConnection is closed." }
            // The mid comes from the list position ("0", "1", ...) as soon as the transceiver is
            // made, while in the real library a new transceiver's mid stays null until a
            // description is applied.
            RtpTransceiver(tipo, lista.size.toString(), direcao, fluxos).also { lista += it }
        }

    fun addTrack(track: MediaStreamTrack): RtpSender = addTrack(track, emptyList())

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        val tipo = if (track.kind() == MediaStreamTrack.AUDIO_TRACK_KIND) MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
        else MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        // Every addTrack makes a new transceiver here, whereas the real library under Unified Plan
        // may reuse an existing unused transceiver of the same kind.
        val t = novo(tipo, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, streamIds.toList())
        t.sender.setTrack(track, false)
        return t.sender
    }

    fun addTransceiver(mediaType: MediaStreamTrack.MediaType): RtpTransceiver = addTransceiver(mediaType, null)

    fun addTransceiver(mediaType: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit?): RtpTransceiver {
        val i = init ?: RtpTransceiver.RtpTransceiverInit()
        return novo(mediaType, i.direcao, i.streamIds.toList())
    }

    // ---- offer / answer ----------------------------------------------------------------------------------

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints?) = Motor.executar {
        if (fechada) observer.onCreateFailure("CreateOffer called when PeerConnection is closed.")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, oferta()))
    }

    private fun oferta(): String {
        val ts = lista.toList()
        val sb = StringBuilder()
        fun l(s: String) { sb.append(s).append("\r\n") }
        l("v=0"); l("o=- $sessao 2 IN IP4 127.0.0.1"); l("s=-"); l("t=0 0")
        if (ts.isNotEmpty()) l("a=group:BUNDLE " + ts.joinToString(" ") { it.mid })
        l("a=extmap-allow-mixed")
        l("a=msid-semantic: WMS " + ts.flatMap { it.sender.getStreams() }.distinct().joinToString(" "))
        for (t in ts) {
            // Each offered section carries one codec only (Opus for audio, VP8 for video), where
            // the real library offers its full codec list.
            l(if (t.audio) "m=audio 9 UDP/TLS/RTP/SAVPF 111" else "m=video 9 UDP/TLS/RTP/SAVPF 96")
            l("c=IN IP4 0.0.0.0"); l("a=rtcp:9 IN IP4 0.0.0.0")
            l("a=ice-ufrag:$ufrag"); l("a=ice-pwd:$senhaIce"); l("a=ice-options:trickle")
            l("a=fingerprint:sha-256 $impressao"); l("a=setup:actpass"); l("a=mid:${t.mid}")
            l("a=" + when (t.direction) {
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> "sendrecv"
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> "sendonly"
                RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> "recvonly"
                else -> "inactive"
            })
            val trilha = t.sender.track()?.takeIf { t.envia }
            if (trilha != null) for (f in t.sender.getStreams().ifEmpty { listOf("-") }) l("a=msid:$f ${trilha.idInterno}")
            l("a=rtcp-mux")
            if (t.audio) {
                l("a=rtpmap:111 opus/48000/2"); l("a=rtcp-fb:111 transport-cc"); l("a=fmtp:111 minptime=10;useinbandfec=1")
            } else {
                l("a=rtcp-rsize"); l("a=rtpmap:96 VP8/90000")
                for (fb in listOf("goog-remb", "transport-cc", "ccm fir", "nack", "nack pli")) l("a=rtcp-fb:96 $fb")
            }
            if (trilha != null) l("a=ssrc:${1000 + t.mid.toInt()} cname:$cname")
        }
        return candidato?.let { Sdp.comCandidato(sb.toString(), it) } ?: sb.toString()
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = Motor.executar {
        when {
            fechada -> observer.onSetFailure("SetLocalDescription called when PeerConnection is closed.")
            // Local answers are refused here; the real library also accepts answers and
            // provisional answers as the local description.
            sdp.type != SessionDescription.Type.OFFER ->
                observer.onSetFailure("Stand-in: only local offers are supported (got ${sdp.type}).")
            Sdp.secoes(sdp.description) == null ->
                observer.onSetFailure("Failed to set local offer sdp: failed to parse SessionDescription.")
            else -> {
                local = candidato?.let { SessionDescription(sdp.type, Sdp.comCandidato(sdp.description, it)) } ?: sdp
                mudarSinalizacao(SignalingState.HAVE_LOCAL_OFFER)
                observer.onSetSuccess()
                coletar()
            }
        }
    }

    /** ICE gathering, once: one host candidate on the loopback, added to every m= section. */
    private fun coletar() {
        if (estadoColeta != IceGatheringState.NEW) return
        estadoColeta = IceGatheringState.GATHERING
        avisar { onIceGatheringChange(IceGatheringState.GATHERING) }
        Motor.depois(Simulacao.atrasoCandidatosMs) {
            if (fechada) return@depois
            // One fixed loopback host candidate with a random port stands in for gathering; the
            // real library gathers candidates from the network interfaces and the configured ICE
            // servers.
            val linha = "candidate:1 1 udp 2122260223 127.0.0.1 $porta typ host generation 0 ufrag $ufrag network-id 1"
            candidato = linha
            val atual = local ?: return@depois
            local = SessionDescription(atual.type, Sdp.comCandidato(atual.description, linha))
            Sdp.secoes(atual.description).orEmpty().forEachIndexed { i, s ->
                avisar { onIceCandidate(IceCandidate(s.mid ?: i.toString(), i, linha)) }
            }
            estadoColeta = IceGatheringState.COMPLETE
            avisar { onIceGatheringChange(IceGatheringState.COMPLETE) }
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = Motor.executar {
        val secoes = Sdp.secoes(sdp.description)
        val ts = lista.toList()
        val pares = secoes.orEmpty().mapIndexed { i, s -> s to (if (s.mid != null) ts.find { it.mid == s.mid } else ts.getOrNull(i)) }
        val erro = when {
            fechada -> "SetRemoteDescription called when PeerConnection is closed."
            secoes == null -> "Failed to parse SessionDescription: not SDP."
            secoes.isEmpty() -> "Failed to set remote answer sdp: no m= sections."
            // Remote offers are refused here, unlike the real library, which accepts them and
            // moves to HAVE_REMOTE_OFFER.
            sdp.type != SessionDescription.Type.ANSWER && sdp.type != SessionDescription.Type.PRANSWER ->
                "Stand-in: only remote answers are supported (got ${sdp.type})."
            sinalizacao != SignalingState.HAVE_LOCAL_OFFER ->
                "Failed to set remote answer sdp: Called in wrong state: $sinalizacao"
            pares.any { (s, t) -> t == null || (s.tipo == "audio") != t.audio } ->
                "Failed to set remote answer sdp: the m= sections don't match the offer."
            else -> null
        }
        if (erro != null) { observer.onSetFailure(erro); return@executar }
        remota = sdp
        mudarSinalizacao(SignalingState.STABLE)
        val novas = mutableListOf<Pair<RtpTransceiver, MediaStream>>()
        for ((s, t) in pares) {
            t!!
            val recebe = t.recebe && s.envia
            val envia = t.envia && (s.direcao == "sendrecv" || s.direcao == "recvonly")
            t.negociada = when {
                recebe && envia -> RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                recebe -> RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                envia -> RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                else -> RtpTransceiver.RtpTransceiverDirection.INACTIVE
            }
            // Receiver tracks appear here only when the answer says the other side sends; in the
            // real library each transceiver's receiver has its track from creation.
            if (recebe && t.receiver.track() == null) {
                val id = s.trilha ?: "remota-${s.tipo}-${t.mid}"
                val fluxo = MediaStream(s.fluxo ?: "-")
                if (t.audio) AudioTrack(id, null).also { fluxo.addTrack(it); t.receiver.trilha = it }
                else VideoTrack(id).also { fluxo.addTrack(it); t.receiver.trilha = it }
                novas += t to fluxo
            }
        }
        for ((t, fluxo) in novas) {
            avisar { onAddTrack(t.receiver, arrayOf(fluxo)) }
            avisar { onTrack(t) }
        }
        observer.onSetSuccess()
        conectar()
    }

    // ---- connection ----------------------------------------------------------------------------------------

    private fun conectar() {
        if (estadoConexao != PeerConnectionState.NEW) return
        // No connectivity checks run: CHECKING/CONNECTING after 50 ms and CONNECTED after another
        // 50 ms are reported whatever the remote side does, while the real library reaches them
        // only through ICE and DTLS.
        Motor.depois(50) {
            if (fechada || estadoConexao != PeerConnectionState.NEW) return@depois
            mudarIce(IceConnectionState.CHECKING); mudarConexao(PeerConnectionState.CONNECTING)
            Motor.depois(50) {
                if (fechada || estadoConexao != PeerConnectionState.CONNECTING) return@depois
                mudarIce(IceConnectionState.CONNECTED); mudarConexao(PeerConnectionState.CONNECTED)
                relogio = Motor.periodico(100) { tique() }
            }
        }
    }

    /** Every 100 ms while CONNECTED: packet counters grow and received video tracks get a frame. */
    private fun tique() {
        if (fechada || estadoConexao != PeerConnectionState.CONNECTED || Simulacao.fluxoParado) return
        // Counters grow by a fixed 5 packets per tick, about 50 per second, not by packets
        // actually sent or received.
        val n = 5L
        for (t in lista) {
            t.receiver.track()?.let { r ->
                t.receiver.pacotes += n
                if (r is VideoTrack) r.entregarQuadro()
            }
            if (t.sender.track() != null && t.envia) t.sender.pacotes += n
        }
    }

    private fun mudarSinalizacao(s: SignalingState) { sinalizacao = s; avisar { onSignalingChange(s) } }
    private fun mudarIce(s: IceConnectionState) {
        estadoIce = s
        avisar { onIceConnectionChange(s) }
        avisar { onStandardizedIceConnectionChange(s) }
    }
    private fun mudarConexao(s: PeerConnectionState) { estadoConexao = s; avisar { onConnectionChange(s) } }

    private fun avisar(f: Observer.() -> Unit) {
        val o = observador ?: return
        try { o.f() } catch (_: AbstractMethodError) {
            // a default method of the real interface that this observer doesn't override
        } catch (e: Exception) {
            System.err.println("webrtc stand-in: the observer threw"); e.printStackTrace()
        }
    }

    // ---- stats -------------------------------------------------------------------------------------------

    fun getStats(callback: RTCStatsCollectorCallback) = Motor.executar { callback.onStatsDelivered(relatorio()) }

    /**
     * The report holds only inbound-rtp, media-source and outbound-rtp entries, with bytes set to
     * 160 per packet; the real report also has transport, candidate-pair, codec and other entries.
     */
    private fun relatorio(): RTCStatsReport {
        val agoraUs = System.currentTimeMillis() * 1000
        val mapa = LinkedHashMap<String, RTCStats>()
        fun add(tipo: String, id: String, membros: Map<String, Any>) { mapa[id] = RTCStats(agoraUs, tipo, id, membros) }
        for (t in lista) {
            val kind = if (t.audio) "audio" else "video"
            t.receiver.track()?.let { r ->
                val p = t.receiver.pacotes
                add("inbound-rtp", "IT${t.mid}", mapOf("kind" to kind, "mid" to t.mid, "trackIdentifier" to r.idInterno,
                    "packetsReceived" to p, "bytesReceived" to BigInteger.valueOf(p * 160)))
            }
            t.sender.track()?.let { s ->
                val membros = mutableMapOf<String, Any>("kind" to kind, "trackIdentifier" to s.idInterno)
                if (s is AudioTrack) membros["audioLevel"] = s.nivel()
                add("media-source", "S${t.mid}", membros)
                if (t.envia) add("outbound-rtp", "OT${t.mid}", mapOf("kind" to kind, "mid" to t.mid,
                    "packetsSent" to t.sender.pacotes, "bytesSent" to BigInteger.valueOf(t.sender.pacotes * 160)))
            }
        }
        return RTCStatsReport(agoraUs, mapa)
    }

    // ---- end -----------------------------------------------------------------------------------------------

    /** Closes (callbacks CLOSED fire before it returns, as with the real blocking close); counters freeze. */
    fun close() = Motor.executarEsperando {
        if (fechada) return@executarEsperando
        fechada = true
        relogio?.cancel(false)
        Simulacao.abertas -= this
        mudarSinalizacao(SignalingState.CLOSED)
        mudarIce(IceConnectionState.CLOSED)
        mudarConexao(PeerConnectionState.CLOSED)
    }

    /** close(), then the received tracks are disposed and the observer dropped (no more callbacks). */
    fun dispose() {
        close()
        observador = null
        lista.forEach { it.dispose() }
    }

    private companion object {
        fun aleatorio(n: Int): String {
            val letras = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            return (1..n).map { letras.random() }.joinToString("")
        }
    }
}
