/*
 * Tests the live radio player through the UI, the Radio object's state, RadioServico's media
 * session and Whep on its own. The server side is read through servidor's counters: listening
 * heartbeats per station, the last station reported and open WHEP sessions keyed "radio/<id>". The
 * WebRTC side is read through Simulacao.conexoes, with knobs to delay candidates, delay the WHEP
 * answer or stop packets. Time moves with avancar, plus a short real sleep where network calls
 * must land.
 */
package com.syrinix.stream

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.webrtc.Simulacao

class RadioTest : Base() {

    private val radio get() = Radio.estado.value
    /**
     * The number of listening heartbeats the server has had for a station, or 0 before the first
     * one.
     */
    private fun ouvintes(id: Int) = servidor.ouvindoContagem[id] ?: 0
    /**
     * The WHEP sessions open on the server for that station's radio path, or 0 when there are
     * none.
     */
    private fun sessoes(id: Int) = servidor.sessoesWhep["radio/$id"] ?: 0
    private fun girando() = tela.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
        .fetchSemanticsNodes().isNotEmpty()

    private fun playDoDestaque() {
        esperarTexto("98.5")
        // The play control is a clickable node inside the card showing "98.5", leaving out the
        // call button, whose text contains "Ligar".
        tela.onNode(hasClickAction() and hasAnyAncestor(hasText("98.5")) and !hasText("Ligar", substring = true))
            .performClick()
    }

    /**
     * Playing only counts when the UI state, the single WHEP session and the server's last
     * heartbeat all point at the same station.
     */
    private fun tocandoCom(id: Int) = radio.tocando && radio.estacao?.id == id && sessoes(id) == 1 &&
        servidor.ouvindoUltimo == id

    /** Play from Início: spinner while connecting, then playing with heartbeats; tapping again pauses, also while the WHEP POST is in flight. */
    @Test fun tocaDoInicioComBatidaEPausa() {
        val antes = ouvintes(1)
        // A 1 s candidate delay keeps the player in the connecting state, so querTocar is set,
        // tocando is not, and the spinner shows.
        Simulacao.atrasoCandidatosMs = 1_000
        playDoDestaque()
        assertTrue(radio.querTocar && !radio.tocando && girando())
        esperar { tocandoCom(1) }
        assertFalse(girando())
        val uma = ouvintes(1)
        avancar(10_000)
        // A real 300 ms pause, so the heartbeats due in the advanced 10 s reach the server before
        // they are counted.
        Thread.sleep(300)
        assertTrue(uma > antes && ouvintes(1) - uma in 1..3)

        playDoDestaque()
        // Pausing reports station 0 to the server and closes the WHEP session.
        esperar { servidor.ouvindoUltimo == 0 && sessoes(1) == 0 }
        assertFalse(radio.querTocar || radio.tocando)
        val parado = ouvintes(1)
        // While paused, six more seconds bring no more heartbeats.
        avancar(6_000)
        assertEquals(parado, ouvintes(1))

        servidor.atrasoWhepMs = 1_500
        playDoDestaque()
        // With the WHEP answer held back 1.5 s, the session exists on the server but nothing plays
        // yet.
        esperar { sessoes(1) == 1 && !radio.tocando }
        playDoDestaque()
        // Tapping during that wait closes the session; two seconds later, after the late answer,
        // no peer connection is left.
        esperar { sessoes(1) == 0 }
        avancar(2_000)
        assertTrue(Simulacao.conexoes.isEmpty())
    }

    /** Play from Rádios, then tap another station: the first session ends and the second plays. */
    @Test fun tocaDaListaETrocaDeEstacao() {
        esperarTexto("98.5")
        tela.onNodeWithText("Rádios").performClick()
        Simulacao.atrasoCandidatosMs = 1_000
        tela.onNodeWithText("98.5 FM").performClick()
        assertTrue(girando())
        esperar { tocandoCom(1) }
        assertFalse(girando())

        tela.onNodeWithText("101.3 FM").performClick()
        // Switching closes station 1's session and leaves exactly one peer connection, for station
        // 2.
        esperar { tocandoCom(2) && sessoes(1) == 0 }
        assertEquals(1, Simulacao.conexoes.size)
    }

    /** Packets stall: the connection is dropped and a new WHEP session brings the sound back. */
    @Test fun fluxoParadoReconecta() {
        playDoDestaque()
        esperar { tocandoCom(1) }
        val velha = Simulacao.conexoes.single()
        // Stops simulated packets on the live connection, so the player must notice the stall on
        // its own.
        Simulacao.fluxoParado = true
        val inicio = SystemClock.uptimeMillis()
        esperar(20_000) { Simulacao.conexoes.singleOrNull()?.let { it !== velha } == true }
        // The new connection must appear between 6 and 16 seconds after the stall.
        assertTrue(SystemClock.uptimeMillis() - inicio in 6_000..16_000)
        Simulacao.fluxoParado = false
        esperar { tocandoCom(1) }
        assertNotSame(velha, Simulacao.conexoes.single())
        // Reconnecting keeps the user's wish to play.
        assertTrue(radio.querTocar)
    }

