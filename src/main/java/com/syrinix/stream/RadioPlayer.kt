/*
 * Presents the app-wide Radio state to the system as a Media3 player, so media controls can show
 * and drive the live stream. getState rebuilds a full snapshot from Radio.estado.value each time
 * the base class asks for one, and atualizar makes it ask again. Play, pause and stop requests go
 * straight to Radio, and the new state arrives only through that refresh.
 */
package com.syrinix.stream

import android.os.Looper
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Expõe o [Radio.estado] para o sistema como um player de mídia.
 *
 * Um único item de playlist, dinâmico, representa a rádio ao vivo.
 */
class RadioPlayer(
    looper: Looper,
    private val capa: ByteArray?,
) : SimpleBasePlayer(looper) {

    override fun getState(): State {
        val estado = Radio.estado.value
        val estacao = estado.estacao

        // Only play/pause, stop and reading the item, metadata and timeline are offered, so
        // controllers show no seek or skip buttons.
        val comandos = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_PLAY_PAUSE,
                Player.COMMAND_STOP,
                Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
                Player.COMMAND_GET_METADATA,
                Player.COMMAND_GET_TIMELINE,
            )
            .build()

        val base = State.Builder()
            .setAvailableCommands(comandos)
            .setPlayWhenReady(estado.querTocar, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)

        // With no station there is no playlist at all, only an idle state.
        if (estacao == null) {
            return base.setPlaybackState(Player.STATE_IDLE).build()
        }

        // The artist line reads "Conectando..." under the same condition that reports buffering
        // below.
        val metadados = MediaMetadata.Builder()
            .setTitle(estacao.titulo)
            .setArtist(if (estado.querTocar && !estado.tocando) "Conectando..." else estacao.estadoTexto)
            .setStation(estacao.nome)
            .setArtworkData(capa, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .setIsPlayable(true)
            .build()

        // The id comes from the station, so station 7 gives "estacao-7"; it is marked dynamic
        // because the live item has no fixed content.
        val item = MediaItemData.Builder("estacao-${estacao.id}")
            .setMediaMetadata(metadados)
            .setIsDynamic(true)
            .build()

        // Enquanto a conexão não chega, mostra "carregando" em vez de pronto.
        val reproducao = if (estado.querTocar && !estado.tocando) {
            Player.STATE_BUFFERING
        } else {
            Player.STATE_READY
        }

        return base
            .setPlaylist(listOf(item))
            .setPlaybackState(reproducao)
            .build()
    }

    /**
     * The future is already done, but the player changes only after Radio reacts and atualizar
     * triggers a new getState.
     */
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        if (playWhenReady) Radio.retomar() else Radio.pausar()
        return Futures.immediateVoidFuture()
    }

    /**
     * Stop is handled as a pause.
     */
    override fun handleStop(): ListenableFuture<*> {
        Radio.pausar()
        return Futures.immediateVoidFuture()
    }

    /**
     * Must run after every change to Radio.estado, because getState is not re-read otherwise.
     */
    fun atualizar() = invalidateState()
}
