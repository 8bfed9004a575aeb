package com.syrinix.stream

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shell and its list screens (Início, Rádios, TV, Programação), against the stand-in server. */
class ListasTest : Base() {

    private fun aba(nome: String) = tela.onAllNodesWithText(nome).onFirst().performClick()

    /** Início: status badge, featured station, "Na TV agora" and "Próximos filmes". */
    @Test fun inicio() {
        esperarTexto("Na TV agora")
        assertTrue(tem("1 RÁDIO AO VIVO • 2 CANAIS NO AR"))
        assertTrue(tem("● AO VIVO AGORA") && tem("Central FM") && tem("AO VIVO com Lúcia Moraes, Beto Ramos"))
        assertTrue(tem("Central TV") && tem("Passando: Filme: O Caminho de Casa"))
        assertTrue(tem("Próximos filmes") && tem("Final do Campeonato Estadual"))
    }

    /** Moving between the tabs: each shows its header and list, and Início comes back. */
    @Test fun abas() {
        esperarTexto("Na TV agora")
        aba("Rádios")
        esperarTexto("2 no ar agora")
        assertTrue(tem("Central Hits") && tem("Banda Aurora - Noite de Verão"))
        aba("TV")
        esperarTexto("CANAL")
        assertTrue(tem("2 no ar agora") && tem("Central TV"))
        aba("Início")
        esperarTexto("Na TV agora")
        assertFalse(tem("no ar agora"))
    }

    /** Programação: today's grid merged with the agenda, the item on air marked. */
    @Test fun programacao() {
        val fuso = ZoneId.of("America/Sao_Paulo")
        // Off 23:59 and 00:00, so the agenda item stays today and apart from the 00:00 slot.
        while (ZonedDateTime.now(fuso).let { it.hour * 60 + it.minute } in setOf(0, 23 * 60 + 59)) Thread.sleep(1_000)
        val inicio = ZonedDateTime.now(fuso).truncatedTo(ChronoUnit.MINUTES)
        val hora = "%02d:%02d".format(inicio.hour, inicio.minute)
        servidor.canal(1) {
            it.put("grade", JSONArray().put(JSONObject().put("hora", "00:00").put("titulo", "Madrugada Zero"))
                .put(JSONObject().put("hora", hora).put("titulo", "Slot Trocado")))
            it.put("agendaLista", JSONArray().put(JSONObject().put("quando", inicio.toInstant().toEpochMilli())
                .put("titulo", "Filme da Hora").put("classificacao", "L")))
        }
        esperarTexto("Na TV agora")
        aba("Programação")
        esperarTexto("Hoje • horário de Brasília")
        esperarTexto("Filme da Hora")
        assertTrue(tem("Madrugada Zero") && tem("AGORA") && tem(hora))
        assertFalse(tem("Slot Trocado"))
    }

    /** The 8-second refresh brings the server's changes to the screen. */
    @Test fun atualiza() {
        esperarTexto("Na TV agora")
        aba("Rádios")
        esperarTexto("Banda Aurora")
        servidor.mudarEstacao(2, tocandoAgora = "Faixa Nova - Agora")
        avancar(8_500)
        esperarTexto("Faixa Nova - Agora")
    }

    /** No internet: the notice shows, and its retry clears it once the server is back. */
    @Test fun semInternet() {
        esperarTexto("Na TV agora")
        servidor.parar()
        avancar(8_500)
        esperarTexto("Sem internet")
        assertTrue(tem("Na TV agora"))
        servidor.iniciar()
        tela.onNodeWithText("Tentar de novo").performClick()
        esperar { !tem("Sem internet") }
    }

    /** Estado.aviso is shown to the user, then cleared. */
    @Test fun aviso() {
        esperarTexto("Na TV agora")
        val estado = ViewModelProvider(tela.activity)[Estado::class.java]
        tela.runOnUiThread { estado.aviso.value = "Aviso de teste" }
        esperarTexto("Aviso de teste")
        esperar { tela.mainClock.advanceTimeBy(1_000); estado.aviso.value == null && !tem("Aviso de teste") }
        assertNull(estado.aviso.value)
    }

    /** The home badge's branches: AutoDJ only, then nothing on air. */
    @Test fun seloDoInicio() {
        esperarTexto("Na TV agora")
        servidor.mudarEstacao(1, aoVivo = false)
        avancar(8_500)
        esperarTexto("2 CANAIS NO AR • AUTODJ TOCANDO")
        servidor.mudarEstacao(2, tocandoAgora = "")
        (1..3).forEach { servidor.mudarCanal(it, transmitindo = false) }
        avancar(8_500)
        esperarTexto("FORA DO AR AGORA")
        assertTrue(tem("EM DESTAQUE"))
    }
}
