/*
 * A Compose call screen that draws one snapshot of Ligacao.estado and re-reads the value from
 * relogio(250) as "now" to show elapsed or remaining milliseconds. The state string picks the
 * title, subtitle, ring colour, timer and which buttons appear, with "FIM" and any unlisted state
 * treated as an ended call. User actions go straight to Ligacao (mudo, escolherSaida, desligar,
 * fechar), and the new state flows back through estado. Navigation away goes through voltar, and
 * ligarDeNovo takes a station id, with fechar called before either when the call has ended.
 */
package com.syrinix.stream

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.PhoneInTalk
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Integer division drops the sub-second part and negatives clamp to zero, so 125999 gives "2:05"
 * and -300 gives "0:00"; minutes are not wrapped into hours, so 3600000 gives "60:00".
 */
private fun mmss(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

@Composable
fun TelaLigacao(ligarDeNovo: (Int) -> Unit, voltar: () -> Unit) {
    val c by Ligacao.estado.collectAsState()
    val agora = relogio(250)
    // In any state Back calls voltar, but fechar runs only after the call has ended, so backing
    // out during a live call leaves the call to Ligacao.
    BackHandler { if (c.estado == "FIM") Ligacao.fechar(); voltar() }
    // When the call is no longer open, voltar is called during composition and the early return
    // skips the rest of the screen.
    if (!c.aberta) { voltar(); return }

    // For FILA the subtitle is built from optional parts: posicao 3 with ocupada true gives
    // "Posição 3. A linha está ocupada agora. Fique ouvindo...", and posicao 0 drops the position
    // sentence. The else branch covers FIM and any other string, falling back to a default message
    // when c.msg is empty, and leaves the subtitle empty so it is not drawn.
    val (titulo, sub, corAnel) = when (c.estado) {
        "FILA" -> Triple(
            "Você está na fila",
            (if (c.posicao > 0) "Posição ${c.posicao}. " else "") +
                (if (c.ocupada) "A linha está ocupada agora. " else "") +
                "Fique ouvindo: o estúdio vai te colocar no ar.",
            Cor.laranja
        )
        "NA_RADIO" -> Triple(
            "VOCÊ ESTÁ NO AR!",
            "Pode falar: todo mundo está te ouvindo.",
            Cor.vermelho
        )
        "GRAVANDO" -> Triple(
            "Deixe seu recado",
            "A rádio está fora do ar. Fale e toque em Enviar.",
            Cor.azul
        )
        "CONECTANDO" -> Triple("Chamando a rádio...", "Conectando com o estúdio.", Cor.laranja)
        else -> Triple(c.msg.ifEmpty { "Ligação encerrada." }, "", Cor.apagado)
    }
    // Elapsed time in the same unit as c.desde, which mmss below treats as milliseconds.
    val decorrido = agora - c.desde

    // System-bar insets are applied before the scroll so content never slides under the bars, and
    // the scroll lets the buttons stay reachable on short screens. The background fades from an
    // 18% tint of the ring colour into Cor.fundo.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(corAnel.copy(alpha = 0.18f), Cor.fundo, Cor.fundo)))
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "LIGAÇÃO PARA",
            color = Cor.laranja2,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.6.sp
        )
        Text(
            c.nomeEstacao,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(28.dp))
        Anel(corAnel, c.estado)

        Spacer(Modifier.height(24.dp))
        Text(
            titulo,
            color = if (c.estado == "NA_RADIO") Color(0xFFFF7B7B) else Cor.texto,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        if (sub.isNotEmpty()) {
            Text(
                sub,
                color = Cor.suave,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp)
            )
        }

        // While GRAVANDO with a limit, the timer counts down: maxMs 60000 and decorrido 45500 show
        // "faltam 0:14", and once past the limit it stays at "faltam 0:00". With maxMs 0 it counts
        // up like the other live states.
        val tempo = when {
            c.estado == "FIM" -> ""
            c.estado == "GRAVANDO" && c.maxMs > 0 -> "faltam ${mmss(c.maxMs - decorrido)}"
            else -> mmss(decorrido)
        }
        Text(
            tempo,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp)
        )

        if (c.estado != "FIM") {
            // Barra de nível de áudio
            val vol by animateFloatAsState(c.nivel, tween(80), label = "nivel")
            Box(
                Modifier
                    .padding(top = 14.dp)
                    .fillMaxWidth(0.7f)
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(Color(0x14FFFFFF))
            ) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(vol)
                        .background(
                            Brush.horizontalGradient(listOf(Cor.verde, Color(0xFFFFC53D), Cor.vermelho))
                        )
                )
            }

            Text(
                "ONDE OUVIR",
                color = Cor.apagado,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
                modifier = Modifier.padding(top = 28.dp, bottom = 10.dp)
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // One button per output. It is selected when its id matches the current output,
                // and a null c.saida leaves none selected.
                c.saidas.forEach { s ->
                    BotaoSaida(s, c.saida?.id == s.id) { Ligacao.escolherSaida(s) }
                }
            }
            // The hint appears when no listed output is headphones or Bluetooth, and also when the
            // list is empty.
            if (c.saidas.none { sa -> sa.tipo == TipoSaida.FONE || sa.tipo == TipoSaida.BLUETOOTH }) {
                Text(
                    "Dica: com fone, a rádio não volta pelo seu microfone.",
                    color = Cor.apagado,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }

            Spacer(Modifier.height(28.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The toggle sends the opposite of the current mute flag. Icon, label and colours
                // all switch on the same flag, so they always agree with what Ligacao reports.
                BotaoRedondo(
                    if (c.mudo) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                    if (c.mudo) "Mudo" else "Microfone",
                    if (c.mudo) Color(0xFFFFC53D) else Color(0x1FFFFFFF),
                    if (c.mudo) Color.Black else Color.White
                ) { Ligacao.mudo(!c.mudo) }

                // Sending a message and ending the call both call desligar; only the labels
                // differ.
                if (c.estado == "GRAVANDO") {
                    BotaoRedondo(Icons.Rounded.Send, "Enviar recado", Cor.verde, Color.Black) {
                        Ligacao.desligar()
                    }
                }
                BotaoRedondo(
                    Icons.Rounded.CallEnd,
                    if (c.estado == "GRAVANDO") "Encerrar" else "Desligar",
                    Cor.vermelho,
                    Color.White
                ) { Ligacao.desligar() }
            }
        } else {
            Spacer(Modifier.height(30.dp))
            // The station id is read into e before fechar runs, so ligarDeNovo gets the station
            // this screen showed.
            BotaoForte("Ligar de novo", { val e = c.estacao; Ligacao.fechar(); ligarDeNovo(e) }, Modifier.fillMaxWidth()) {
                Icon(Icons.Rounded.PhoneInTalk, null)
            }
            Spacer(Modifier.height(10.dp))
            // Same order as the Back handler on an ended call: close first, then leave.
            BotaoLeve("Fechar", { Ligacao.fechar(); voltar() }, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Draws a pulsing ring whose cycle is 1100 ms on air and 1800 ms otherwise. pulso runs from 0 to 1
 * and restarts on every cycle.
 */
@Composable
private fun Anel(corAnel: Color, estado: String) {
    val infinito = rememberInfiniteTransition(label = "anel")
    val pulso by infinito.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(if (estado == "NA_RADIO") 1100 else 1800)
        ),
        label = "onda"
    )
    Box(Modifier.size(170.dp), contentAlignment = Alignment.Center) {
        if (estado != "FIM") {
            // Duas "ondas" expandindo, defasadas em meio ciclo
            repeat(2) { i ->
                val f = if (i == 0) pulso else (pulso + i * 0.5f) % 1f
                // The scale acts only on drawing, not layout, so at full size a 150 dp wave
                // spreads past the 170 dp box without moving its neighbours.
                Box(
                    Modifier
                        .size(150.dp)
                        .scale(0.85f + f * 0.5f)
                        .alpha(1f - f)
                        .clip(CircleShape)
                        .border(3.dp, corAnel, CircleShape)
                )
            }
        }
        // An ended call shows a flat disc, using a two-stop gradient of the same colour; live
        // states get a gradient of the ring colour.
        Box(
            Modifier
                .size(112.dp)
                .clip(CircleShape)
                .background(
                    if (estado == "FIM")
                        Brush.linearGradient(listOf(Cor.cartao2, Cor.cartao2))
                    else Brush.linearGradient(listOf(corAnel, corAnel.copy(alpha = 0.7f)))
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Rounded.PhoneInTalk,
                null,
                modifier = Modifier.size(50.dp),
                tint = if (estado == "FIM") Cor.apagado else Color.White
            )
        }
    }
}

@Composable
private fun BotaoSaida(s: Saida, sel: Boolean, onClick: () -> Unit) {
    // The when has no else, so it must cover every TipoSaida value, and a new value will not
    // compile until it is mapped here.
    val icone = when (s.tipo) {
        TipoSaida.FONE -> Icons.Rounded.Headphones
        TipoSaida.BLUETOOTH -> Icons.Rounded.Bluetooth
        TipoSaida.ALTOFALANTE -> Icons.Rounded.VolumeUp
        TipoSaida.AURICULAR -> Icons.Rounded.PhoneInTalk
    }
    // The rounded clip comes before the background and border so both follow the 14 dp corners.
    // The padding comes after the click modifier, so the padded area is inside the shape.
    Row(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (sel) Color(0x26FF7A00) else Color(0x0DFFFFFF))
            .border(1.5.dp, if (sel) Cor.laranja else Cor.borda, RoundedCornerShape(14.dp))
            .clicavel(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icone, null, modifier = Modifier.size(20.dp), tint = if (sel) Cor.laranja2 else Cor.suave)
        Spacer(Modifier.width(8.dp))
        Text(
            s.nome,
            color = if (sel) Cor.texto else Cor.suave,
            fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
            fontSize = 14.sp
        )
    }
}

/**
 * A 70 dp round action button whose label is both the icon's content description and the caption
 * shown below it.
 */
@Composable
private fun BotaoRedondo(
    icone: ImageVector, rotulo: String, fundo: Color, corIcone: Color, onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(70.dp)
                .clip(CircleShape)
                .background(fundo)
                .clicavel(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(icone, rotulo, modifier = Modifier.size(32.dp), tint = corIcone)
        }
        Text(
            rotulo,
            color = Cor.suave,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}
