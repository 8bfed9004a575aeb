/*
 * Runs one voice call to a station's studio at a time and publishes its progress in a single state
 * flow for the call screen. ligar resets the state, switches the phone to communication audio,
 * picks an output, starts the foreground service and launches conectar. conectar builds a peer
 * connection with the microphone track and waits for ICE gathering so the offer carries its
 * candidates. It then opens the WebSocket with that offer and polls the microphone level until the
 * call ends. Socket and WebRTC callbacks are moved onto the main-thread scope and handled by
 * receber. encerrar is the one teardown path, and fechar then clears the screen.
 */
package com.syrinix.stream

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * A ligação para o estúdio. A sinalização vai por um WebSocket do servidor (o cookie da sessão diz
 * quem liga) e o áudio vai e volta por WebRTC, com a trilha do microfone.
 *
 * Estados: CONECTANDO → FILA (posicao, ocupada) / NA_RADIO / GRAVANDO (maxMs, rádio fora do ar)
 * → FIM (msg). Enquanto a ligação está de pé, o rádio fica parado e o [LigacaoServico] a mantém
 * viva em primeiro plano.
 */
object Ligacao {

    /**
     * Every change to the call goes through this flow. A default EstadoLigacao (not open) is the
     * closed screen, and FIM is the ended call still on screen.
     */
    private val _estado = MutableStateFlow(EstadoLigacao())
    val estado: StateFlow<EstadoLigacao> = _estado.asStateFlow()

    /** Em ligação, do chamar até o fim. */
    val ativa get() = _estado.value.aberta && _estado.value.estado != "FIM"

    /**
     * Set by iniciar with the application context, so keeping it in this object does not hold on
     * to an Activity.
     */
    private lateinit var app: Context
    private var audio: AudioManager? = null
    /**
     * Callbacks from WebRTC and OkHttp threads launch into this Main scope, so the state and the
     * ws/pc fields are touched from one thread. SupervisorJob keeps one failed child from
     * cancelling the scope for later calls.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Identity of the live socket. Listener callbacks and the desligar timeout compare against it,
     * and encerrar nulls it, so events from an older socket are dropped.
     */
    private var ws: WebSocket? = null
    private var pc: PeerConnection? = null
    private var fonte: AudioSource? = null
    private var microfone: AudioTrack? = null
    /**
     * Job running conectar, including its level polling loop. encerrar cancels it.
     */
    private var tarefa: Job? = null

    /**
     * Must run before any call; without it, audio stays null and the output handling does nothing.
     */
    fun iniciar(ctx: Context) {
        app = ctx.applicationContext
        audio = app.getSystemService(AudioManager::class.java)
    }

    fun ligar(e: Estacao) {
        // A second tap during an open call is ignored. After FIM ativa is false, so a new call can
        // start without fechar.
        if (ativa) return
        // The radio is paused so it does not play over the call.
        if (Radio.estado.value.querTocar) Radio.pausar()
        // Read once here and kept in the state as the list the output picker shows.
        val saidas = saidas()
        // Começa pelo fone ou Bluetooth, se houver; senão, pelo alto-falante.
        val saida = saidas.firstOrNull { it.tipo == TipoSaida.FONE || it.tipo == TipoSaida.BLUETOOTH }
            ?: saidas.firstOrNull { it.tipo == TipoSaida.ALTOFALANTE } ?: saidas.firstOrNull()
        // Replaces the whole state, so mudo, msg and nivel from a previous call go back to their
        // defaults. desde marks the start of CONECTANDO.
        _estado.value = EstadoLigacao(
            aberta = true, estacao = e.id, nomeEstacao = e.titulo, estado = "CONECTANDO",
            desde = System.currentTimeMillis(), saidas = saidas,
        )
        // encerrar puts MODE_NORMAL back.
        audio?.mode = AudioManager.MODE_IN_COMMUNICATION
        // With no outputs at all, nothing is chosen.
        saida?.let(::escolherSaida)
        // A failure to start the service does not stop the call from connecting.
        runCatching { ContextCompat.startForegroundService(app, Intent(app, LigacaoServico::class.java)) }
        tarefa = escopo.launch { conectar(e.id) }
    }

    /** Desliga (ou, gravando, envia o recado). O servidor responde com o fim e fecha. */
    fun desligar() {
        // Only an open call can be hung up.
        if (!ativa) return
        val s = ws
        // send returns false when OkHttp cannot queue the message, for example on a closed socket.
        // The call then ends here at once.
        if (s == null || !s.send(JSONObject().put("tipo", "desligar").toString())) {
            encerrar("Ligação encerrada."); return
        }
        // Se o servidor não responder, encerra aqui mesmo.
        escopo.launch { delay(3_000); if (ws === s) encerrar("Ligação encerrada.") }
    }

