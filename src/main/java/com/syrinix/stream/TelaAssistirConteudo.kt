/*
 * Draws the overlay laid over a playing channel: a top bar with a back button and the channel
 * number and name, and a bottom-right pair of sound and fullscreen toggles. All of its state comes
 * from the caller as shared MutableState holders, so a tap here changes the same values the caller
 * reads. The back button does not change the touch counter, but every sound or fullscreen tap adds
 * one to it.
 */
package com.syrinix.stream

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fullscreen, mute and the touch counter are owned by the caller and only written here, so the
 * overlay redraws whenever the caller changes any of them.
 */
@Composable
internal fun AnimatedVisibilityScope.TelaAssistirConteudo(
    canal: Canal,
    cheia: MutableState<Boolean>,
    mudo: MutableState<Boolean>,
    toque: MutableIntState,
    voltar: () -> Unit
) {
    // The gradient is dark at the top and bottom edges and clear in the middle, which keeps the
    // white title and icons readable over the video.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.6f),
                        Color.Transparent,
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.6f)
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
        ) {
            BotaoIcone(Icons.Rounded.ArrowBack, "Voltar") {
                // In fullscreen, back only leaves fullscreen, so getting out of this screen from
                // fullscreen takes two back taps.
                if (cheia.value) cheia.value = false
                else voltar()
            }

            Text(
                "CANAL ${canal.numero} • ${canal.nome}",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp)
        ) {
            BotaoIcone(
                if (mudo.value) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp,
                "Som"
            ) {
                // The icon is chosen from the same value, so it shows the new state once this
                // toggles.
                mudo.value = !mudo.value
                toque.value++
            }
            BotaoIcone(
                if (cheia.value) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                "Tela cheia"
            ) {
                // Each toggle adds one to the counter, so two taps move it from, say, 3 to 5.
                cheia.value = !cheia.value
                toque.value++
            }
        }
    }
}
