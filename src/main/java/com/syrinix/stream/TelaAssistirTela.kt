package com.syrinix.stream

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** legenda do canal: titulo em cima e, se houver, subtitulo embaixo. cresce na tela cheia. */
private class TelaAssistirTela(private val canal: Canal, private val cheia: MutableState<Boolean>) {
    @Composable operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // top corners only, so with the subtitle below both form one rounded card; with no
            // subtitle the bottom stays square.
            Text(
                canal.gcTitulo,
                color = Color.Black,
                fontSize = if (cheia.value) 22.sp else 16.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier
                    .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                    .background(Cor.degrade)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            )
            // an empty subtitle draws nothing, not an empty dark strip.
            if (canal.gcSub.isNotEmpty()) {
                // 0xE6 alpha is 230/255, about 90% opaque near-black; 16sp full screen, 12sp
                // otherwise.
                Text(
                    canal.gcSub,
                    color = Color.White,
                    fontSize = if (cheia.value) 16.sp else 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                        .background(Color(0xE60A0A0A))
                        .padding(horizontal = 12.dp, vertical = 3.dp)
                )
            }
        }
    }
}
