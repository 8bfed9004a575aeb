/*
 * ServidorFalso: a stand-in, for tests and the start script, for everything the app talks to:
 *  - the app's server: the panel API (GET /api/estacoes, built from painel.json beside this file),
 *    presence heartbeats (POST /api/radio/ouvindo?estacao=N, POST /api/tv/assistir?canal=N),
 *    channel logos (GET /logos/<id>.png, a solid-colour PNG), accounts (/api/conta/...) and the
 *    call signalling WebSocket (GET /api/ligacao?estacao=N);
 *  - its media server (WHEP): POST /radio/<id>/whep and /web/<id>/whep (application/sdp offer ->
 *    201 + Location /whep/sessoes/<uuid> + SDP answer), DELETE /whep/sessoes/<uuid>. No media flows;
 *  - the mail service: a mailbox in memory (caixa, ultimoCodigo) instead of sending e-mail;
 *  - Discord sign-in: a plain stand-in (GET /api/conta/discord?app=1) that signs in a fixed Discord
 *    user and redirects to zoiustream://entrou?token=<token>.
 * One server answers everything, at http://127.0.0.1:<port> (API host and media host alike).
 * Failures are HTTP 4xx with {"erro": "<mensagem>"}. The session is the cookie zs=<token>.
 *
 * Call signalling (/api/ligacao?estacao=N, JSON text frames, field "tipo"):
 *  client -> server
 *    {"tipo":"oferta","sdp":"..."}   SDP offer (audio sendrecv)
 *    {"tipo":"desligar"}             hang up / finish the recorded message
 *  server -> client
 *    {"tipo":"resposta","sdp":"..."}                         SDP answer (audio sendrecv), right after the offer
 *    {"tipo":"estado","estado":"NA_RADIO"}                   live station, the caller is on air
 *    {"tipo":"estado","estado":"FILA","posicao":P,"ocupada":true}  live station, line busy: queue
 *                                                             position P (1-based), re-sent when it changes
 *    {"tipo":"estado","estado":"GRAVANDO","maxMs":60000}     station not live: recording a message
 *    {"tipo":"fim","msg":"..."}                              end; the server then closes with 1000. Messages:
 *        "Entre na sua conta para ligar."  (no valid session)   "Essa rádio não existe."
 *        "Essa rádio não está recebendo ligações agora."        "Você desligou."
 *        "O estúdio encerrou a ligação." (estudioDesliga)        "Recado enviado! O estúdio vai ouvir."
 *        "Não deu para completar a ligação." (bad SDP offer)
 *  The socket closing or failing on the client side removes the caller (the queue moves on).
 */
