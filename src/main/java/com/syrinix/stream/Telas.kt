/*
 * Draws the app's main Compose screens: home, radio list, TV channels and the daily schedule, plus
 * shared header, field and empty-state pieces. Each screen takes a nullable Painel and draws
 * nothing while it is null. Clicks go out through Acoes callbacks, and EstadoRadio decides whether
 * a station shows a play icon, a pause icon or a spinner. All clock and date math uses one fixed
 * São Paulo zone, so time labels, "today" checks and "now" comparisons agree whatever zone the
 * device uses. The schedule screen merges each channel's fixed grid with the items booked for
 * today.
 */
package com.syrinix.stream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * Every time label and "today" check in this file uses this zone, not the device default, so two
 * devices in different zones show the same hours.
 */
private val FUSO: ZoneId = ZoneId.of("America/Sao_Paulo")

/**
 * Formats epoch milliseconds as a zero-padded 24-hour time in FUSO, e.g. 9:05 in the evening gives
 * "21:05" and 9:05 in the morning gives "09:05". TelaProgramacao compares these strings to grid
 * hours, so the format must stay the same.
 */
fun horaDe(ms: Long): String {
    val t = Instant.ofEpochMilli(ms).atZone(FUSO)
    return "%02d:%02d".format(t.hour, t.minute)
}

/**
 * Compares the calendar date in FUSO with today's date in FUSO. It gives "Hoje" or "Amanhã", and
 * any other date, past ones included, falls to day/month with no year, e.g. 7 March gives "07/03".
 */
fun diaDe(ms: Long): String {
    val data = Instant.ofEpochMilli(ms).atZone(FUSO).toLocalDate()
    val hoje = LocalDate.now(FUSO)
    return when (data) {
        hoje -> "Hoje"
        hoje.plusDays(1) -> "Amanhã"
        else -> "%02d/%02d".format(data.dayOfMonth, data.monthValue)
    }
}

/**
 * Returns the current time in ms and refreshes it every passoMs, which recomposes every reader.
 * Keying the effect on passoMs restarts the loop when the step changes, and leaving composition
 * cancels the loop during delay.
 */
@Composable
fun relogio(passoMs: Long = 1000L): Long {
    var agora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(passoMs) { while (true) { agora = System.currentTimeMillis(); delay(passoMs) } }
    return agora
}

/**
 * Home screen. Its status badge, featured station, on-air channel row and next-films list all come
 * from the same painel snapshot.
 */
