/*
 * Receives media from a WHEP endpoint over WebRTC. conectar builds a receive-only peer connection,
 * creates an offer, waits briefly for ICE gathering, then POSTs the local SDP to the media API and
 * applies the 201 answer as the remote description. Incoming tracks go to aoReceber, and audio
 * tracks are also kept in audios so the volume setter can reach them. fechar disposes the
 * connection and DELETEs the session, sharing sessao and fechado with conectar under the instance
 * lock. sdp and definir turn the SdpObserver callbacks into suspending calls.
 */
package com.syrinix.stream

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

// cliente WHEP: recebe audio (e video, se pedido) por WebRTC
class Whep(
    private val caminho: String,
    private val comVideo: Boolean,
    private val aoReceber: (MediaStreamTrack) -> Unit,
    private val aoCair: () -> Unit
) {
    /**
     * Set by fechar and read from the IO coroutine and WebRTC callbacks; while set, a dropped
     * connection does not call aoCair and the POST loop stops.
     */
    @Volatile var fechado = false
    private var pc: PeerConnection? = null
    private var sessao: String? = null
    /**
     * Completed once ICE gathering reports COMPLETE; later completions are ignored, so it gates
     * only the first gathering.
     */
    val juntouCandidatos = CompletableDeferred<Unit>()
    // volume aplicado a todos os audios recebidos
    var volume = 1.0
        set(v) {
            field = v
            // Scaled by 10, so the default 1.0 gives each track 10; tracks arriving later get the
            // same scaling in onTrack.
            for (t in audios) t.setVolume(v * 10)
        }
    val audios = CopyOnWriteArrayList<AudioTrack>()

    suspend fun conectar(): Boolean = withContext(Dispatchers.IO) {
        // No ICE servers are given, and MAXBUNDLE puts every media section on one transport.
        val cfg = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        }
        val obs = object : PeerConnection.Observer {
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {
                if (s == PeerConnection.IceGatheringState.COMPLETE) juntouCandidatos.complete(Unit)
            }
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState?) {
                if (!fechado && (s == PeerConnection.PeerConnectionState.FAILED ||
                        s == PeerConnection.PeerConnectionState.CLOSED)) aoCair()
            }
            override fun onTrack(t: RtpTransceiver?) {
                // Receivers without a track are skipped and never reach aoReceber.
                val trilha = t?.receiver?.track() ?: return
                if (trilha is AudioTrack) {
                    audios.add(trilha)
                    trilha.setVolume(volume * 10)
                }
                aoReceber(trilha)
            }
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(p: Boolean) {}
            override fun onIceCandidate(c: IceCandidate?) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(d: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        }
        // If the factory returns null, pc stays unset and conectar returns false.
        val novo = Rtc.fabrica.createPeerConnection(cfg, obs) ?: return@withContext false
        pc = novo
        val dir = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
        // Video is added before audio, so its section comes first in the offer.
        if (comVideo) novo.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, dir)
        novo.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, dir)
        val oferta = sdp { novo.createOffer(it, MediaConstraints()) } ?: return@withContext false
        if (!definir { novo.setLocalDescription(it, oferta) }) return@withContext false
        // espera juntar os candidatos ICE, no maximo 1,5 s
        withTimeoutOrNull(1500) { juntouCandidatos.await() }
        // Read after the wait, so the SDP sent carries the gathered candidates instead of the
        // original offer.
        val local = novo.localDescription?.description ?: return@withContext false
        // tenta o POST ate 16 vezes, a cada 500 ms, ate a API responder 201
        for (tentativa in 0 until 16) {
            if (fechado) return@withContext false
            val resp = runCatching {
                Api.cliente.newCall(Request.Builder()
                    .url("${Api.midia}/$caminho/whep")
                    .header("User-Agent", Api.agente)
                    .post(local.toRequestBody("application/sdp".toMediaType())).build()
                ).execute()
            }.getOrNull()
            // null means retry (no response or a code other than 201); true or false is final: the
            // remote description result, or false when fechar ran meanwhile.
            val definido = resp?.use { r ->
                if (r.code != 201) return@use null
                // A relative Location is resolved against the media host so fechar can send DELETE
                // to it. If fechar ran during the POST it found no session, so it runs again here to
                // delete this one, and the answer is not applied to the disposed connection.
                synchronized(this@Whep) {
                    sessao = r.header("Location")?.let { if (it.startsWith("http")) it else "${Api.midia}$it" }
                    // fechado is cleared first because fechar returns at once when it is already
                    // set.
                    if (fechado) { fechado = false; fechar(); return@use false }
                }
                // A missing body yields an empty answer string.
                val resposta = SessionDescription(SessionDescription.Type.ANSWER, r.body?.string() ?: "")
                definir { novo.setRemoteDescription(it, resposta) }
            }
            if (definido != null) return@withContext definido
            delay(500)
        }
        false
    }

    @Synchronized fun fechar() {
        // Repeat calls do nothing, so the DELETE is sent at most once per close.
        if (fechado) return
        fechado = true
        val s = sessao
        // The DELETE runs on its own thread so fechar never blocks on the network; its failures
        // are ignored.
        if (s != null) Thread {
            runCatching { Api.cliente.newCall(Request.Builder().url(s).delete().build()).execute().close() }
        }.start()
        runCatching { pc?.dispose() }
        pc = null
    }

    /**
     * Suspends until the observer fires and returns the created description, or null on failure.
     */
    private suspend fun sdp(f: (SdpObserver) -> Unit): SessionDescription? {
        val d = CompletableDeferred<SessionDescription?>()
        f(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) { d.complete(sdp) }
            override fun onCreateFailure(e: String?) { d.complete(null) }
            override fun onSetSuccess() {}
            override fun onSetFailure(e: String?) {}
        })
        return d.await()
    }

    /**
     * Same pattern for set calls: true on success, false on failure.
     */
    private suspend fun definir(f: (SdpObserver) -> Unit): Boolean {
        val d = CompletableDeferred<Boolean>()
        f(object : SdpObserver {
            override fun onSetSuccess() { d.complete(true) }
            override fun onSetFailure(e: String?) { d.complete(false) }
            override fun onCreateSuccess(s: SessionDescription?) {}
            override fun onCreateFailure(e: String?) {}
        })
        return d.await()
    }

    // faixa de video recebida; null ate ela chegar
    val trilhaVideo: VideoTrack?
        get() = pc?.transceivers?.firstNotNullOfOrNull {
            // Returns the first receiver track that is video, or null when there is no connection
            // or no video.
            it.receiver.track() as? VideoTrack
        }

    // total de pacotes que chegaram de todas as faixas de entrada; -1 sem conexao ou se a coleta demorar
    suspend fun pacotes(): Long {
        val novo = pc ?: return -1
        val d = CompletableDeferred<Long>()
        // The stats callback completes the deferred from the WebRTC thread.
        novo.getStats { rel ->
            var total = 0L
            for (s in rel.statsMap.values) {
                // Only inbound-rtp entries count; missing or non-numeric packetsReceived values
                // are skipped.
                if (s.type == "inbound-rtp") (s.members["packetsReceived"] as? Number)?.let { total += it.toLong() }
            }
            d.complete(total)
        }
        // A collection slower than 2 s returns -1, the same as having no connection.
        return withTimeoutOrNull(2000) { d.await() } ?: -1
    }
}
