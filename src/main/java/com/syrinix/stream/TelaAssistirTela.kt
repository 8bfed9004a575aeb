/*
 * Draws the watch screen over a WebRTC video. The renderer fills the box, then overlays are
 * stacked on it in declaration order: off-air or tuning state, live badge, rating, title caption,
 * ticker, countdown and controls, so each later one is painted above the earlier ones. Plain
 * constructor values only change when the caller builds a new instance. The MutableState fields
 * are read during composition, so changing them recomposes, and the control buttons write back
 * only to cheia and mudo. TelaAssistirLegenda is the caption card hosted inside the title
 * overlay's AnimatedVisibilityScope.
 */
package com.syrinix.stream

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.webrtc.SurfaceViewRenderer

/**
 * noAr, contando, faltaMs and agoraCentral are fixed per instance, so time-driven overlays such as
 * the rating window and countdown advance only when the caller recreates this object with fresh
 * values.
 */
internal class TelaAssistirTela(val renderer: SurfaceViewRenderer, val noAr: Boolean, val c: Canal, val p: Painel, val agoraCentral: Long, val contando: Boolean, val faltaMs: Long, val conectado: MutableState<Boolean>, val cheia: MutableState<Boolean>, val controles: MutableState<Boolean>, val voltar: () -> Unit, val mudo: MutableState<Boolean>, val toque: MutableIntState) {
    @Composable
    operator fun invoke(
      scope: BoxScope
    ) {
      // Entering the BoxScope is what makes Modifier.align available to every overlay below;
      // invoke must therefore be called from inside a Box.
      with(scope) {
      // The factory hands back the existing renderer instead of creating a view, so the same
      // SurfaceViewRenderer survives recomposition; TelaAssistirDispose releases it when the
      // screen leaves.
      AndroidView(factory = { renderer }, modifier = Modifier.fillMaxSize())

      // Estado por cima do vídeo: fora do ar, ou "Sintonizando..." enquanto não conecta
      // (fora da contagem regressiva).
      if (!noAr) {
          ForaDoAr(c, p, agoraCentral)
      } else if (!conectado.value && !contando) {
          Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
              Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                  CircularProgressIndicator(color = Cor.laranja)
                  Spacer(Modifier.height(12.dp))
                  Text("Sintonizando...", fontWeight = FontWeight.Bold, fontSize = 18.sp)
              }
          }
      }

      // Selo "AO VIVO" no canto superior esquerdo do vídeo.
      if (c.aoVivo && conectado.value) {
          // Requiring conectado as well keeps the badge hidden while the stream is still tuning,
          // even on a live channel.
          Selo("AO VIVO", "vivo", Modifier.align(Alignment.TopStart).padding(12.dp).background(Color(0x99000000), CircleShape))
      }

      // Classificação indicativa (se houver): na tela de contagem mostra a do
      // canal programado; durante a transmissão, mostra a do vídeo nos primeiros
      // 15s. No canto superior direito.
      val classifAgora = if (contando) (c.agendado?.classificacao ?: "")
          else if ((c.classificacao.length > 0) && (agoraCentral - c.videoDesde) < 15000L) c.classificacao else ""
      // Example: with videoDesde 100000 and agoraCentral 112000 the difference is 12000, under
      // 15000, so the rating shows; at 116000 it is gone. During countdown a null agendado gives
      // the empty string, so nothing is drawn.
      if (classifAgora.length > 0) {
          Box(modifier = Modifier.align(Alignment.TopEnd).padding(12.dp), contentAlignment = Alignment.TopStart) {
              // The badge box grows from 38dp to 52dp when cheia is on.
              Classificacao(classifAgora, if (cheia.value) 52.dp else 38.dp)
          }
      }

      // Título do vídeo no canto inferior esquerdo, deslizando da esquerda na entrada;
      // acima da tarja inferior se houver.
      val mostrarLegenda = (c.gcTitulo.length > 0) && noAr
      // Off air, mostrarLegenda is false even if a title exists. The 44dp bottom padding lifts the
      // caption clear of the ticker band when letreiro is non-empty, otherwise 18dp is used;
      // offsets of -it slide by the caption's full width from and to the left.
      AnimatedVisibility(
          visible = mostrarLegenda,
          modifier = Modifier.align(Alignment.BottomStart).padding(start = 16.dp, bottom = if (c.letreiro.length > 0) 44.dp else 18.dp),
          enter = slideInHorizontally(initialOffsetX = { -it }) + fadeIn(),
          exit = slideOutHorizontally(targetOffsetX = { -it }) + fadeOut()
      ) {
          // The caption reads cheia itself, so its font sizes follow full-screen toggles without
          // being rebuilt.
          TelaAssistirLegenda(c, cheia)(this)
      }