package servidor

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class ServidorFalso(arquivoPainel: File? = null) {
    val painel = PainelFalso(arquivoPainel)
    val midia = Midia()
    val contas = Contas()
    val ligacoes = Ligacoes(painel)

    private var web: MockWebServer? = null
    private var portaUsada = 0

    /** Base URL, e.g. "http://127.0.0.1:12345"; kept after parar(). */
    @Volatile var url: String = ""
        private set
    val rodando: Boolean @Synchronized get() = web != null

    /** Binds 127.0.0.1. porta 0 = the port used before (after parar), or a free one the first time. */
    @Synchronized fun iniciar(porta: Int = 0): String {
        web?.let { return url }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try { rota(request) } catch (e: Exception) { erro(500, "Erro no servidor: ${e.message}") }
        }
        val ip = InetAddress.getByName("127.0.0.1")
        // An explicit port makes MockWebServer set SO_REUSEADDR, so a restart can bind it again at once.
        val p = if (porta != 0) porta else if (portaUsada != 0) portaUsada else ServerSocket(0, 1, ip).use { it.localPort }
        s.start(ip, p)
        web = s
        portaUsada = s.port
        url = "http://127.0.0.1:${s.port}"
        return url
    }

    /** Closes the socket (open connections and calls drop); all state is kept for a later iniciar(). */
    @Synchronized fun parar() {
        web?.shutdown()
        web = null
    }

    // ── presence heartbeats ──────────────────────────────────────────────────
    private val ouvindo = mutableMapOf<Int, Int>()
    private val assistindo = mutableMapOf<Int, Int>()
    @Volatile var ouvindoUltimo: Int? = null; private set
    @Volatile var assistindoUltimo: Int? = null; private set
    val ouvindoContagem: Map<Int, Int> get() = synchronized(ouvindo) { ouvindo.toMap() }
    val assistindoContagem: Map<Int, Int> get() = synchronized(ouvindo) { assistindo.toMap() }

    // ── shortcuts to the parts ──────────────────────────────────────────────
    fun estacao(id: Int, muda: (JSONObject) -> Unit) = painel.estacao(id, muda)
    fun canal(id: Int, muda: (JSONObject) -> Unit) = painel.canal(id, muda)
    fun mudarEstacao(id: Int, aoVivo: Boolean? = null, ligacoes: Boolean? = null, tocandoAgora: String? = null) =
        painel.mudarEstacao(id, aoVivo, ligacoes, tocandoAgora)
    fun mudarCanal(id: Int, transmitindo: Boolean? = null, aoVivo: Boolean? = null,
                   agendadoEmMs: Long? = null, agendadoTitulo: String? = null) =
        painel.mudarCanal(id, transmitindo, aoVivo, agendadoEmMs, agendadoTitulo)
    val sessoesWhep: Map<String, Int> get() = midia.sessoes()
    /** How long a WHEP POST's 201 waits after its session opens, so a test can close the stream meanwhile. */
    @Volatile var atrasoWhepMs = 0L
    val caixa: List<Contas.Email> get() = contas.caixa
    fun ultimoCodigo(email: String): String? = contas.ultimoCodigo(email)
    val recados: List<Ligacoes.Recado> get() = ligacoes.recados
    fun estudioDesliga(estacao: Int): Boolean = ligacoes.estudioDesliga(estacao)

    // ── routing ─────────────────────────────────────────────────────────────
    private fun rota(r: RecordedRequest): MockResponse {
        val u = r.requestUrl ?: return erro(400, "Pedido inválido.")
        val metodo = r.method ?: ""
        val caminho = u.encodedPath
        val token = Regex("""(?:^|;\s*)zs=([^;]*)""").find(r.getHeader("Cookie") ?: "")?.groupValues?.get(1)
        val texto = r.body.readUtf8()
        val whep = Regex("""^/(radio|web)/(\d+)/whep$""").find(caminho)
        return when {
            metodo == "GET" && caminho == "/api/estacoes" -> json(painel.json(url))
            metodo == "POST" && caminho == "/api/radio/ouvindo" ->
                presenca(ouvindo, u.queryParameter("estacao")) { ouvindoUltimo = it }
            metodo == "POST" && caminho == "/api/tv/assistir" ->
                presenca(assistindo, u.queryParameter("canal")) { assistindoUltimo = it }
            metodo == "GET" && caminho.matches(Regex("""^/logos/\d+\.png$""")) ->
                painel.logo(caminho.removePrefix("/logos/").removeSuffix(".png").toInt())
                    ?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it)) }
                    ?: erro(404, "Logo não encontrado.")
            metodo == "POST" && whep != null -> {
                val (tipo, id) = whep.destructured
                val existe = if (tipo == "radio") painel.temEstacao(id.toInt()) else painel.temCanal(id.toInt())
                val resposta = if ((r.getHeader("Content-Type") ?: "").startsWith("application/sdp"))
                    Midia.responder(texto) else null
                when {
                    !existe -> erro(404, if (tipo == "radio") "Essa rádio não existe." else "Esse canal não existe.")
                    resposta == null -> erro(400, "Oferta SDP inválida.")
                    else -> MockResponse().setResponseCode(201).setHeader("Content-Type", "application/sdp")
                        .setHeader("Location", "/whep/sessoes/${midia.abrir("$tipo/$id")}").setBody(resposta)
                        .setHeadersDelay(atrasoWhepMs, TimeUnit.MILLISECONDS)
                }
            }
            metodo == "DELETE" && caminho.startsWith("/whep/sessoes/") ->
                if (midia.fechar(caminho.removePrefix("/whep/sessoes/"))) MockResponse().setResponseCode(200)
                else erro(404, "Sessão não encontrada.")
            caminho.startsWith("/api/conta/") -> {
                val corpo = runCatching { JSONObject(texto) }.getOrElse { JSONObject() }
                contas.rota(metodo, caminho.removePrefix("/api/conta/"), token, corpo, url)
            }
            metodo == "GET" && caminho == "/api/ligacao" ->
                if (!r.getHeader("Upgrade").equals("websocket", ignoreCase = true)) erro(400, "Use WebSocket.")
                else ligacoes.abrir(u.queryParameter("estacao")?.toIntOrNull(), contas.apelidoDaSessao(token))
            else -> erro(404, "Não encontrado.")
        }
    }

    private fun presenca(mapa: MutableMap<Int, Int>, valor: String?, ultimo: (Int) -> Unit): MockResponse {
        val id = valor?.toIntOrNull() ?: return erro(400, "Parâmetro inválido.")
        synchronized(ouvindo) { mapa[id] = (mapa[id] ?: 0) + 1; ultimo(id) }
        return json(JSONObject())
    }
}

internal fun json(o: JSONObject, codigo: Int = 200): MockResponse = MockResponse().setResponseCode(codigo)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

internal fun erro(codigo: Int, msg: String): MockResponse = json(JSONObject().put("erro", msg), codigo)
