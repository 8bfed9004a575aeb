/*
 * Checks the account screen end to end by driving the UI with the compose rule from Base against
 * the test server. Each test makes a fresh nickname so accounts never collide. Results are checked
 * on the screen and on the server side through servidor.contas, the mailbox and Api.token.
 * Accounts that are not under test are created straight through the server's route. The last two
 * tests call senhaForte and Api's cookie handling directly.
 */
package com.syrinix.stream

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContaTest : Base() {
    private var n = 0
    /**
     * Joins "u", the nanosecond clock modulo 1e9 and a counter. For example, 123456789 with n=0
     * gives "u1234567890", eleven characters, inside the 3 to 16 limit.
     */
    private fun novoApelido() = "u${System.nanoTime() % 1_000_000_000}${n++}"

    /**
     * The Discord button shows that the app's first account load is back, so later fields are
     * ready.
     */
    private fun abrirConta() {
        tela.onNodeWithText("Conta").performClick()
        esperarTexto("Sua conta")
        esperarTexto("Entrar com Discord") // the app's first account load is back
    }

    /**
     * Scrolls first, since the field may sit below the visible part of the form.
     */
    private fun digitar(rotulo: String, texto: String) =
        tela.onNodeWithText(rotulo).performScrollTo().performTextInput(texto)

    private fun clicar(texto: String) {
        // The last match is the button. "Criar conta" appears twice once the creation form is
        // open, both as the mode switch and as the submit button.
        tela.onAllNodesWithText(texto).onLast().performScrollTo().performClick()
        tela.waitForIdle()
    }

    /**
     * Creates the account through the server's own route, skipping the UI.
     */
    private fun criarNoServidor(apelido: String, senha: String, email: String = "") =
        servidor.contas.rota("POST", "criar", null,
            JSONObject().put("apelido", apelido).put("senha", senha).put("email", email), servidor.url)

    private fun entrar(apelido: String, senha: String) {
        abrirConta()
        digitar("Apelido ou e-mail", apelido)
        digitar("Senha", senha)
        clicar("Entrar")
    }

    /**
     * Creates an account, signs in with it and returns the nickname.
     */
    private fun logado(senha: String = "Senha123"): String {
        val a = novoApelido()
        criarNoServidor(a, senha)
        entrar(a, senha)
        esperarTexto("Oi, $a!")
        // The compose clock is moved on 5 s and the greeting must disappear, so later text checks
        // cannot match the old greeting.
        tela.mainClock.advanceTimeBy(5_000)
        esperar { !tem("Oi, $a!") }
        return a
    }

    /** Job: create an account (with an e-mail, which gets a code). */
    @Test fun criaConta() {
        val a = novoApelido()
        abrirConta()
        clicar("Criar conta")
        digitar("Apelido", a)
        digitar("E-mail (para recuperar a senha)", "$a@ex.com")
        digitar("Senha", "Senha123")
        digitar("Repita a senha", "Senha123")
        clicar("Criar conta")
        esperarTexto("Conta criada! Mandamos um código")
        assertTrue(tem("Conta com senha") && tem(a))
        // The session token the app holds must map to this nickname on the server.
        assertEquals(a, servidor.contas.apelidoDaSessao(Api.token))
        assertTrue(tem("Código que chegou no e-mail"))
    }

    /** Job: create an account — the client checks stop each mistake before the server. */
    @Test fun criarContaRecusaErros() {
        val a = novoApelido()
        abrirConta()
        clicar("Criar conta")
        fun tentar(apelido: String, email: String, senha: String, senha2: String, erro: String) {
            // Each field is cleared before typing, so values from the last attempt do not pile up.
            listOf("Apelido", "E-mail (para recuperar a senha)", "Senha", "Repita a senha")
                .zip(listOf(apelido, email, senha, senha2)).forEach { (r, v) ->
                    tela.onNodeWithText(r).performScrollTo().performTextClearance()
                    digitar(r, v)
                }
            clicar("Criar conta")
            esperarTexto(erro)
        }
        // Each attempt breaks one rule. "ab" has 2 characters, below the minimum of 3.
        tentar("ab", "$a@ex.com", "Senha123", "Senha123", "O apelido precisa ter de 3 a 16")
        tentar(a, "semarroba.com", "Senha123", "Senha123", "Coloque um e-mail válido")
        tentar(a, "$a@ex.com", "senha123", "senha123", "A senha precisa ter pelo menos 8")
        tentar(a, "$a@ex.com", "Senha123", "Senha124", "As senhas não são iguais.")
        // No code was mailed, so the request never reached the server.
        assertTrue(servidor.caixa.none { it.email == "$a@ex.com" })
        // No session cookie was stored.
        assertEquals("", Api.token)
    }

    /** Job: sign in (and a wrong password is refused). */
    @Test fun entra() {
        val a = novoApelido()
        criarNoServidor(a, "Senha123")
        // The wrong password comes first. The same form is then corrected.
        entrar(a, "Senha999")
        esperarTexto("Apelido ou senha errados.")
        tela.onNodeWithText("Senha").performTextClearance()
        digitar("Senha", "Senha123")
        clicar("Entrar")
        esperarTexto("Oi, $a!")
        assertTrue(tem("Sair da conta"))
        assertEquals(a, servidor.contas.apelidoDaSessao(Api.token))
    }

    /** Job: sign out. */
    @Test fun sai() {
        logado()
        // Kept so the server can be checked to have dropped this session.
        val sessao = Api.token
        clicar("Sair da conta")
        esperarTexto("Você saiu da conta.")
        assertTrue(tem("Esqueci a senha"))
        assertEquals("", Api.token)
        assertNull(servidor.contas.apelidoDaSessao(sessao))
    }

    /** Job: forgot password -> code from the mailbox -> new password, signed in. */
    @Test fun redefineSenha() {
        val a = novoApelido()
        criarNoServidor(a, "Senha123", "$a@ex.com")
        abrirConta()
        clicar("Esqueci a senha")
        digitar("Apelido ou e-mail", "$a@ex.com")
        clicar("Mandar código")
        esperarTexto("Código do e-mail")
        assertTrue(tem("Se houver uma conta com um e-mail cadastrado"))
        // The code comes from the server's mailbox. !! fails the test if none was sent.
        val codigo = servidor.ultimoCodigo("$a@ex.com")!!
        digitar("Código do e-mail", codigo)
        digitar("Senha nova", "Nova1234")
        digitar("Repita a senha nova", "Nova1234")
        clicar("Salvar senha nova")
        esperarTexto("Senha nova salva! Oi, $a!")
        assertEquals(a, servidor.contas.apelidoDaSessao(Api.token))
    }

    /** Job: set an e-mail and confirm it with the mailed code. */
    @Test fun confirmaEmail() {
        val a = logado()
        digitar("E-mail para recuperar a senha", "$a@ex.com")
        clicar("Mandar código")
        esperarTexto("Código que chegou no e-mail")
        digitar("Código que chegou no e-mail", servidor.ultimoCodigo("$a@ex.com")!!)
        clicar("Confirmar e-mail")
        esperarTexto("$a@ex.com (confirmado)")
        assertTrue(tem("Trocar o e-mail"))
    }

    /** Job: change the nickname. */
    @Test fun mudaApelido() {
        val a = logado()
        tela.onNodeWithText("O estúdio vê este nome").performScrollTo().performTextClearance()
        digitar("O estúdio vê este nome", "${a}x")
        clicar("Salvar apelido")
        esperarTexto("Apelido salvo!")
        assertEquals("${a}x", servidor.contas.apelidoDaSessao(Api.token))
    }

    /** Job: change the password. */
    @Test fun trocaSenha() {
        val a = logado()
        digitar("Senha atual", "Senha123")
        digitar("Senha nova", "Outra123")
        clicar("Trocar senha")
        esperarTexto("Senha trocada!")
        // Signs in on the server directly with the new password. The status line must contain 200.
        val r = servidor.contas.rota("POST", "entrar", null,
            JSONObject().put("apelido", a).put("senha", "Outra123"), servidor.url)
        assertTrue(r.status.contains("200"))
    }

    /** Job: sign in with Discord through the zoiustream link (and a link with no token). */
    @Test fun entraPeloDiscord() {
        abrirConta()
        esperarTexto("Entrar com Discord")
        clicar("Entrar com Discord")
        // Robolectric records the activity the click started. Its data must be the Discord link.
        val aberto = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Api.LINK_DISCORD, aberto.data.toString())

        // Delivers a link to the running activity through onNewIntent, as a tap from the browser
        // would.
        fun link(uri: String) = tela.runOnUiThread {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(tela.activity, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
        // A link without a token must show the error.
        link("zoiustream://entrou")
        esperarTexto("Não deu para entrar com o Discord.")

        // With redirects off, the Location header holds the return link with the token that the
        // server hands out.
        val semSeguir = OkHttpClient.Builder().followRedirects(false).build()
        val destino = semSeguir.newCall(Request.Builder().url(Api.LINK_DISCORD).build()).execute()
            .use { it.header("Location")!! }
        link(destino)
        esperarTexto("Conta do Discord • Ouvinte do Discord")
        // The token the app stored must be the one in that link.
        assertEquals(Uri.parse(destino).getQueryParameter("token"), Api.token)
    }

    /** Rule: a strong password needs 8+ characters with upper, lower and digit. */
    @Test fun senhaForteRegras() {
        // Exactly 8 characters with upper, lower and a digit passes.
        assertTrue(senhaForte("Abcdefg1"))
        // Each word fails one rule: 7 characters, no upper case, no lower case, no digit.
        listOf("Abcdef1", "abcdefg1", "ABCDEFG1", "Abcdefgh").forEach { assertFalse(it, senhaForte(it)) }
    }

    /** Rule: the last zs= cookie wins and "zs=;" clears the session (no Cookie header). */
    @Test fun cookieDaSessao() {
        fun resposta(vararg cookies: String) = Response.Builder()
            .request(Request.Builder().url("http://x/").build()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .apply { cookies.forEach { addHeader("Set-Cookie", it) } }.build()
        // The later zs cookie wins, and the other cookie is ignored.
        Api.guardarCookie(resposta("zs=um; Path=/", "outro=x", "zs=dois; Path=/; HttpOnly"))
        assertEquals("dois", Api.token)
        // The request carries the stored token as zs=<token>.
        assertEquals("zs=dois", Api.pedido("/").build().header("Cookie"))
        // A response without zs leaves the token as it was.
        Api.guardarCookie(resposta("outro=y"))
        assertEquals("dois", Api.token)
        // An empty zs value clears the token, and the request then has no Cookie header.
        Api.guardarCookie(resposta("zs=; Path=/"))
        assertEquals("", Api.token)
        assertNull(Api.pedido("/").build().header("Cookie"))
    }
}
