/*
 * Checks that horaDe and diaDe format epoch milliseconds in Brasília time, and that Painel.agora
 * moves the server's clock forward by the local time that has passed.
 */
package com.syrinix.stream

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The time rules the schedule and the home screen rest on (Brasília time, not the phone's). */
class HorasTest {
    private val fuso = ZoneId.of("America/Sao_Paulo")
    private fun ms(d: LocalDate, h: Int, m: Int) = d.atTime(h, m).atZone(fuso).toInstant().toEpochMilli()

    @Test fun horaEDia() {
        val hoje = LocalDate.now(fuso)
        assertEquals("09:05", horaDe(ms(hoje, 9, 5)))
        // 03:00 UTC must come out as 00:00, so the format uses the São Paulo offset rather than
        // UTC or the device's zone.
        assertEquals("00:00", horaDe(java.time.Instant.parse("2026-03-10T03:00:00Z").toEpochMilli()))
        assertEquals("Hoje", diaDe(ms(hoje, 23, 59)))
        assertEquals("Amanhã", diaDe(ms(hoje.plusDays(1), 0, 1)))
        val outro = hoje.minusDays(1)
        assertEquals("%02d/%02d".format(outro.dayOfMonth, outro.monthValue), diaDe(ms(outro, 12, 0)))
    }

    @Test fun horaDoServidorAnda() {
        // The server clock reads 1,000,000 ms, taken 2,000 ms ago locally, so agora() should give
        // 1,002,000 plus the few milliseconds the test itself takes.
        val p = Painel(emptyList(), emptyList(), 1_000_000L, System.currentTimeMillis() - 2_000, "")
        assertTrue(p.agora() - 1_002_000L in 0..500)
    }
}