    /** Depois do fim: fecha a tela da ligação. */
    fun fechar() {
        // An open call is ended first so its audio and socket are released. The blank state then
        // has aberta false, which closes the screen.
        if (ativa) encerrar("Ligação encerrada.")
        _estado.value = EstadoLigacao()
    }

    fun mudo(m: Boolean) {
        // Disabling the track keeps it in the connection and stops the microphone's sound. The
        // flag is also read when the track is created, so muting during CONECTANDO holds.
        microfone?.setEnabled(!m)
        _estado.update { it.copy(mudo = m) }
    }

    fun escolherSaida(s: Saida) {
        // Without an AudioManager nothing changes, not even the chosen output in the state.
        val am = audio ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the device is matched by id. If it is gone, for example unplugged,
            // nothing is routed, but the state below still records s.
            am.availableCommunicationDevices.firstOrNull { it.id == s.id }?.let { am.setCommunicationDevice(it) }
        } else {
            // Older versions only toggle the speaker. Picking a headset or Bluetooth just turns
            // the speaker off.
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = s.tipo == TipoSaida.ALTOFALANTE
        }
        _estado.update { it.copy(saida = s) }
    }

    /** As saídas de áudio que o aparelho tem agora. */
    private fun saidas(): List<Saida> {
        // No AudioManager gives an empty list, and ligar then chooses no output.
        val am = audio ?: return emptyList()
        // Before API 31 all outputs are listed; the type mapping below keeps only the supported
        // kinds.
        val aparelhos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.availableCommunicationDevices
        else am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        // Other device types are dropped. distinctBy on type and name then keeps the first of each
        // pair, so a Bluetooth headset listed as both SCO and A2DP with the same name appears
        // once.
        return aparelhos.mapNotNull { d ->
            val tipo = when (d.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET -> TipoSaida.FONE
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> TipoSaida.BLUETOOTH
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> TipoSaida.ALTOFALANTE
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> TipoSaida.AURICULAR
                else -> null
            } ?: return@mapNotNull null
            // Bluetooth devices show the product name so two headsets can be told apart, falling
            // back to the label when the name is empty.
            Saida(d.id, tipo, if (tipo == TipoSaida.BLUETOOTH) d.productName.toString().ifEmpty { tipo.rotulo } else tipo.rotulo)
        }.distinctBy { it.tipo to it.nome }
    }

    private suspend fun conectar(id: Int) {
        // Completed when ICE gathering finishes, and awaited with a timeout below.
        val juntou = CompletableDeferred<Unit>()
        val obs = object : PeerConnection.Observer {
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {
                if (s == PeerConnection.IceGatheringState.COMPLETE) juntou.complete(Unit)
            }
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState?) {
                // Only FAILED ends the call. The handler runs on a WebRTC thread, hence the launch
                // onto the main scope.
                if (s == PeerConnection.PeerConnectionState.FAILED) escopo.launch { encerrar("A ligação caiu.") }
            }
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(p: Boolean) {}
            // Candidates are not sent one by one; they travel inside the offer once gathering
            // ends.
            override fun onIceCandidate(c: IceCandidate?) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(d: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        }
        // An empty server list means no STUN or TURN servers are set, so only the device's own
        // candidates are gathered.
        val cfg = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        }
        // If the factory returns null, the call ends with a message.
        val novo = Rtc.fabrica.createPeerConnection(cfg, obs) ?: return encerrar("Não deu para ligar.")
        pc = novo
        fonte = Rtc.fabrica.createAudioSource(MediaConstraints())
        // The track starts with the current mudo flag, then is attached under stream id "ligacao".
        microfone = Rtc.fabrica.createAudioTrack("microfone", fonte).also {
            it.setEnabled(!_estado.value.mudo)
            novo.addTrack(it, listOf("ligacao"))
        }
        // createOffer and setLocalDescription both go through sdp(). Null from either means
        // failure.
        val oferta = sdp { novo.createOffer(it, MediaConstraints()) }
        if (oferta == null || sdp { novo.setLocalDescription(it, oferta) } == null) return encerrar("Não deu para ligar.")
        // Waits at most 1.5 s. On timeout the offer goes out with whatever candidates were
        // gathered so far.
        withTimeoutOrNull(1500) { juntou.await() }
        // Read again after gathering, since the current local description includes the candidates
        // and the earlier oferta does not.
        val local = novo.localDescription?.description ?: return encerrar("Não deu para ligar.")
        // The request from Api.pedido carries the session cookie, which tells the server who is
        // calling.
        ws = Api.cliente.newWebSocket(Api.pedido("/api/ligacao?estacao=$id").build(), ouvinte)
        // OkHttp queues the message until the socket opens.
        ws?.send(JSONObject().put("tipo", "oferta").put("sdp", local).toString())
        // Nível do microfone, para a barrinha da tela.
        while (escopo.isActive && pc === novo) {
            // The loop stops once encerrar cancels the job or sets pc to null. Each round waits
            // for getStats, up to 1 s, plus 150 ms.
            val n = nivel(novo)
            // A muted call shows 0 whatever the microphone picks up.
            _estado.update { it.copy(nivel = if (it.mudo) 0f else n) }
            delay(150)
        }
    }

    /**
     * Each callback hops to the main scope and acts only if its socket is still ws, so a late
     * close from an ended call cannot end a newer one.
     */
    private val ouvinte = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            escopo.launch { if (webSocket === ws) receber(JSONObject(text)) }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            escopo.launch { if (webSocket === ws) encerrar("Ligação encerrada.") }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            escopo.launch { if (webSocket === ws) encerrar("Não deu para falar com o estúdio.") }
        }
    }

    private fun receber(m: JSONObject) {
        // Unknown types are ignored. Missing fields read as "", 0 or false through the opt
        // getters.
        when (m.optString("tipo")) {
            "resposta" -> pc?.setRemoteDescription(Observador(CompletableDeferred()),
                SessionDescription(SessionDescription.Type.ANSWER, m.optString("sdp")))
            "estado" -> _estado.update {
                // desde restarts only when the state name changes. For example, FILA updates with
                // a new posicao keep the clock, and FILA then NA_RADIO resets it.
                val novo = m.optString("estado")
                it.copy(
                    estado = novo, posicao = m.optInt("posicao"), ocupada = m.optBoolean("ocupada"),
                    maxMs = m.optLong("maxMs"), desde = if (novo != it.estado) System.currentTimeMillis() else it.desde,
                )
            }
            "fim" -> encerrar(m.optString("msg").ifEmpty { "Ligação encerrada." })
        }
    }

    /** Põe a ligação em FIM com [msg] e solta o áudio, o WebSocket e o serviço. */
    private fun encerrar(msg: String) {
        // Makes teardown run once: after FIM, ativa is false, so a later socket close, timeout or
        // FAILED is a no-op.
        if (!ativa) return
        // The state goes to FIM first, so any reentry during the steps below stops at the guard.
        _estado.update { it.copy(estado = "FIM", msg = msg, desde = System.currentTimeMillis(), nivel = 0f) }
        // ws is nulled so this socket's own onClosed is dropped by the listener.
        ws?.close(1000, null); ws = null
        tarefa?.cancel(); tarefa = null
        // Each dispose sits in runCatching so one failure does not skip the rest. A null pc also
        // ends the polling loop.
        runCatching { pc?.dispose() }; pc = null
        runCatching { microfone?.dispose() }; microfone = null
        runCatching { fonte?.dispose() }; fonte = null
        audio?.mode = AudioManager.MODE_NORMAL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio?.clearCommunicationDevice()
        // The service stop is in runCatching, like its start.
        runCatching { app.stopService(Intent(app, LigacaoServico::class.java)) }
    }

    /** Nível do microfone (0 a 1), das estatísticas da fonte de áudio. */
    private suspend fun nivel(p: PeerConnection): Float {
        val d = CompletableDeferred<Float>()
        // getStats answers on another thread through this callback, which completes the deferred.
        p.getStats { rel ->
            val s = rel.statsMap.values.firstOrNull { it.type == "media-source" }
            d.complete(((s?.members?.get("audioLevel") as? Number)?.toFloat() ?: 0f).coerceIn(0f, 1f))
        }
        // No answer within 1 s counts as silence.
        return withTimeoutOrNull(1000) { d.await() } ?: 0f
    }

    /** Cria ou aplica uma descrição; null se falhou. */
    private suspend fun sdp(f: (SdpObserver) -> Unit): SessionDescription? {
        val d = CompletableDeferred<SessionDescription?>()
        // f starts the asynchronous operation with an observer, and await suspends until one of
        // its callbacks fires.
        f(Observador(d))
        return d.await()
    }

    /**
     * One observer serves both creating and applying a description. The result is a description on
     * create success, a placeholder on set success, and null on either failure.
     */
    private class Observador(private val d: CompletableDeferred<SessionDescription?>) : SdpObserver {
        // Ao aplicar não há descrição nova: devolve uma vazia só para dizer que deu certo.
        override fun onCreateSuccess(s: SessionDescription?) { d.complete(s) }
        /**
         * The empty OFFER is only a non-null success marker. The callers of a set check nothing
         * but null.
         */
        override fun onSetSuccess() { d.complete(SessionDescription(SessionDescription.Type.OFFER, "")) }
        override fun onCreateFailure(e: String?) { d.complete(null) }
        override fun onSetFailure(e: String?) { d.complete(null) }
    }
}