    /** RadioServico's session shows the station (connecting, then playing) and takes a pause from the system. */
    @Test fun servicoMostraEstacaoEPausaPeloSistema() {
        val servico = Robolectric.buildService(RadioServico::class.java).create()
        try {
            // A test-only controller, so the service's session and its player can be reached
            // without a real media controller.
            val info = MediaSession.ControllerInfo.createTestOnlyControllerInfo("t", 0, 0, 0, 0, false, Bundle())
            val player = servico.get().onGetSession(info)!!.player
            assertEquals(Player.STATE_IDLE, player.playbackState)
            Simulacao.atrasoCandidatosMs = 1_000
            playDoDestaque()
            assertEquals("98.5 FM • Central FM", player.mediaMetadata.title.toString())
            assertEquals("Conectando...", player.mediaMetadata.artist.toString())
            // While connecting, the player shows buffering with playWhenReady on, and the artist
            // line says "Conectando...".
            assertEquals(Player.STATE_BUFFERING, player.playbackState)
            assertTrue(player.playWhenReady)
            esperar { tocandoCom(1) }
            assertEquals(Player.STATE_READY, player.playbackState)
            assertEquals("AO VIVO com Lúcia Moraes, Beto Ramos", player.mediaMetadata.artist.toString())

            // A pause from the system side must stop the radio, send station 0 and close the WHEP
            // session, while the player stays READY.
            player.pause()
            esperar { !radio.querTocar && servidor.ouvindoUltimo == 0 && sessoes(1) == 0 }
            assertFalse(player.playWhenReady)
            assertEquals(Player.STATE_READY, player.playbackState)
        } finally {
            servico.destroy()
        }
    }

    /** A panel refresh replaces the station object but keeps the connection. */
    @Test fun atualizarNaoReconecta() {
        playDoDestaque()
        esperar { tocandoCom(1) }
        val conexao = Simulacao.conexoes.single()
        val e = radio.estacao!!
        // The new list holds another station under id 2 and station 1 with a new track; Radio must
        // pick up the entry with the same id.
        Radio.atualizar(listOf(e.copy(id = 2, nome = "Outra"), e.copy(tocandoAgora = "Nova")))
        avancar(2_000)
        // The station object is replaced by the one with the same id, while the connection object
        // stays the same.
        assertEquals(e.copy(tocandoAgora = "Nova"), radio.estacao)
        assertTrue(radio.querTocar && radio.tocando)
        assertSame(conexao, Simulacao.conexoes.single())
        assertEquals(1, sessoes(1))
    }

    /** On air and the status text: live (with or without hosts), auto DJ with a track, off air. */
    @Test fun estacaoNoArEEstadoTexto() {
        // Base case, shown by the copies below: not live, no auto DJ, no track and no hosts.
        val e = Estacao(9, "N", "90.1", "", 0, false, emptyList(), false, "", true)
        assertFalse(e.noAr); assertEquals("Fora do ar", e.estadoTexto)
        val dj = e.copy(autoDj = true)
        assertFalse(dj.noAr); assertEquals("Fora do ar", dj.estadoTexto)
        val musica = dj.copy(tocandoAgora = "Faixa")
        // Auto DJ counts as on air only while a track is named, and then the track is the status
        // text.
        assertTrue(musica.noAr); assertEquals("Faixa", musica.estadoTexto)
        val vivo = musica.copy(aoVivo = true)
        assertTrue(vivo.noAr); assertEquals("AO VIVO", vivo.estadoTexto)
        // Hosts are joined with ", " after "AO VIVO com".
        assertEquals("AO VIVO com A, B", vivo.copy(apresentadores = listOf("A", "B")).estadoTexto)
    }

    /** An unknown station: the media server answers 404 on every try (about 8 s of retries), then conectar gives false, opening nothing. */
    @Test fun whepEstacaoDesconhecidaFalha() {
        val w = Whep("radio/999", false, {}, {})
        val inicio = System.nanoTime()
        // withTimeout(15 s) keeps the test from hanging if the retries never stop; conectar must
        // return false.
        assertFalse(runBlocking { withTimeout(15_000) { w.conectar() } })
        // More than 7 seconds must pass, so the 404 is retried and not given up on at once.
        assertTrue(System.nanoTime() - inicio > 7_000_000_000)
        w.fechar()
        assertTrue(servidor.sessoesWhep.isEmpty())
        assertTrue(Simulacao.conexoes.isEmpty())
    }
}
