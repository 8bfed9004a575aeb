package com.syrinix.stream

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.Simulacao
import servidor.ServidorFalso

/** The app as Android starts it (App, then Principal), against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class Base {
    @get:Rule val tela = createAndroidComposeRule<Principal>()

    fun tem(texto: String) = tela.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits (real time, at most [ms]) for [condicao], moving Robolectric's clock on meanwhile. */
    fun esperar(ms: Long = 10_000, condicao: () -> Boolean) {
        val fim = System.nanoTime() + ms * 1_000_000
        while (!condicao()) {
            check(System.nanoTime() < fim) { "condition not met in $ms ms" }
            avancar(100)
        }
    }

    fun esperarTexto(texto: String, ms: Long = 10_000) = esperar(ms) { tem(texto) }

    /** Moves Robolectric's clock (delays on the main thread) on by [ms], in small steps, so real threads keep up. */
    fun avancar(ms: Long, passo: Long = 250) {
        var falta = ms
        while (falta > 0) {
            val p = minOf(passo, falta)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(p))
            Thread.sleep(20)
            tela.waitForIdle()
            falta -= p
        }
    }

    @After fun limparBase() {
        Ligacao.fechar()
        Radio.limpar()
        Simulacao.restaurar()
        servidor.atrasoWhepMs = 0
        if (!servidor.rodando) servidor.iniciar()
        servidor.painel.recarregar()
    }

    companion object {
        val servidor = ServidorFalso()

        @BeforeClass @JvmStatic fun subir() {
            if (!servidor.rodando) System.setProperty("stream.servidor", servidor.iniciar())
        }
    }
}
