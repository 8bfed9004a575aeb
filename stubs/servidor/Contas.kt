// Part of ServidorFalso, the stand-in for the app's servers (tests and the start script only). See ServidorFalso.kt.
package servidor

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/**
 * Accounts (in memory, passwords as PBKDF2WithHmacSHA256 with a per-account salt), sessions
 * (cookie zs), the mailbox that stands in for the mail service, and the Discord sign-in stand-in.
 * Same rules as the client (TelaConta.kt): nickname ^[A-Za-z0-9_]{3,16}$, strong password =
 * 8+ chars with upper, lower and digit, e-mail ^[^\s@]+@[^\s@]+\.[A-Za-z]{2,}$.
 */
class Contas {
    /** One e-mail "sent": to, subject, the 6-digit code. */
    data class Email(val email: String, val assunto: String, val codigo: String)

    private class Codigo(val codigo: String, val expira: Long)
    private class Conta(val id: Int, var apelido: String) {
        val sal = ByteArray(16).also { sorte.nextBytes(it) }
        var hash: ByteArray? = null
        var email = ""
        var emailVerificado = false
        var discordNome = ""      // non-empty = Discord-linked account
        var avatar = ""
        var codigoEmail: Codigo? = null
        var codigoSenha: Codigo? = null
    }

    private val contas = mutableListOf<Conta>()
    private val sessoes = mutableMapOf<String, Int>() // token -> conta id
    private val caixaInterna = mutableListOf<Email>()

    val caixa: List<Email> @Synchronized get() = caixaInterna.toList()
    @Synchronized fun ultimoCodigo(email: String): String? = caixaInterna.lastOrNull { it.email.equals(email, true) }?.codigo
    /** The nickname of the session's account, or null without a valid session. */
    @Synchronized fun apelidoDaSessao(token: String?): String? = eu(token)?.apelido

    @Synchronized fun rota(metodo: String, acao: String, token: String?, corpo: JSONObject, base: String): MockResponse {
        val eu = eu(token)
        if (metodo == "POST" && acao in setOf("email", "confirmar-email", "senha", "apelido") && eu == null)
            return erro(401, "Entre na sua conta.")
        return when ("$metodo $acao") {
            "GET eu" -> json(JSONObject().put("conta", eu?.json() ?: JSONObject.NULL).put("discordLogin", true))
            "POST criar" -> criar(corpo.optString("apelido").trim(), corpo.optString("senha"), corpo.optString("email").trim())
            "POST entrar" -> {
                val c = achar(corpo.optString("apelido").trim())
                if (c == null || !confere(c, corpo.optString("senha"))) erro(401, "Apelido ou senha errados.")
                else entrou(c, JSONObject().put("conta", c.json()))
            }
            "POST esqueci" -> {
                achar(corpo.optString("login").trim())?.takeIf { it.email.isNotEmpty() }?.let { c ->
                    c.codigoSenha = codigo(c.email, "Código para trocar a sua senha")
                }
                json(JSONObject().put("aviso", "Se houver uma conta com um e-mail cadastrado, mandamos um código para ele."))
            }
            "POST redefinir" -> {
                val c = achar(corpo.optString("login").trim())
                val cod = c?.codigoSenha
                val senha = corpo.optString("senha")
                when {
                    c == null || cod == null || !valido(cod, corpo.optString("codigo").trim()) -> erro(400, "Código errado ou vencido.")
                    !forte(senha) -> erro(400, ERRO_SENHA)
                    else -> { c.codigoSenha = null; definirSenha(c, senha); entrou(c, JSONObject().put("conta", c.json())) }
                }
            }
            "POST email" -> {
                val email = corpo.optString("email").trim()
                if (!EMAIL.matches(email)) erro(400, "Coloque um e-mail válido.")
                else {
                    eu!!.email = email; eu.emailVerificado = false
                    eu.codigoEmail = codigo(email, "Código para confirmar o seu e-mail")
                    json(JSONObject().put("conta", eu.json()).put("aviso", "Mandamos um código para $email. Digite aqui para confirmar."))
                }
            }
            "POST confirmar-email" -> {
                val cod = eu!!.codigoEmail
                when {
                    cod == null -> erro(400, "Não há e-mail para confirmar.")
                    !valido(cod, corpo.optString("codigo").trim()) -> erro(400, "Código errado ou vencido.")
                    else -> { eu.codigoEmail = null; eu.emailVerificado = true; json(JSONObject().put("conta", eu.json())) }
                }
            }
            "POST senha" -> {
                val nova = corpo.optString("nova")
                when {
                    eu!!.hash != null && !confere(eu, corpo.optString("atual")) -> erro(400, "A senha atual está errada.")
                    !forte(nova) -> erro(400, ERRO_SENHA)
                    else -> { definirSenha(eu, nova); json(JSONObject().put("conta", eu.json())) }
                }
            }
            "POST apelido" -> {
                val apelido = corpo.optString("apelido").trim()
                problemaApelido(apelido, eu)?.let { erro(400, it) }
                    ?: run { eu!!.apelido = apelido; json(JSONObject().put("conta", eu.json())) }
            }
            "POST sair" -> {
                token?.let { sessoes.remove(it) }
                json(JSONObject()).addHeader("Set-Cookie", "zs=; Path=/")
            }
            "GET discord" -> {
                // Nothing is asked of Discord: the first call creates one account for the fixed
                // DISCORD_NOME user, under the first free nickname from livre, and later calls
                // reuse it. Each call opens a fresh session, answers 302 straight to the app's
                // zoiustream link with the token, and sets the zs cookie.
                val c = contas.firstOrNull { it.discordNome == DISCORD_NOME } ?: nova(livre("ouvinte_discord")).also {
                    it.discordNome = DISCORD_NOME; it.avatar = "$base/logos/1.png"
                }
                val t = abrirSessao(c)
                MockResponse().setResponseCode(302).setHeader("Location", "zoiustream://entrou?token=$t")
                    .addHeader("Set-Cookie", "zs=$t; Path=/; HttpOnly")
            }
            else -> erro(404, "Não encontrado.")
        }
    }