@Composable
fun TelaInicio(painel: Painel?, r: EstadoRadio, a: Acoes) {
    if (painel == null) return
    // Only channels with transmitindo set go into the "Na TV agora" row and the channel count in
    // the badge.
    val canaisNoAr = painel.canais.filter { it.transmitindo }
    // Pairs every booked item with its channel, keeps only those strictly after painel.agora(),
    // sorts by start time and takes the earliest five across all channels. For example, eight
    // future items spread over three channels give the five soonest.
    val proximosFilmes = painel.canais
        .flatMap { c -> c.agenda.map { c to it } }
        .filter { it.second.quando > painel.agora() }
        .sortedBy { it.second.quando }
        .take(5)
    // Featured station priority is a live one first, then one on air, then simply the first. It is
    // null only when estacoes is empty, and then the featured card is skipped.
    val estacao = painel.estacoes.firstOrNull { it.aoVivo }
        ?: painel.estacoes.firstOrNull { it.noAr }
        ?: painel.estacoes.firstOrNull()
    // This count drives both the plural wording below and the badge style.
    val radiosAoVivo = painel.estacoes.count { it.aoVivo }
    // Builds the badge pieces. One live radio and two channels on air give "1 RÁDIO AO VIVO • 2
    // CANAIS NO AR". "AUTODJ TOCANDO" is added only when no radio is live but some station is on
    // air without being live.
    val partes = buildList {
        if (radiosAoVivo > 0) add("$radiosAoVivo ${if (radiosAoVivo == 1) "RÁDIO AO VIVO" else "RÁDIOS AO VIVO"}")
        if (canaisNoAr.isNotEmpty()) add("${canaisNoAr.size} ${if (canaisNoAr.size == 1) "CANAL NO AR" else "CANAIS NO AR"}")
        if (radiosAoVivo == 0 && painel.estacoes.any { it.noAr && !it.aoVivo }) add("AUTODJ TOCANDO")
    }
    val tem = partes.joinToString(" • ")

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            Modifier.statusBarsPadding().padding(start = 20.dp, top = 14.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painterResource(R.drawable.abertura),
                null,
                Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)),
            )
            Spacer(Modifier.width(10.dp))
            Text("ZOIUSTREAM", fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Column(Modifier.padding(20.dp)) {
            // An empty badge text becomes "FORA DO AR AGORA". The style key is "vivo" when any
            // radio is live, "dj" when only channels or AutoDJ add parts, and otherwise "fora".
            Selo(
                tem.ifEmpty { "FORA DO AR AGORA" },
                if (radiosAoVivo > 0) "vivo" else if (partes.isNotEmpty()) "dj" else "fora",
            )
            Spacer(Modifier.height(14.dp))
            Text("A rede ZOIU,", fontSize = 38.sp, fontWeight = FontWeight.Black, lineHeight = 40.sp)
            Text("sempre no ar.", color = Cor.laranja2, fontSize = 38.sp, fontWeight = FontWeight.Black, lineHeight = 40.sp)
        }

        // Destaque: a rádio ao vivo (ou a primeira no ar)
        if (estacao != null) Destaque(estacao, r, a)

        // The horizontal row appears only when at least one channel is on air. Each card gets a
        // fixed 280dp width, because CartaoCanal fills its width.
        if (canaisNoAr.isNotEmpty()) {
            Titulo("Na TV agora")
            LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(canaisNoAr.size) { i ->
                    val c = canaisNoAr[i]
                    Box(Modifier.width(280.dp)) { CartaoCanal(c, painel, a) }
                }
            }
        }

        // Each row receives the channel with its booked item so it can show the channel number and
        // name next to the title.
        if (proximosFilmes.isNotEmpty()) {
            Titulo("Próximos filmes")
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                proximosFilmes.forEach { (canal, ag) -> LinhaAgendado(canal, ag) }
            }
        }
        // Gives the scrolling column bottom space below its last section.
        EspacoFinal()
    }
}

