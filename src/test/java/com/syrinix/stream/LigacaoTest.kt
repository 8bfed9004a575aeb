package com.syrinix.stream

import android.Manifest
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.webrtc.AudioTrack
import org.webrtc.Simulacao

class LigacaoTest : Base() {
    private val app get() = tela.activity.application
    private val audio get() = app.getSystemService(AudioManager::class.java)

    /**
     * A prefix plus the last 12 digits of nanoTime, so each call gives a new account name and
     * repeated sign-ups in one run do not collide.
     */
    private fun apelido() = "lg" + System.nanoTime().toString().takeLast(12)

    private fun entrar(): String {
        val a = apelido()
        lateinit var estado: Estado
        tela.runOnUiThread { estado = ViewModelProvider(tela.activity)[Estado::class.java] }
        // The app's own first account load (no session yet) must be back first, or it clears the new account.
        esperar { estado.discordLogin.value }
        // The test reads a null result from criar as "account created and signed in"; anything
        // else fails the test with that value.
        assertNull(runBlocking { estado.criar(a, "Senha123", null) })
        return a
    }

    /**
     * Matches a clickable node by its text or its content description, takes the first match, and
     * scrolls it into view before sending the click action.
     */
    private fun clicar(t: String) =
        tela.onAllNodes(hasClickAction() and (hasText(t) or hasContentDescription(t))).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Signed in, microphone allowed, "Ligar para a rádio" on Início's featured station. */
    private fun ligar(livre: Boolean = true): String {
        val a = entrar()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Waits until station 1 has nobody on air and an empty queue, so this call goes straight
        // on air; filaDepoisNoAr passes false because it has just filled the line.
        if (livre) esperar { servidor.ligacoes.noAr(1) == null && servidor.ligacoes.fila(1).isEmpty() }
        esperarTexto("Ligar para a rádio")
        clicar("Ligar para a rádio")
        return a
    }

    /**
     * The one audio track the app sends across all simulated connections; single() fails the test
     * if there is none or more than one.
     */
    private fun microfone() = Simulacao.conexoes.flatMap { it.senders }.mapNotNull { it.track() as? AudioTrack }.single()

