/*
 * Tests the TV screen under Robolectric: opening a channel from the TV tab or from a "#tv=<id>"
 * link, the video view, the mute, full-screen and back controls, and the off-air and countdown
 * cards. The channel data comes from servidor; atualizarPainel forces a panel reload after each
 * server change, so the screen sees it. Video is detected by finding a SurfaceViewRenderer in the
 * view tree and checking its fontes, and audio through the received tracks on Simulacao's
 * connections.
 */
package com.syrinix.stream

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.webrtc.AudioTrack
import org.webrtc.Simulacao
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class TvTest : Base() {
    /**
     * Each test starts only once the first panel has loaded.
     */
    @Before fun painel() = esperar { estado().painel.value != null }

    private fun estado() = ViewModelProvider(tela.activity)[Estado::class.java]

    private fun atualizarPainel() {
        val antes = estado().painel.value
        tela.runOnUiThread { estado().tentarDeNovo() }
        // Waits for a new panel object; the reference check passes even when the new panel's data
        // is equal to the old one.
        esperar { estado().painel.value !== antes }
    }

    private fun link(id: Int) = tela.runOnUiThread {
        // A VIEW intent for the site's TV page with the fragment tv=<id>, sent to the running
        // activity as a new intent.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("$SITE/tv#tv=$id"))
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tela.activity, i)
    }

    private fun voltar() = tela.runOnUiThread { tela.activity.onBackPressedDispatcher.onBackPressed() }

    private fun renderer(v: View = tela.activity.window.decorView): SurfaceViewRenderer? =
        v as? SurfaceViewRenderer ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { renderer(g.getChildAt(it)) } }

    /**
     * Audio tracks only from connections that also receive video, so a radio connection's audio is
     * never counted.
     */
    private fun audios() = Simulacao.conexoes.filter { pc -> pc.receivers.any { it.track() is VideoTrack } }
        .flatMap { pc -> pc.receivers.mapNotNull { it.track() as? AudioTrack } }

    private fun controle(desc: String) {
        // When no node has that description, taps the "Ao vivo do estúdio central" text first,
        // then clicks the control.
        if (tela.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isEmpty())
            tela.onNodeWithText("Ao vivo do estúdio central").performClick()
        tela.onNodeWithContentDescription(desc).performClick()
        tela.waitForIdle()
    }

    private fun assistirNoAr() {
        link(1)
        // Video counts as shown once the renderer has a source track and the "Sintonizando..."
        // text has gone.
        esperar { renderer()?.fontes?.isNotEmpty() == true && !tem("Sintonizando...") }
    }

    /** Job: tapping an on-air channel plays its video and counts the viewer. */
    @Test fun assisteCanalNoAr() {
        val antes = servidor.assistindoContagem[1] ?: 0
        // A 1 s candidate delay keeps "Sintonizando..." on screen long enough to be seen.
        Simulacao.atrasoCandidatosMs = 1000
        atualizarPainel()
        tela.onNodeWithText("TV").performClick()
        tela.onAllNodesWithText("Central TV").onFirst().performClick()
        esperarTexto("Sintonizando...")
        esperar { renderer()?.fontes?.isNotEmpty() == true && !tem("Sintonizando...") }
        esperar { (servidor.assistindoContagem[1] ?: 0) > antes }
        // Exactly one WHEP session is open for the channel's path "web/1".
        assertEquals(1, servidor.sessoesWhep["web/1"] ?: 0)
        assertTrue(tem("Ao vivo do estúdio central") && tem("Chuva forte") && tem("14"))
        tela.onNodeWithContentDescription("Central TV ao vivo").assertExists()
    }

    /** Job: mute silences the channel's audio, unmute brings it back. */
    @Test fun mudoEReativar() {
        assistirNoAr()
        esperar { audios().isNotEmpty() }
        controle("Mudo")
        // Mute sets the volume of every received audio track to 0; unmute sets it back above 0.
        esperar { audios().all { it.volume == 0.0 } }
        controle("Reativar som")
        esperar { audios().all { it.volume > 0.0 } }
    }

    /** Job: full screen turns to landscape and hides the details, also after the rotation recreates the activity; back undoes it. */
    @Test fun telaCheiaEVolta() {
        assistirNoAr()
        tela.onNodeWithText("Assistir em tela cheia").performClick()
        esperar { tela.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        assertFalse(tem("Assistir em tela cheia") || tem("Passando"))
        // Recreating the activity must keep both full screen and the landscape request.
        tela.activityRule.scenario.recreate()
        esperar { tela.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        assertFalse(tem("Assistir em tela cheia"))
        voltar()
        // Back clears the orientation request and brings the details back.
        esperar { tela.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        assertTrue(tem("Assistir em tela cheia") && tem("Central TV"))
    }

    /** Job: leaving sends presence 0 and closes the WHEP session. */
    @Test fun sairZeraPresenca() {
        assistirNoAr()
        esperar { servidor.sessoesWhep["web/1"] == 1 && servidor.assistindoUltimo == 1 }
        controle("Voltar")
        // Leaving sends presence 0, and the server's entry for "web/1" is removed, not set to 0.
        esperar { servidor.assistindoUltimo == 0 && servidor.sessoesWhep["web/1"] == null }
    }

    /** Job: the off-air card, with the scheduled item, with the channel's text, and "Já voltamos!". */
    @Test fun foraDoAr() {
        // Schedules an item five minutes ahead on channel 3.
        servidor.mudarCanal(3, agendadoEmMs = 300_000, agendadoTitulo = "Pré-jogo")
        atualizarPainel()
        // The expected line is built from the panel's own timestamp with the same diaDe and horaDe
        // the screen uses.
        val quando = estado().painel.value!!.canais.first { it.id == 3 }.agendado!!.quando
        link(3)
        esperarTexto("CANAL 21 • Central Esportes")
        assertTrue(tem("${diaDe(quando)} às ${horaDe(quando)}: Pré-jogo"))
        // Without a scheduled item, the card falls back to the generic off-air text.
        servidor.canal(3) { it.remove("agendado") }
        atualizarPainel()
        esperarTexto("Fora do ar agora. Volta mais tarde")
        servidor.mudarCanal(2, transmitindo = false)
        atualizarPainel()
        link(2)
        esperarTexto("CANAL 12 • Central Filmes")
        // Channel 2, when not transmitting, shows "Já voltamos!" and does not try to tune in.
        assertTrue(tem("Já voltamos!") && !tem("Sintonizando..."))
    }

    /** Job: the countdown in the last seconds before a scheduled item, then the video. */
    @Test fun contagemAntesDoAgendado() {
        // Channel 3 is not transmitting, with an item four seconds ahead, which is inside the
        // countdown window.
        servidor.mudarCanal(3, transmitindo = false, agendadoEmMs = 4000, agendadoTitulo = "Final")
        atualizarPainel()
        link(3)
        esperarTexto("começa em")
        assertTrue(tem("FINAL"))
        // Up to 15 s for the countdown to end and the video to start.
        esperar(15_000) { renderer()?.fontes?.isNotEmpty() == true && !tem("começa em") }
    }

    /** Job: a #tv=<id> link opens that channel (its name stands for a missing logo); an unknown id says so. */
    @Test fun linkAbreCanal() {
        link(2)
        esperarTexto("Filme: O Caminho de Casa")
        // Without a logo, the name appears twice on screen and no "ao vivo" image description
        // exists.
        assertEquals(2, tela.onAllNodesWithText("Central Filmes").fetchSemanticsNodes().size)
        tela.onNodeWithContentDescription("Central Filmes ao vivo").assertDoesNotExist()
        esperar { servidor.sessoesWhep["web/2"] == 1 }
        // An id that is not in the panel gives the not-found message.
        link(99)
        esperarTexto("Canal não encontrado.")
    }
}