@Composable
private fun Titulo(texto: String) {
    Text(texto, Modifier.padding(start = 20.dp, top = 26.dp, bottom = 12.dp),
        fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * Featured station card. The card body and the round button both call acoes.tocar, and both pass
 * estacao.noAr to clicavel.
 */
@Composable
private fun Destaque(estacao: Estacao, radio: EstadoRadio, acoes: Acoes) {
    // tocandoEste is true as soon as the radio wants to play this station, matched by id, even
    // before audio starts. The button uses that gap to show a spinner.
    val tocandoEste = radio.querTocar && radio.estacao?.id == estacao.id
    Box(
        Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.linearGradient(listOf(Color(0xFF2A1708), Color(0xFF0E0E0E))),
            )
            .border(1.dp, Color(0x33FF7A00), RoundedCornerShape(26.dp))
            .clicavel(estacao.noAr) { acoes.tocar(estacao) }
            .padding(22.dp)
    ) {
        Column {
            Text(
                when {
                    // Label priority is live, then on air, then a neutral label for an off-air
                    // featured station.
                    estacao.aoVivo -> "● AO VIVO AGORA"
                    estacao.noAr -> "TOCANDO AGORA"
                    else -> "EM DESTAQUE"
                },
                color = Cor.laranja2, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.6.sp,
            )
            Row(verticalAlignment = Alignment.Bottom) {
                Text(estacao.frequencia, fontSize = 64.sp, fontWeight = FontWeight.Black, letterSpacing = (-2).sp)
                Text(" FM", color = Cor.suave, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 14.dp))
            }
            Text(estacao.nome, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(estacao.estadoTexto, color = Cor.suave, fontSize = 14.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(16.dp))
            // The equalizer animates only while this station is the selected one and the radio
            // reports it is actually playing.
            Equalizador(Modifier.fillMaxWidth(), 26, 44.dp, animado = tocandoEste && radio.tocando)
            // The call button appears only when the station is live and has ligacoes enabled.
            if (estacao.aoVivo && estacao.ligacoes) {
                Spacer(Modifier.height(16.dp))
                BotaoLigar(estacao, acoes)
            }
        }
        // Botão play à direita
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(58.dp)
                .clip(CircleShape)
                .background(if (estacao.noAr) Cor.degrade else Brush.linearGradient(listOf(Cor.cartao2, Cor.cartao2)))
                .clicavel(estacao.noAr) { acoes.tocar(estacao) },
            contentAlignment = Alignment.Center,
        ) {
            // Three states: this station is selected but not yet playing, so a spinner shows while
            // it connects; selected and playing, so a pause icon shows; anything else shows play.
            // For example, querTocar true with tocando false gives the spinner.
            when {
                tocandoEste && !radio.tocando -> CircularProgressIndicator(
                    Modifier.size(26.dp), color = Color.Black, strokeWidth = 3.dp
                )
                tocandoEste -> Icon(Icons.Rounded.Pause, null, Modifier.size(30.dp), tint = Color.Black)
                else -> Icon(Icons.Rounded.PlayArrow, null, Modifier.size(30.dp), tint = Color.Black)
            }
        }
    }
}

/**
 * A full-width light button that passes the station to a.ligar. The featured card shows it only
 * for live stations that take calls.
 */
@Composable
fun BotaoLigar(e: Estacao, a: Acoes) {
    BotaoLeve(
        "Ligar para a rádio",
        { a.ligar(e) },
        Modifier.fillMaxWidth(),
        cor = Color(0xFFFF8A8A),
        icone = ComposableSingletonsTelasKt.iconeLigar,
    )
}

/**
 * One upcoming booked item: start time and relative day on the left, a title of up to two lines
 * with channel number and name, then the rating badge sized 28dp.
 */
@Composable
private fun LinhaAgendado(canal: Canal, ag: Agendado) {
    Cartao(Modifier.fillMaxWidth(), Color(0xFFFFC000)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.width(64.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(horaDe(ag.quando), color = Color(0xFFFFC000), fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text(diaDe(ag.quando), color = Cor.suave, fontSize = 12.sp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(ag.titulo, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
                Text("Canal ${canal.numero} • ${canal.nome}", color = Cor.suave, fontSize = 13.sp)
            }
            Classificacao(ag.classificacao, 28.dp)
        }
    }
}

// ════════════════ Rádios ════════════════

@Composable
fun TelaRadios(painel: Painel?, r: EstadoRadio, a: Acoes) {
    // Radio list. The header comes first, then an empty notice or one item per station.
    if (painel == null) return
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            TelaRadiosCabecalho(painel)
        }

        // Shown only when there are no stations, after the header, so the screen is never blank.
        if (painel.estacoes.isEmpty()) item { Vazio("Nenhuma rádio no momento.") }

        // Items are keyed by station id so Compose keeps each card's state when the list reorders.
        // TelaRadiosItem returns a function that is called here with the item scope and index.
        items(painel.estacoes.size, key = { painel.estacoes[it].id }) { i ->
            TelaRadiosItem(painel.estacoes, r, a)(this, i)
        }
    }
}

