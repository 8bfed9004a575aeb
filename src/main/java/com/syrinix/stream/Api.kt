/*
 * Talks to the app server over HTTP with one shared OkHttp client and turns its JSON replies into
 * app models such as Painel and Conta. Every request starts at pedido, which adds the user agent
 * and the session cookie. json runs the call on the IO dispatcher, saves any new session token
 * from Set-Cookie, and throws ErroApi on a non-2xx status. iniciar must run before any request,
 * because the token is read from SharedPreferences.
 */
package com.syrinix.stream

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

const val SITE = "https://radio.painel.example"

/** Objetos do array, pulando posições que não são objeto; array nulo dá lista vazia. */
private fun JSONArray?.objetos(): List<JSONObject> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * A null array gives an empty list, and each position becomes text through optString.
 */
private fun JSONArray?.textos(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/**
 * Missing fields become 0 or an empty string, so a partial object still yields an Agendado.
 */
private fun JSONObject.agendado(): Agendado =
    Agendado(optLong("quando"), optString("titulo"), optString("classificacao"))

object Api {
    // Every request shares this one client, so timeouts and the ping interval apply to all of
    // them.
    val cliente: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    // This is the content type of every POST body sent by post.
    private val JSON_TIPO: MediaType = "application/json".toMediaType()

    val agente = "ExemploStream-App/2.0.0 (Android ${Build.VERSION.RELEASE})"

    /** Servidor do app e servidor de mídia. A propriedade "stream.servidor" (ex.: http://127.0.0.1:8080)
     * aponta os dois para outra máquina. */
    val servidor: String = System.getProperty("stream.servidor") ?: "https://servidor.example"
    val midia: String = System.getProperty("stream.servidor") ?: "https://media.example"

    /** A sessão é um Set-Cookie zs=… que precisa voltar como Cookie;
     * guardamos o token em prefs e injetamos o header em cada pedido. */
    private lateinit var prefs: SharedPreferences
    fun iniciar(ctx: Context) {
        prefs = ctx.getSharedPreferences("zoiustream", Context.MODE_PRIVATE)
    }
    // Reading or writing the token before iniciar fails, because prefs is lateinit. apply writes
    // to disk asynchronously, but the new value is readable at once.
    var token: String
        get() = prefs.getString("sessao", "") ?: ""
        set(v) { prefs.edit().putString("sessao", v).apply() }

    // Returns the builder unbuilt so callers can choose GET or POST. The cookie is added only when
    // a token exists.
    fun pedido(caminho: String): Request.Builder {
        val b = Request.Builder().url("$servidor$caminho")
            .header("User-Agent", agente)
        if (token.isNotEmpty()) b.header("Cookie", "zs=$token")
        return b
    }

    /** Captura o Set-Cookie zs=… da resposta, se houver. */
    internal fun guardarCookie(r: Response) {
        // Every Set-Cookie header is checked and the last zs match wins. For example, "zs=abc;
        // Path=/" stores abc, and "zs=;" stores an empty token, which stops the Cookie header.
        r.headers("Set-Cookie").forEach { header ->
            Regex("""^zs=([^;]*)""").find(header)?.let { token = it.groupValues[1] }
        }
    }

    private suspend fun json(req: Request): JSONObject = withContext(Dispatchers.IO) {
        cliente.newCall(req).execute().use { r ->
            guardarCookie(r)
            // The body is read inside use, so the response is closed even when ErroApi is thrown.
            val corpo = r.body?.string().orEmpty()
            // A body that is not JSON becomes an empty object, so errors still get the fallback
            // message and a successful reply returns the empty object.
            val dados = runCatching { JSONObject(corpo) }.getOrElse { JSONObject() }
            // The server's "erro" text is used when present, otherwise the status, for example
            // "Erro 503".
            if (!r.isSuccessful) throw ErroApi(dados.optString("erro", "Erro ${r.code}"))
            dados
        }
    }

    private suspend fun post(caminho: String, corpo: JSONObject? = null): JSONObject {
        // A null body is sent as "{}".
        val req = pedido(caminho).post((corpo ?: JSONObject()).toString().toRequestBody(JSON_TIPO)).build()
        return json(req)
    }

    suspend fun painel(): Painel {
        val d = json(pedido("/api/estacoes").build())
        val estacoes = d.optJSONArray("estacoes").objetos().map {
            // Absent fields default to 0, false or an empty string, except "ligacoes", which
            // defaults to true.
            Estacao(it.optInt("id"), it.optString("nome"), it.optString("frequencia"),
                it.optString("descricao"), it.optInt("cor"), it.optBoolean("aoVivo"),
                it.optJSONArray("apresentadores").textos(), it.optBoolean("autoDj"),
                it.optString("tocandoAgora"), it.optBoolean("ligacoes", true))
        }
        val canais = d.optJSONArray("canais").objetos().map { c ->
            val gc = c.optJSONObject("gc")
            // A missing "gc" gives an empty title and subtitle, and a missing "agendado" gives
            // null.
            Canal(c.optInt("id"), c.optInt("numero"), c.optString("nome"), c.optInt("cor"),
                c.optBoolean("aoVivo"), c.optBoolean("transmitindo"), c.optString("video"),
                c.optString("agora"), c.optString("proximo"), c.optString("fora"),
                c.optString("letreiro"), gc?.optString("titulo").orEmpty(), gc?.optString("sub").orEmpty(),
                c.optJSONObject("agendado")?.agendado(),
                c.optString("classificacao"), c.optLong("videoDesde"),
                c.optJSONArray("grade").objetos().map { Programa(it.optString("hora"), it.optString("titulo")) },
                c.optJSONArray("agendaLista").objetos().map { it.agendado() }, c.optString("logo"))
        }
        // Both the server's "agora" and the local time at parsing are kept, and the device clock
        // is used when the server sends none.
        return Painel(estacoes, canais, d.optLong("agora", System.currentTimeMillis()),
            System.currentTimeMillis(), d.optJSONObject("discord")?.optString("servidor").orEmpty())
    }

    // Failures come back inside the Result and are not thrown.
    suspend fun ouvindo(estacao: Int) = runCatching { post("/api/radio/ouvindo?estacao=$estacao") }

    suspend fun assistindo(canal: Int) = runCatching { post("/api/tv/assistir?canal=$canal") }

    // ── conta ────────────────────────────────────────────────────────────────

    private fun conta(j: JSONObject) = Conta(
        j.optInt("id"), j.optString("apelido"), j.optJSONObject("discord")?.optString("nome").orEmpty(),
        j.optJSONObject("discord")?.optString("avatar").orEmpty(), j.optBoolean("temSenha"),
        j.optString("email"), j.optBoolean("emailVerificado"), j.optBoolean("admin"))

    suspend fun eu(): Pair<Conta?, Boolean> {
        val d = json(pedido("/api/conta/eu").build())
        // With no "conta" object the account is null, and the discordLogin flag is still returned.
        return (d.optJSONObject("conta")?.let(::conta)) to d.optBoolean("discordLogin")
    }

    // getJSONObject throws JSONException if a successful reply lacks "conta"; the other account
    // calls behave the same way.
    suspend fun entrar(apelido: String, senha: String) =
        conta(post("/api/conta/entrar", JSONObject().put("apelido", apelido).put("senha", senha)).getJSONObject("conta"))

    suspend fun criar(apelido: String, senha: String, email: String): Pair<Conta, String> {
        val d = post("/api/conta/criar", JSONObject().put("apelido", apelido).put("senha", senha).put("email", email))
        return conta(d.getJSONObject("conta")) to d.optString("aviso")
    }

    suspend fun esqueci(login: String) =
        post("/api/conta/esqueci", JSONObject().put("login", login)).optString("aviso")

    suspend fun redefinir(login: String, codigo: String, senha: String) = conta(
        post("/api/conta/redefinir", JSONObject().put("login", login).put("codigo", codigo).put("senha", senha)).getJSONObject("conta"))

    suspend fun mudarEmail(email: String): Pair<Conta, String> {
        val d = post("/api/conta/email", JSONObject().put("email", email))
        return conta(d.getJSONObject("conta")) to d.optString("aviso")
    }

    suspend fun confirmarEmail(codigo: String) =
        conta(post("/api/conta/confirmar-email", JSONObject().put("codigo", codigo)).getJSONObject("conta"))

    suspend fun trocarSenha(atual: String, nova: String) =
        conta(post("/api/conta/senha", JSONObject().put("atual", atual).put("nova", nova)).getJSONObject("conta"))

    suspend fun mudarApelido(apelido: String) =
        conta(post("/api/conta/apelido", JSONObject().put("apelido", apelido)).getJSONObject("conta"))

    // The local token is cleared even when the logout request fails.
    suspend fun sair() { runCatching { post("/api/conta/sair") }; token = "" }

    // This is a getter, so it follows servidor each time it is read.
    val LINK_DISCORD get() = "$servidor/api/conta/discord?app=1"
}
