// Part of ServidorFalso, the stand-in for the app's servers (tests and the start script only). See ServidorFalso.kt.
package servidor

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/**
 * Call signalling (protocol at the top of ServidorFalso.kt). A live station has one line: one
 * caller on air, the rest queued in order. A station not live records a message (recado) instead.
 */
class Ligacoes(private val painel: PainelFalso) {
    data class Recado(val estacao: Int, val apelido: String, val duracaoMs: Long)

    /** Recording limit sent as maxMs (tests may shorten it). */
    @Volatile var maxRecadoMs = 60_000L

    private val trava = Any()
    private val relogio = Executors.newSingleThreadScheduledExecutor { Thread(it, "servidor-recados").apply { isDaemon = true } }
    private val recadosInternos = mutableListOf<Recado>()
    private class Linha { var noAr: Chamador? = null; val fila = mutableListOf<Chamador>() }
    private val linhas = mutableMapOf<Int, Linha>()

    val recados: List<Recado> get() = synchronized(trava) { recadosInternos.toList() }
    /** Nickname of the caller on air at [estacao], or null. */
    fun noAr(estacao: Int): String? = synchronized(trava) { linhas[estacao]?.noAr?.apelido }
    /** Nicknames queued at [estacao], in order. */
    fun fila(estacao: Int): List<String> = synchronized(trava) { linhas[estacao]?.fila?.map { it.apelido }.orEmpty() }

    /** The studio hangs up on the caller on air; the next in the queue goes on air. false if nobody was on air. */
    fun estudioDesliga(estacao: Int): Boolean = synchronized(trava) {
        val c = linhas[estacao]?.noAr ?: return false
        c.fim("O estúdio encerrou a ligação.")
        true
    }

    /** The upgrade answer for GET /api/ligacao; [apelido] null = no valid session. */
    fun abrir(estacao: Int?, apelido: String?): MockResponse {
        val recusa = when {
            apelido == null -> "Entre na sua conta para ligar."
            estacao == null || !painel.temEstacao(estacao) -> "Essa rádio não existe."
            painel.recebeLigacoes(estacao) != true -> "Essa rádio não está recebendo ligações agora."
            else -> null
        }
        val ouvinte = if (recusa == null) Chamador(estacao!!, apelido!!) else object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("tipo", "fim").put("msg", recusa).toString())
                webSocket.close(1000, null)
            }
        }
        return MockResponse().withWebSocketUpgrade(ouvinte)
    }

    private inner class Chamador(val estacao: Int, val apelido: String) : WebSocketListener() {
        var ws: WebSocket? = null
        var estado = ""          // "", NA_RADIO, FILA, GRAVANDO, FIM
        var posicao = 0
        var desde = 0L
        var saiu = false
        var prazo: ScheduledFuture<*>? = null

        fun enviar(o: JSONObject) { ws?.send(o.toString()) }
        fun estado(e: String) = JSONObject().put("tipo", "estado").put("estado", e)

        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(trava) { ws = webSocket } }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(trava) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (estado == "FIM") return
            when (m.optString("tipo")) {
                "oferta" -> {
                    val resposta = Midia.responder(m.optString("sdp")) ?: return fim("Não deu para completar a ligação.")
                    enviar(JSONObject().put("tipo", "resposta").put("sdp", resposta))
                    if (estado.isEmpty()) entrar()
                }
                "desligar" ->
                    if (estado == "GRAVANDO") guardarRecado(System.currentTimeMillis() - desde)
                    else fim("Você desligou.")
            }
        }

        private fun entrar() {
            if (painel.aoVivo(estacao) == true) {
                val linha = linhas.getOrPut(estacao) { Linha() }
                if (linha.noAr == null) { linha.noAr = this; estado = "NA_RADIO"; enviar(estado("NA_RADIO")) }
                else { linha.fila.add(this); estado = "FILA"; atualizarFila(linha) }
            } else {
                val max = maxRecadoMs
                estado = "GRAVANDO"; desde = System.currentTimeMillis()
                enviar(estado("GRAVANDO").put("maxMs", max))
                prazo = relogio.schedule({ synchronized(trava) { if (estado == "GRAVANDO") guardarRecado(max) } }, max, TimeUnit.MILLISECONDS)
            }
        }

        private fun guardarRecado(ms: Long) {
            recadosInternos.add(Recado(estacao, apelido, ms.coerceIn(0, maxRecadoMs)))
            fim("Recado enviado! O estúdio vai ouvir.")
        }

        /** Sends fim, closes with 1000 and leaves the line. Call holding [trava]. */
        fun fim(msg: String) {
            sair()
            estado = "FIM"
            enviar(JSONObject().put("tipo", "fim").put("msg", msg))
            ws?.close(1000, null)
        }

        /** Leaves the line (idempotent): the queue moves on and positions are re-sent. */
        fun sair() {
            if (saiu) return
            saiu = true
            prazo?.cancel(false)
            val linha = linhas[estacao] ?: return
            if (linha.noAr === this) {
                linha.noAr = linha.fila.removeFirstOrNull()?.also { it.estado = "NA_RADIO"; it.posicao = 0; it.enviar(it.estado("NA_RADIO")) }
                atualizarFila(linha)
            } else if (linha.fila.remove(this)) atualizarFila(linha)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(trava) { sair() }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { synchronized(trava) { sair() } }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(trava) { sair() } }
    }

    private fun atualizarFila(linha: Linha) {
        linha.fila.forEachIndexed { i, c ->
            if (c.posicao != i + 1) { c.posicao = i + 1; c.enviar(c.estado("FILA").put("posicao", i + 1).put("ocupada", true)) }
        }
    }
}
