/*
 * Hosts the MediaSession that exposes the radio. onCreate prepares the cover bytes, builds the
 * player on the main looper, links Radio changes to player refreshes, and registers the session.
 * onDestroy undoes this in the opposite order.
 */
package com.syrinix.stream

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import java.io.ByteArrayOutputStream

/**
 * Serviço que hospeda a MediaSession da rádio.
 */
class RadioServico : MediaSessionService() {

    private var sessao: MediaSession? = null

    override fun onCreate() {
        super.onCreate()

        // The logo is decoded and encoded as PNG bytes once here, then reused in every metadata
        // snapshot the player builds.
        val capa = ByteArrayOutputStream().also { saida ->
            BitmapFactory.decodeResource(resources, R.drawable.logo_grande)
                .compress(Bitmap.CompressFormat.PNG, 90, saida)
        }.toByteArray()

        val player = RadioPlayer(Looper.getMainLooper(), capa)
        // Each change reported by Radio invalidates the player state, so the notification follows
        // the radio.
        Radio.aoMudar = { player.atualizar() }

        // Tocar na notificação abre a tela principal.
        val entrar = PendingIntent.getActivity(
            this,
            0,
            Intent(this, Principal::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        sessao = MediaSession.Builder(this, player)
            .setSessionActivity(entrar)
            .build()
            .also(::addSession)
    }

    /**
     * Every controller gets the same session; after onDestroy this is null.
     */
    override fun onGetSession(info: MediaSession.ControllerInfo): MediaSession? = sessao

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Tocando, continua por baixo. Parado, o serviço se encerra.
        if (!Radio.estado.value.querTocar) stopSelf()
    }

    override fun onDestroy() {
        // The hook is cleared first so Radio cannot refresh a player that is about to be released.
        Radio.aoMudar = null
        sessao?.run {
            // The session does not release the player, so it is released here before the session
            // itself.
            player.release()
            release()
        }
        sessao = null
        super.onDestroy()
    }
}
