/*
 * Draws one row of a schedule list: a time, a title with an optional status label, and a rating
 * badge when a film is attached. Background and border share one colour precedence, while passou
 * only dims the texts. So a past scheduled row keeps its highlighted background.
 */
package com.syrinix.stream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LinhaProgramacao(agendado: Agendado?, agora: Boolean, passou: Boolean, hora: String, titulo: String) {
    // A non-null agendado wins over agora, so a row that is both current and scheduled gets the
    // gold tint, not the orange one.
    val fundo = when {
        agendado != null -> Color(0x22FFC000)
        agora -> Color(0x22FF7A00)
        else -> Cor.cartao
    }
    val borda = when {
        agendado != null -> Color(0x66FFC000)
        agora -> Color(0x66FF7A00)
        else -> Cor.borda
    }
    Row(
        Modifier
            .padding(horizontal = 20.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(fundo)
            .border(1.dp, borda, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            hora, color = when {
                // passou is checked first here, so a past scheduled slot shows a dimmed time while
                // its background stays gold.
                passou -> Cor.apagado
                agendado != null -> Color(0xFFFFC000)
                else -> Cor.texto
            },
            fontSize = 17.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.width(58.dp)
        )
        Column(Modifier.weight(1f)) {
            Text(
                titulo, color = if (passou) Cor.apagado else Cor.texto,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // Unlike the colours, agora wins here: a current scheduled row shows AGORA and not the
            // film label.
            if (agora) Text(
                "AGORA", color = Cor.laranja2, fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold
            )
            else if (agendado != null) Text(
                "Filme agendado", color = Color(0xFFFFC000), fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The badge depends only on agendado, regardless of agora or passou.
        if (agendado != null) Classificacao(agendado.classificacao, 26.dp)
    }
}