    /** Another caller over a raw WebSocket, with its own account's session. */
    private fun outroChamador(): WebSocket {
        val ok = OkHttpClient()
        val corpo = JSONObject().put("apelido", apelido()).put("senha", "Senha123").toString()
        val zs = ok.newCall(Request.Builder().url("${servidor.url}/api/conta/criar")
            .post(corpo.toRequestBody("application/json".toMediaType())).build()).execute()
            .use { r -> Regex("zs=([^;]*)").find(r.header("Set-Cookie")!!)!!.groupValues[1] }
        val ws = ok.newWebSocket(Request.Builder().url("${servidor.url}/api/ligacao?estacao=1")
            .header("Cookie", "zs=$zs").build(), object : WebSocketListener() {})
        // A minimal offer with one Opus audio line; after it, filaDepoisNoAr sees this caller on
        // air.
        ws.send(JSONObject().put("tipo", "oferta").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n").toString())
        return ws
    }

    private val estado get() = Ligacao.estado.value

    /** Job: call a live station (CONECTANDO -> NA_RADIO); the radio stops and ignores play meanwhile. */
    @Test fun ligaEFicaNoAr() {
        esperarTexto("Ligar para a rádio")
        lateinit var e: Estacao
        // The ViewModel is read on the UI thread; station 1 is the featured station that the call
        // button targets.
        tela.runOnUiThread { e = ViewModelProvider(tela.activity)[Estado::class.java].painel.value!!.estacoes.first { it.id == 1 } }
        // Starts the radio first, so the test can check that the call stops it.
        Radio.tocar(e)
        // Delays the simulated ICE candidates by 500 ms, which keeps the call in CONECTANDO long
        // enough for the next two checks.
        Simulacao.atrasoCandidatosMs = 500
        val apelido = ligar()
        assertEquals("CONECTANDO", estado.estado)
        assertTrue(tem("Chamando a rádio..."))
        esperarTexto("VOCÊ ESTÁ NO AR!")
        assertEquals(apelido, servidor.ligacoes.noAr(1))
        assertFalse(Radio.estado.value.querTocar)
        // A second play request during the call must also leave querTocar false.
        Radio.tocar(e)
        assertFalse(Radio.estado.value.querTocar)
    }

    /** Job: wait in the queue behind another caller, then go on air when that caller hangs up. */
    @Test fun filaDepoisNoAr() {
        esperar { servidor.ligacoes.noAr(1) == null }
        val outro = outroChamador()
        esperar { servidor.ligacoes.noAr(1) != null }
        try {
            // livre = false, because waiting for a free line would never end while the other
            // caller holds it.
            ligar(livre = false)
            esperarTexto("Você está na fila")
            assertTrue(tem("Posição 1"))
            // The other caller hangs up, which frees the air, so the app's call, at position 1,
            // goes on next.
            outro.send(JSONObject().put("tipo", "desligar").toString())
            esperarTexto("VOCÊ ESTÁ NO AR!")
        } finally { outro.cancel() }
    }

    /** Job: mute and unmute (microphone track off, level 0). */
    @Test fun mudo() {
        Simulacao.nivelMicrofone = 0.8
        ligar()
        esperarTexto("VOCÊ ESTÁ NO AR!")
        esperar { estado.nivel > 0.5f }
        // The mute button is labelled "Microfone" while the microphone is live and "Mudo" while
        // muted, so these two clicks toggle the same control.
        clicar("Microfone")
        esperar { estado.nivel == 0f }
        assertFalse(microfone().enabled())
        clicar("Mudo")
        esperar { estado.nivel > 0.5f }
        assertTrue(microfone().enabled())
    }

    /** Job: choose where to hear the studio (the AudioManager communication device). */
    @Test fun escolheSaida() {
        val aparelhos = listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).mapIndexed { i, t ->
            AudioDeviceInfoBuilder.newBuilder().setType(t).build().also {
                // Sets the id inside each built device's port handle to 1 and 2, so the earpiece
                // and the speaker have different ids.
                ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(it, "mPort"), "mHandle"), "mId", i + 1)
            }
        }
        shadowOf(audio).setAvailableCommunicationDevices(aparelhos)
        ligar()
        esperarTexto("VOCÊ ESTÁ NO AR!")
        // With both devices available, a call starts on the speaker.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        clicar("Celular no ouvido")
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice?.type)
        // The earpiece choice also appears in the call state as TipoSaida.AURICULAR.
        assertEquals(TipoSaida.AURICULAR, estado.saida?.tipo)
    }

    /** Jobs: hang up from the screen, then "Ligar de novo". */
    @Test fun desligaELigaDeNovo() {
        ligar()
        esperarTexto("VOCÊ ESTÁ NO AR!")
        clicar("Desligar")
        esperarTexto("Você desligou.")
        // The server must first let go of the old call, or "Ligar de novo" would land behind it.
        esperar { servidor.ligacoes.noAr(1) == null }
        clicar("Ligar de novo")
        esperarTexto("VOCÊ ESTÁ NO AR!")
    }

    /** Jobs: the notification (with the station's name) and its "Desligar", then "Fechar". */
    @Test fun desligaPelaNotificacaoEFecha() {
        ligar()
        esperarTexto("VOCÊ ESTÁ NO AR!")
        // A fresh service, started with an empty intent, puts up the ongoing-call notification for
        // the current call.
        val servico = Robolectric.buildService(LigacaoServico::class.java, Intent()).create().startCommand(0, 1).get()
        val n = shadowOf(servico).lastForegroundNotification
        assertEquals("98.5 FM • Central FM", n.extras.getString("android.text"))
        // The "Desligar" action must be a service PendingIntent; its saved intent, sent to a new
        // service instance, hangs up.
        val desligar = shadowOf(n.actions.single { it.title == "Desligar" }.actionIntent)
        assertTrue(desligar.isServiceIntent)
        Robolectric.buildService(LigacaoServico::class.java, desligar.savedIntent).create().startCommand(0, 2)
        esperarTexto("Você desligou.")
        clicar("Fechar")
        esperarTexto("Ligar para a rádio")
        // Half a second later the call button must still be there, so nothing brings the
        // ended-call screen back.
        avancar(500)
        assertTrue(tem("Ligar para a rádio"))
    }

    /** Job: leave a message for a station that is off air. */
    @Test fun recado() {
        esperarTexto("Ligar para a rádio")
        // Station 1 is taken off air for this test and put back live in finally, even when an
        // assertion fails.
        servidor.mudarEstacao(1, aoVivo = false)
        try {
            val a = ligar()
            esperarTexto("Deixe seu recado")
            clicar("Enviar recado")
            esperarTexto("Recado enviado! O estúdio vai ouvir.")
            // The server must hold the message under the new account's name and station 1.
            assertTrue(servidor.recados.any { it.apelido == a && it.estacao == 1 })
        } finally { servidor.mudarEstacao(1, aoVivo = true) }
    }

    /** Job: calling signed out asks to sign in and opens the Conta tab. */
    @Test fun semConta() {
        esperarTexto("Ligar para a rádio")
        clicar("Ligar para a rádio")
        esperarTexto("Entre na sua conta para ligar.")
        assertTrue(tem("Entre para ligar para a rádio ao vivo."))
        // Without an account, no call is started at all.
        assertFalse(Ligacao.ativa)
        // The tabs stay right after that jump: Início shows Início, also after Rádios and after Conta.
        for (antes in listOf(null, "Rádios", "Conta")) {
            // For each case, clicks the earlier tab (if any) and then Início, and Início must show
            // its own content and not the sign-in prompt.
            for (aba in listOfNotNull(antes, "Início")) tela.onAllNodesWithText(aba).onFirst().performClick()
            esperarTexto("Na TV agora")
            assertFalse(tem("Entre para ligar para a rádio ao vivo."))
        }
    }

    /** The studio's connection dropping mid-call ends the call with a message. */
    @Test fun servidorCai() {
        ligar()
        esperarTexto("VOCÊ ESTÁ NO AR!")
        // Stopping the test server cuts the studio connection during the call.
        servidor.parar()
        esperarTexto("Não deu para falar com o estúdio.")
        assertFalse(Ligacao.ativa)
    }
}