/** Conteúdo do cartão de uma estação: tocar nele toca a estação (ou pausa, se já é ela). */
@Composable
fun TelaRadiosItemConteudo(est: Estacao, ativo: Boolean, r: EstadoRadio, a: Acoes) {
    // The whole row is the click target. TocarEstacaoOnClick builds the handler from the actions
    // and the station, and est.noAr is passed to clicavel with it.
    Row(Modifier.fillMaxWidth().clicavel(est.noAr, TocarEstacaoOnClick(a, est)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(buildAnnotatedString {
                append(est.frequencia); withStyle(SpanStyle(color = Cor.suave, fontWeight = FontWeight.Bold)) { append(" FM") }
            }, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(est.nome, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(est.estadoTexto, color = Cor.suave, fontSize = 13.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // A ativa mostra se já toca ou ainda conecta.
        if (ativo) IndicadorRadio(r)
        else Icon(Icons.Rounded.PlayArrow, null, Modifier.size(32.dp),
            tint = if (est.noAr) Cor.laranja2 else Cor.apagado)
    }
}

/**
 * Centered, dimmed message with generous padding, used by the lists when they have nothing to
 * show.
 */
@Composable
fun Vazio(t: String) = Text(t, color = Cor.apagado, textAlign = TextAlign.Center,
    modifier = Modifier.fillMaxWidth().padding(40.dp))

// ════════════════ TV ════════════════

@Composable
fun TelaCanais(painel: Painel?, a: Acoes) {
    // TV list: header, then an empty notice or one full-width card per channel.
    if (painel == null) return
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            TelaCanaisCabecalho(painel)
        }
        if (painel.canais.isEmpty()) item { Vazio("Nenhum canal no momento.") }
        // Keyed by channel id so cards keep their identity when channels are added or reordered.
        items(painel.canais.size, key = { painel.canais[it].id }) { i ->
            val canal = painel.canais[i]
            Box(
                Modifier
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 12.dp)
            ) {
                CartaoCanal(canal, painel, a)
            }
        }
    }
}

/**
 * A channel can be watched when it is transmitting or when its agendado starts less than 600_000
 * ms (ten minutes) from now. Now plus 9 minutes gives 540000, which passes. Now plus 11 minutes
 * gives 660000, which fails. A start already past gives a negative difference and also passes. No
 * agendado means false unless the channel is transmitting.
 */
fun podeAssistir(c: Canal, p: Painel): Boolean = c.transmitindo || (c.agendado?.let { (it.quando - p.agora()) < 600_000 } ?: false)

/** Cabeçalho da lista de TV. */
@Composable
fun LazyItemScope.TelaCanaisCabecalho(painel: Painel) {
    val noAr = painel.canais.count { it.transmitindo }
    Topo("TV", "$noAr no ar agora")
}

/**
 * Channel card. The whole card and the play circle depend on podeAssistir, so both follow the same
 * ten-minute rule.
 */
@Composable
fun CartaoCanal(c: Canal, p: Painel, a: Acoes) {
    val podeAssistir = podeAssistir(c, p)
    // The channel's color tints the 16:9 preview as a radial gradient at 55% alpha, fading to
    // near-black.
    val cor = corDe(c.cor)
    Cartao(Modifier.fillMaxWidth().clicavel(podeAssistir) { a.assistir(c) }) {
        Column {
            Box(
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(
                    Brush.radialGradient(
                        listOf(cor.copy(alpha = 0.55f), Color(0xFF0B0B0B))
                    )
                ),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "CANAL", color = Color(0x99FFFFFF), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = 3.sp
                    )
                    Text(
                        "${c.numero}",
                        fontSize = 60.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 60.sp
                    )
                }
                // Badge priority is live, then on air, then off air. The style keys match those
                // used by the home badge.
                Selo(
                    when {
                        c.aoVivo -> "AO VIVO"
                        c.transmitindo -> "▶ NO AR"
                        else -> "FORA DO AR"
                    },
                    when {
                        c.aoVivo -> "vivo"
                        c.transmitindo -> "dj"
                        else -> "fora"
                    },
                    Modifier.align(Alignment.TopStart).padding(12.dp)
                )
                // The play circle appears only when the card is clickable, so it never suggests an
                // action that does nothing.
                if (podeAssistir) Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(12.dp)
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(Cor.degrade), contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Rounded.PlayArrow, null, Modifier.size(28.dp), tint = Color.Black)
                }
            }
            Column(Modifier.padding(16.dp)) {
                Text(c.nome, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // Subtitle precedence: the video name if present; otherwise, with agora empty, "No
                // ar agora" when transmitting or the channel's fora text; otherwise "Agora:" with
                // agora.
                Text(
                    when {
                        c.video.isNotEmpty() -> "Passando: ${c.video}"
                        c.agora.isEmpty() -> if (c.transmitindo) "No ar agora" else c.fora
                        else -> "Agora: ${c.agora}"
                    }, color = Cor.suave, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // Programação futura
                (c.agendado?.takeIf { it.quando > p.agora() })?.let { proximo ->
                    Row(
                        Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Rounded.Event,
                            null,
                            Modifier.size(16.dp),
                            tint = Color(0xFFFFC000)
                        )
                        Spacer(Modifier.width(6.dp))
                        // Reads, e.g., "Amanhã às 20:00: title". This row is built only when the
                        // booked item is still in the future, so once it starts the row disappears
                        // even though podeAssistir stays true.
                        Text(
                            "${diaDe(proximo.quando)} às ${horaDe(proximo.quando)}: ${proximo.titulo}",
                            color = Color(0xFFFFC000),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

// ════════════════ Programação ════════════════

@Composable
fun LazyItemScope.TelaProgramacaoCabecalho() = ComposableSingletonsTelasKt.cabecalhoProgramacao(this)

/** Título de um canal sobre a sua grade; abre o canal quando ele pode ser assistido. */
@Composable
fun CanalProgramacao(canal: Canal, painel: Painel, a: Acoes) {
    // Uses the same podeAssistir rule as the channel card, so the header is clickable and shows
    // its play icon in exactly the same cases.
    val pode = podeAssistir(canal, painel)
    Row(
        Modifier.fillMaxWidth().clicavel(pode) { a.assistir(canal) }
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)).background(corDe(canal.cor)),
            contentAlignment = Alignment.Center,
        ) { Text("${canal.numero}", fontSize = 15.sp, fontWeight = FontWeight.Black) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(canal.nome, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(if (canal.transmitindo) "▶ no ar" else "fora do ar", fontSize = 12.sp,
                color = if (canal.transmitindo) Cor.laranja2 else Cor.apagado)
        }
        if (pode) Icon(Icons.Rounded.PlayArrow, "Assistir", Modifier.size(26.dp), tint = Cor.laranja2)
    }
}

@Composable
fun TelaProgramacao(painel: Painel?, a: Acoes) {
    // Schedule screen. For each channel it emits a header item and then today's programs, marking
    // each as on air or already past.
    if (painel == null) return
    // Current minutes since midnight in FUSO, e.g. 14:30 gives 870. It is compared with the minute
    // values below.
    val agoraMin = Instant.ofEpochMilli(painel.agora()).atZone(FUSO).let { it.hour * 60 + it.minute }
    // Converte "HH:MM" em minutos desde a meia-noite.
    fun minDe(h: String): Int {
        // Missing or non-numeric parts count as 0, so "7" gives 420 and "ab:15" gives 15. The
        // result is not range-checked.
        val p = h.split(":"); val hh = p.getOrNull(0)?.toIntOrNull() ?: 0
        val mm = p.getOrNull(1)?.toIntOrNull() ?: 0; return hh * 60 + mm
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            TelaProgramacaoCabecalho()
        }
        if (painel.canais.isEmpty()) item { Vazio("Nenhum canal no momento.") }
        // The item keys use "c", "v" and "p" prefixes plus the channel id, so items from different
        // channels never clash inside the one LazyColumn.
        painel.canais.forEach { canal ->
            item(key = "c${canal.id}") { CanalProgramacao(canal, painel, a) }
            // Monta os programas de hoje, mesclando a grade com o agendamento do dia.
            data class Prog(val hora: String, val titulo: String, val ag: Agendado?)
            val hoje = LocalDate.now(FUSO)
            // Only booked items whose date in FUSO is today join the grid. Other days stay off
            // this screen.
            val agendadosHoje = canal.agenda.filter {
                Instant.ofEpochMilli(it.quando).atZone(FUSO).toLocalDate() == hoje
            }
            // Grid slots whose hora text equals a booked item's formatted time are dropped, so the
            // booking replaces them. Grid 20:00 "Jornal" plus a booking at 20:00 "Filme" leaves
            // only "Filme", with ag set. The match is exact text, so a grid "9:00" would not match
            // "09:00".
            val grade = canal.grade
                .filter { h -> agendadosHoje.none { ag -> horaDe(ag.quando) == h.hora } }
                .map { h -> Prog(h.hora, h.titulo, null) } +
                    agendadosHoje.map { ag -> Prog(horaDe(ag.quando), ag.titulo, ag) }
            // Sorts by minutes, not by text. sortedBy is stable, so slots that share a minute keep
            // their merged order.
            val itens = grade.sortedBy { minDe(it.hora) }
            if (itens.isEmpty()) {
                item(key = "v${canal.id}") {
                    Text(
                        "Sem programação cadastrada.", color = Cor.apagado, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
                    )
                }
            }
            itens.forEachIndexed { i, prog ->
                val ini = minDe(prog.hora)
                // A program lasts until the next one starts, and the last one runs to midnight
                // (1440 minutes).
                val fim = itens.getOrNull(i + 1)?.let { minDe(it.hora) } ?: (24 * 60)
                // With items at 08:00 and 12:00, at 10:30 (630) the first has ini 480 and fim 720,
                // so it is on air. The second has ini 720, so it is neither on air nor past.
                val noAr = ini <= agoraMin && agoraMin < fim
                val passou = fim <= agoraMin
                // The key includes the index, so two programs at the same hour still get distinct
                // keys.
                item(key = "p${canal.id}-$i") {
                    LinhaProgramacao(prog.ag, noAr, passou, prog.hora, prog.titulo)
                }
            }
        }
    }
}

// ════════════════ Componentes ════════════════

/** Cabeçalho de uma tela, logo abaixo da barra de status; o subtítulo é opcional. */
@Composable
fun Topo(titulo: String, sub: String = "") {
    // Puts the title below the status bar. The subtitle line is left out when sub is empty.
    Column(Modifier.statusBarsPadding().padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 10.dp)) {
        Text(titulo, fontSize = 32.sp, fontWeight = FontWeight.Black)
        if (sub.isNotEmpty()) Text(sub, color = Cor.suave, fontSize = 14.sp)
    }
}

/** Espaço no fim de uma tela que rola. */
@Composable
fun EspacoFinal() = Spacer(Modifier.height(32.dp))

/**
 * Single-line, full-width outlined field controlled by the caller: it shows v and sends every edit
 * to mudar, so the text changes only if the caller stores the new value.
 */
@Composable
fun Campo(
    v: String, mudar: (String) -> Unit, rotulo: String,
    senha: Boolean = false, keyboard: KeyboardType = KeyboardType.Ascii,
) {
    // With senha set, text is masked and the password keyboard replaces keyboard.
    OutlinedTextField(
        value = v, onValueChange = mudar, label = { Text(rotulo) },
        visualTransformation = if (senha) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (senha) KeyboardType.Password else keyboard),
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = Cor.laranja,
            focusedBorderColor = Cor.laranja, unfocusedBorderColor = Cor.borda,
            focusedLabelColor = Cor.laranja2,
        ),
    )
}