      // Tarja inferior: faixa fixa com o letreiro rolando (marquee) continuamente.
      if (c.letreiro.length > 0) {
          Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xE00A0A0A)).border(0.dp, Color.Transparent), contentAlignment = Alignment.TopStart) {
                  // Both children of this band align TopStart; the text's 6dp top padding keeps it
                  // below this 3dp orange strip.
                  Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(Cor.laranja))
                  // The letreiro is repeated with a bullet separator so the marquee loop reads as
                  // one continuous stream, and Int.MAX_VALUE iterations keeps it scrolling at 60dp
                  // per second.
                  Text(c.letreiro + "     •     " + c.letreiro, color = Color.White, fontSize = if (cheia.value) 18.sp else 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 5.dp).basicMarquee(iterations = Int.MAX_VALUE, velocity = 60.dp))
              }
          }

      // Contagem regressiva até o programa agendado
      if (contando) {
          // The caller must only set contando when c.agendado is non-null; otherwise the !! throws
          // a NullPointerException during composition.
          Contagem(c.agendado!!, faltaMs, cheia.value)
      }

      // Controles (fade): voltar, nome, cheia, mudo
      AnimatedVisibility(visible = controles.value, modifier = Modifier.fillMaxSize(), enter = fadeIn(), exit = fadeOut()) {
          // As the last overlay, the controls layer covers every indicator above while visible.
          Box(Modifier.fillMaxSize()) {
          // Barra superior: voltar + nome
          Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
              Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                  IconButton({ voltar() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = Color.White, modifier = Modifier.size(28.dp)) }
                  // Logo da emissora (se tiver) no centro; senão o nome do canal.
                  if (c.logo.trim().startsWith("http")) {
                      val contexto = LocalContext.current
                      // Full screen raises the height from 40dp to 60dp and the width cap from
                      // 170dp to 240dp, and ContentScale.Fit keeps the logo's proportions inside
                      // that box.
                      AsyncImage(ImageRequest.Builder(contexto).data(c.logo).crossfade(true).build(), "${c.nome} ao vivo", modifier = Modifier.align(Alignment.Center).height(if (cheia.value) 60.dp else 40.dp).widthIn(max = if (cheia.value) 240.dp else 170.dp), contentScale = ContentScale.Fit)
                  } else {
                      Text(c.nome, color = Color.White, fontWeight = FontWeight.Bold, fontSize = if (cheia.value) 52.sp else 38.sp, modifier = Modifier.align(Alignment.Center).padding(horizontal = 8.dp))
                  }
              }
          }
          // Botões grandes na parte de baixo (cheia + mudo), com gradiente
          Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f)))).padding(horizontal = 20.dp, vertical = 22.dp), contentAlignment = Alignment.Center) {
              Row(verticalAlignment = Alignment.CenterVertically) {
                  IconButton({
                      // Only the flag flips here; every size in this screen and in the caption
                      // that reads cheia.value recomposes from it.
                      cheia.value = !cheia.value
                  }) { Icon(if (cheia.value) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, if (cheia.value) "Sair da tela cheia" else "Tela cheia", tint = Color.White, modifier = Modifier.size(104.dp)) }
                  Spacer(Modifier.width(28.dp))
                  IconButton({
                      // Toggling only changes mudo's value and the icon and label shown; this
                      // screen does not act on the audio itself.
                      mudo.value = !mudo.value
                  }) { Icon(if (mudo.value) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, if (mudo.value) "Reativar som" else "Mudo", tint = Color.White, modifier = Modifier.size(104.dp)) }
              }
          }
          }
      }
      }
    }
}

/** legenda do canal: titulo em cima e, se houver, subtitulo embaixo. cresce na tela cheia. */
internal class TelaAssistirLegenda(private val canal: Canal, private val cheia: MutableState<Boolean>) {
    /**
     * The title gets rounded top corners and the subtitle rounded bottom corners, so together they
     * form one card.
     */
    @Composable operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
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
            // An empty subtitle is skipped, which leaves the title with only its top corners
            // rounded.
            if (canal.gcSub.isNotEmpty()) {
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
