/*
 * Renders the screen for watching one channel: a video area on top and a scrollable details list
 * below, or only the video when in full screen. Server time is estimated from the panel's snapshot
 * plus local elapsed time, and that estimate decides whether the channel counts as on air, whether
 * a start countdown is due, and which schedule text is shown. A long-running effect opens a Whep
 * connection while the channel is on air, watches its packet count for stalls and reconnects after
 * a one-second pause. Mute, full-screen and control-visibility state live here and are passed to
 * TelaAssistirTela, which supplies the content of the video box.
 */
package com.syrinix.stream

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import kotlin.math.ceil

// Barras de cor do quadro "fora do ar"
private val BARRAS = listOf(0xFFC0C0C0, 0xFFC0C000, 0xFF00C0C0, 0xFF00C000,
    0xFFC000C0, 0xFFC00000, 0xFF0000C0).map { Color(it) }

/** Tela de assistir a um canal: vídeo e detalhes (toque no vídeo mostra os controles). */
@Composable
fun TelaAssistir(id: Int, estado: Estado, voltar: () -> Unit) {
    // With no panel yet nothing is drawn; an unknown id shows Vazio instead of the screen.
    val painel = estado.painel.collectAsState().value ?: return
    val canal = painel.canais.find { it.id == id } ?: return Vazio("Canal não encontrado.")
    val ctx = LocalContext.current
    // The Activity is needed for its window (system bars) and for requestedOrientation in the
    // full-screen effect.
    val activity = ctx as Activity
    val view = LocalView.current

    // Saveable: full screen rotates the screen, which recreates the activity.
    val emCheia = rememberSaveable { mutableStateOf(false) }
    val mudo = rememberSaveable { mutableStateOf(false) }
    val conectado = remember { mutableStateOf(false) }
    val mostrarCtl = remember { mutableStateOf(true) }
    val toques = remember { mutableIntStateOf(0) }
    val reconex = remember { mutableIntStateOf(0) }

    // Server time is the panel's agoraServidor plus the time since the panel was received, e.g.
    // agoraServidor 1_000_000, recebido 500 and relogio value 2_500 give agora 1_002_000.
    val agora = relogio(200).let { painel.agoraServidor + (it - painel.recebido) }
    val agend = canal.agendado
    // Milliseconds until the scheduled start; Long.MAX_VALUE when nothing is scheduled, so neither
    // window below can match.
    val diff = if (agend != null) agend.quando - agora else Long.MAX_VALUE
    // True only in the last 10.5 s before the start: diff 10_500 is waiting, 10_501 and 0 are not.
    val aguardando = diff in 1..10_500
    // Also counts as on air for 30 s after the scheduled start, so the video starts connecting
    // before transmitindo turns true.
    val aoArEfetivo = canal.transmitindo || (diff in -30_000..0)

    // Created once and reused across reconnections so each new track is sinked into the same
    // surface.
    val renderer = remember {
        SurfaceViewRenderer(ctx).apply {
            init(Rtc.egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            setEnableHardwareScaler(true)
        }
    }
    // Holds the current connection so the mute effect and the disposal can reach it.
    val whep = remember { mutableStateOf<Whep?>(null) }

    // Pausa a rádio ao entrar no vídeo
    LaunchedEffect(Unit) { if (Radio.estado.value.querTocar) Radio.pausar() }
    // Aviso de presença
    LaunchedEffect(id) {
        // Presence ping every 5 s while this channel is open; a new id restarts the loop.
        while (isActive) { Api.assistindo(id); delay(5000) }
    }
    // Limpeza ao sair
    DisposableEffect(id) {
        // Undoes the fullscreen changes (orientation, hidden bars) so the rest of the app is not
        // left in landscape without system bars, and sends the presence back to 0.
        TelaAssistirDispose(renderer, activity, view, whep)
    }
    // Vídeo: conecta e reconecta sozinho
    LaunchedEffect(id, aoArEfetivo, reconex.intValue) {
        // Any change of key closes the previous connection first, so two connections never feed
        // the renderer at once.
        whep.value?.fechar(); whep.value = null; conectado.value = false
        if (!aoArEfetivo) return@LaunchedEffect
        while (isActive) {
            // Completed by the second callback given to Whep, which ends the watch loop below
            // early.
            val fim = CompletableDeferred<Unit>()
            val w = Whep("web/$id", true,
                { t -> if (t is VideoTrack) { t.addSink(renderer); conectado.value = true } },
                { fim.complete(Unit) })
            // Applies the current mute state before connecting, since the mute effect only runs
            // when mudo changes.
            w.volume = if (mudo.value) 0.0 else 1.0
            whep.value = w
            // Stall detection: the packet count is sampled every 2.5 s (sooner if fim completes);
            // counts 100, 100, 100 give travado 0, 1, 2 and break after about 5 s without new
            // packets.
            var ultimo = -1L; var travado = 0
            // When conectar returns false the loop goes straight to closing and retrying.
            if (w.conectar()) {
                while (isActive && !fim.isCompleted) {
                    withTimeoutOrNull(2500) { fim.await() }
                    val p = w.pacotes()
                    if (p == ultimo) travado++ else travado = 0
                    ultimo = p
                    if (travado >= 2) break
                }
            }
            w.fechar(); conectado.value = false
            // Pause before the next attempt so a failing server is not hammered.
            delay(1000)
        }
    }
    // Fim da contagem: depois de um respiro, força nova conexão do vídeo
    LaunchedEffect(aguardando) {
        // When the countdown ends and the start is at most 5 s past, wait 1.5 s and bump reconex
        // to restart the video effect; this also fires on first composition if the screen opens
        // within that window.
        if (!aguardando && diff in -5000..0) {
            delay(1500); reconex.intValue++
        }
    }
    LaunchedEffect(mudo.value) { whep.value?.volume = if (mudo.value) 0.0 else 1.0 }
    // Each increment shows the controls and hides them 3.5 s later; a newer tap cancels the
    // pending hide by restarting the effect. It also runs once on entry, so controls start
    // visible.
    LaunchedEffect(toques.intValue) {
        mostrarCtl.value = true
        delay(3500); mostrarCtl.value = false
    }
    LaunchedEffect(emCheia.value) {
        val c = WindowCompat.getInsetsController(activity.window, view)
        // Landscape follows the sensor and bars return briefly on a swipe; leaving full screen
        // releases the orientation and shows the bars again.
        if (emCheia.value) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            c.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            c.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Back leaves full screen first and only exits the screen when not in full screen.
    BackHandler { if (emCheia.value) emCheia.value = false else voltar() }

    // Conteúdo da área do vídeo
    val tela = TelaAssistirTela(renderer, aoArEfetivo, canal, painel, agora, aguardando, diff, conectado, emCheia,
        mostrarCtl, { if (emCheia.value) emCheia.value = false else voltar() }, mudo, toques)

    // Used with indication = null so tapping the video draws no ripple.
    val fonte = remember { MutableInteractionSource() }

    // Vídeo no topo; em tela cheia ocupa a tela inteira
    Column(modifier = Modifier.fillMaxSize()
        .background(if (emCheia.value) Color.Black else Cor.fundo)) {

        val telaMod = if (emCheia.value) {
            Modifier.fillMaxSize()
        } else {
            // Outside full screen the video keeps a 16:9 box below the status bar.
            Modifier.statusBarsPadding().fillMaxWidth().aspectRatio(16f / 9f)
        }
        Box(modifier = telaMod.background(Color.Black)
            .clickable(interactionSource = fonte, indication = null) {
                // A tap while controls are visible hides them; a tap while hidden bumps toques,
                // which re-runs the show-then-hide effect.
                if (mostrarCtl.value) mostrarCtl.value = false else toques.intValue++
            }) {
            tela(this)
        }

        // Detalhes (some na tela cheia)
        if (!emCheia.value) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(42.dp).clip(RoundedCornerShape(11.dp))
                        .background(corDe(canal.cor)), contentAlignment = Alignment.Center) {
                        Text("${canal.numero}", fontWeight = FontWeight.Black, fontSize = 18.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(canal.nome, fontSize = 22.sp, fontWeight = FontWeight.Black)
                        // aoVivo wins over transmitindo for the label, but the orange color
                        // depends only on transmitindo.
                        Text(if (canal.aoVivo) "● ao vivo" else if (canal.transmitindo) "▶ no ar" else "fora do ar",
                            fontSize = 13.sp,
                            color = if (canal.transmitindo) Cor.laranja2 else Cor.apagado)
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Empty fields are skipped, so the list only shows rows that have text.
                if (canal.video.isNotEmpty()) Info("Passando", canal.video)
                if (canal.agora.isNotEmpty()) Info("Agora", canal.agora)
                if (canal.proximo.isNotEmpty()) Info("A seguir", canal.proximo)
                // Only a future schedule is listed; once its time has passed the row disappears.
                canal.agendado?.takeIf { it.quando > agora }?.let {
                    Info("Agendado", "${diaDe(it.quando)} às ${horaDe(it.quando)}: ${it.titulo}", Color(0xFFFFC000))
                }
                Spacer(Modifier.height(14.dp))
                BotaoLeve("Assistir em tela cheia", { emCheia.value = true }, Modifier.fillMaxWidth(),
                    icone = ComposableSingletonsTelaTvKt.iconeTelaCheia)
                EspacoFinal()
            }
        }
    }
}

/**
 * One label/value row; the label column has a fixed 84 dp width so values line up across rows.
 */
@Composable
private fun Info(rotulo: String, texto: String, cor: Color = Cor.texto) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text("$rotulo:", modifier = Modifier.width(84.dp), color = Cor.apagado, fontSize = 14.sp)
        Text(texto, color = cor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Circular 48 dp touch target around a 26 dp white icon.
 */
@Composable
internal fun BotaoIcone(ic: ImageVector, d: String, aoClicar: () -> Unit) {
    Box(modifier = Modifier.size(48.dp).clip(CircleShape)
        .clickable(onClick = aoClicar), contentAlignment = Alignment.Center) {
        Icon(ic, contentDescription = d, modifier = Modifier.size(26.dp), tint = Color.White)
    }
}

/** Quadro "fora do ar" com barras de cor + aviso. */
@Composable
internal fun ForaDoAr(canal: Canal, painel: Painel, agora: Long) {
    // Seven equal-width bars fill the area; when called inside a Box, the card below is drawn on
    // top of them.
    Row(modifier = Modifier.fillMaxSize()) {
        BARRAS.forEach { c -> Box(Modifier.weight(1f).fillMaxHeight().background(c)) }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(modifier = Modifier.clip(RoundedCornerShape(10.dp))
            .background(Color(0xE6000000))
            .padding(horizontal = 22.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("CANAL ${canal.numero} • ${canal.nome}", fontSize = 18.sp,
                fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            // A future schedule replaces the off-air text; with no schedule an empty fora falls
            // back to "Já voltamos!".
            val ag = canal.agendado?.takeIf { it.quando > agora }
            Text(
                if (ag != null) "${diaDe(ag.quando)} às ${horaDe(ag.quando)}: ${ag.titulo}"
                else canal.fora.ifEmpty { "Já voltamos!" },
                color = if (ag != null) Color(0xFFFFC000) else Cor.suave,
                fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Countdown with the whole seconds left and a pulse on the number; grande picks the larger font
 * sizes.
 */
@Composable
internal fun Contagem(agend: Agendado, diff: Long, grande: Boolean) {
    // Rounds up, so 2300 ms remaining shows 3 and 3000 ms also shows 3.
    val seg = ceil(diff / 1000.0).toInt()
    // Fraction of the current second still left: 2300 ms gives 0.3.
    val ms = (diff % 1000) / 1000f
    Box(modifier = Modifier.fillMaxSize()
        .background(Brush.radialGradient(listOf(Color(0xFF1D1D1D), Color.Black))),
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(agend.titulo.uppercase(), fontSize = (if (grande) 34 else 20).sp,
                fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp))
            Text("começa em", fontSize = (if (grande) 18 else 13).sp, color = Cor.suave)
            // Scale is 1 + 1.5 × max(0, ms − 0.8): at 2999 ms it is about 1.3, by 2800 ms it is
            // 1.0, so each new number pops and shrinks back in the first 200 ms.
            Text("$seg", fontSize = (if (grande) 150 else 84).sp, fontWeight = FontWeight.Black,
                color = Cor.laranja2,
                modifier = Modifier.scale(maxOf(0f, ms - 0.8f) * 0.3f * 5 + 1f))
        }
    }
}