    private fun criar(apelido: String, senha: String, email: String): MockResponse {
        problemaApelido(apelido, null)?.let { return erro(400, it) }
        if (!forte(senha)) return erro(400, ERRO_SENHA)
        if (email.isNotEmpty() && !EMAIL.matches(email)) return erro(400, "Coloque um e-mail válido.")
        val c = nova(apelido)
        definirSenha(c, senha)
        var aviso = "Conta criada!"
        if (email.isNotEmpty()) {
            c.email = email
            c.codigoEmail = codigo(email, "Código para confirmar o seu e-mail")
            aviso = "Conta criada! Mandamos um código para $email para confirmar o e-mail."
        }
        return entrou(c, JSONObject().put("conta", c.json()).put("aviso", aviso))
    }

    private fun problemaApelido(apelido: String, dono: Conta?): String? = when {
        !Regex("^[A-Za-z0-9_]{3,16}$").matches(apelido) -> "O apelido precisa ter de 3 a 16 letras, números ou _."
        contas.any { it !== dono && it.apelido.equals(apelido, true) } -> "Esse apelido já está em uso."
        else -> null
    }

    private fun livre(base: String): String =
        generateSequence(1) { it + 1 }.map { if (it == 1) base else base.take(14) + it }.first { a -> contas.none { it.apelido.equals(a, true) } }

    private fun nova(apelido: String) = Conta((contas.maxOfOrNull { it.id } ?: 0) + 1, apelido).also { contas.add(it) }
    private fun eu(token: String?) = token?.let { sessoes[it] }?.let { id -> contas.firstOrNull { it.id == id } }
    private fun achar(login: String) = contas.firstOrNull { it.apelido.equals(login, true) }
        ?: contas.firstOrNull { it.email.isNotEmpty() && it.email.equals(login, true) }

    private fun abrirSessao(c: Conta): String =
        ByteArray(24).also { sorte.nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { sessoes[it] = c.id }
    private fun entrou(c: Conta, corpo: JSONObject) = json(corpo).addHeader("Set-Cookie", "zs=${abrirSessao(c)}; Path=/; HttpOnly")

    private fun codigo(email: String, assunto: String): Codigo {
        // No mail goes out: the code is only appended to caixaInterna, where it can be read
        // through caixa or ultimoCodigo (the last match, e-mail compared ignoring case). It
        // expires VALIDADE_MS (15 minutes) after it is made.
        val c = Codigo("%06d".format(sorte.nextInt(1_000_000)), System.currentTimeMillis() + VALIDADE_MS)
        caixaInterna.add(Email(email, assunto, c.codigo))
        return c
    }
    private fun valido(c: Codigo, digitado: String) = c.codigo == digitado && System.currentTimeMillis() < c.expira

    private fun definirSenha(c: Conta, senha: String) { c.hash = hash(senha, c.sal) }
    private fun confere(c: Conta, senha: String) = c.hash?.let { MessageDigest.isEqual(it, hash(senha, c.sal)) } ?: false
    private fun hash(senha: String, sal: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(senha.toCharArray(), sal, 10_000, 256)).encoded

    private fun Conta.json(): JSONObject {
        val o = JSONObject().put("id", id).put("apelido", apelido)
        if (discordNome.isNotEmpty()) o.put("discord", JSONObject().put("nome", discordNome).put("avatar", avatar))
        return o.put("temSenha", hash != null).put("email", email).put("emailVerificado", emailVerificado).put("admin", false)
    }

    companion object {
        private val sorte = SecureRandom()
        private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[A-Za-z]{2,}$")
        private const val VALIDADE_MS = 15 * 60_000L
        /** The fixed stand-in Discord user. */
        const val DISCORD_NOME = "Ouvinte do Discord"
        const val ERRO_SENHA = "A senha precisa ter pelo menos 8 caracteres, com letra maiúscula, letra minúscula e número."
        fun forte(s: String) = s.length >= 8 && s.any { it.isUpperCase() } && s.any { it.isLowerCase() } && s.any { it.isDigit() }
    }
}
