/*
 * Builds the app's dark Material 3 theme and a set of small reusable Compose components that draw
 * in its style. TemaZoiu wraps content in MaterialTheme with one fixed dark color scheme and a
 * Typography in which every style uses the Outfit family, some with heavier weights. The
 * components below also set Outfit directly on their Text, so they keep that font even outside the
 * theme. Most colors come from the Cor object. Both buttons route taps through the clicavel
 * extension, so a disabled button takes no clicks. Selo and Equalizador run infinite transitions
 * that animate for as long as they stay in composition.
 */
package com.syrinix.stream

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Outfit: geométrica arredondada, a cara do app
val Outfit = FontFamily(
    Font(R.font.outfit, FontWeight(400), variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.outfit, FontWeight(500), variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.outfit, FontWeight(600), variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.outfit, FontWeight(700), variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.outfit, FontWeight(800), variationSettings = FontVariation.Settings(FontVariation.weight(800))),
    Font(R.font.outfit, FontWeight(900), variationSettings = FontVariation.Settings(FontVariation.weight(900))),
)

/**
 * The scheme is built once when the file loads and is shared by every TemaZoiu call; any role not
 * named here keeps the darkColorScheme default.
 */
private val esquema = darkColorScheme(
    primary = Cor.laranja,
    onPrimary = Color.Black,
    secondary = Cor.laranja2,
    background = Cor.fundo,
    onBackground = Cor.texto,
    surface = Cor.cartao,
    onSurface = Cor.texto,
    surfaceVariant = Cor.cartao2,
    onSurfaceVariant = Cor.suave,
    error = Cor.vermelho,
    outline = Cor.borda,
)

/**
 * Call this at the root of the UI; composables outside it get MaterialTheme's default scheme and
 * typography, not these.
 */
@Composable
fun TemaZoiu(conteudo: @Composable () -> Unit) {
    // The default Typography supplies sizes, line heights and letter spacing. Each slot below
    // copies it and swaps only the font family, and for the headline, title and label slots the
    // weight too; display and body slots keep their default weight.
    val base = Typography()
    MaterialTheme(
        colorScheme = esquema,
        typography = Typography(
            displayLarge = base.displayLarge.copy(fontFamily = Outfit),
            displayMedium = base.displayMedium.copy(fontFamily = Outfit),
            displaySmall = base.displaySmall.copy(fontFamily = Outfit),
            headlineLarge = base.headlineLarge.copy(fontFamily = Outfit, fontWeight = FontWeight.Black),
            headlineMedium = base.headlineMedium.copy(fontFamily = Outfit, fontWeight = FontWeight.ExtraBold),
            headlineSmall = base.headlineSmall.copy(fontFamily = Outfit, fontWeight = FontWeight.ExtraBold),
            titleLarge = base.titleLarge.copy(fontFamily = Outfit, fontWeight = FontWeight.Bold),
            titleMedium = base.titleMedium.copy(fontFamily = Outfit, fontWeight = FontWeight.Bold),
            titleSmall = base.titleSmall.copy(fontFamily = Outfit, fontWeight = FontWeight.SemiBold),
            bodyLarge = base.bodyLarge.copy(fontFamily = Outfit),
            bodyMedium = base.bodyMedium.copy(fontFamily = Outfit),
            bodySmall = base.bodySmall.copy(fontFamily = Outfit),
            labelLarge = base.labelLarge.copy(fontFamily = Outfit, fontWeight = FontWeight.Bold),
            labelMedium = base.labelMedium.copy(fontFamily = Outfit, fontWeight = FontWeight.SemiBold),
            labelSmall = base.labelSmall.copy(fontFamily = Outfit, fontWeight = FontWeight.SemiBold),
        ),
        content = conteudo,
    )
}

// converte a cor de cada canal (#RRGGBB) em Color do Compose
fun corDe(rgb: Int): Color = Color(0xFF000000.toInt() or (rgb and 0xFFFFFF))

// ===== Componentes visuais reutilizáveis =====

// Botão primário com degradê
@Composable
fun BotaoForte(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pincel: Brush = Cor.degrade,
    cor: Color = Color.Black,
    icone: (@Composable () -> Unit)? = null,
) {
    // When disabled, the brush is replaced by a flat two-stop gradient of one color, because
    // background here takes a Brush. Clip comes before background so the fill follows the rounded
    // corners, and padding comes after clicavel so the whole rounded area, padding included,
    // responds to taps.
    Row(
        modifier = modifier
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) pincel else Brush.linearGradient(listOf(Cor.cartao2, Cor.cartao2)))
            .clicavel(enabled, onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8 dp gap is added only when there is an icon, so a text-only button stays centered
        // without a stray gap.
        if (icone != null) { icone(); Spacer(Modifier.width(8.dp)) }
        // The label color also depends on enabled, so both the background and the text show the
        // disabled state.
        Text(
            texto,
            color = if (enabled) cor else Cor.apagado,
            fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Outfit,
        )
    }
}

// Botão secundário (vidro fumê com borda)
@Composable
fun BotaoLeve(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    cor: Color = Cor.texto,
    icone: (@Composable () -> Unit)? = null,
) {
    // Unlike BotaoForte, the translucent fill and the border look the same when disabled; only the
    // label color and the missing click handler show that state.
    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x0DFFFFFF))
            .border(1.dp, Cor.borda, RoundedCornerShape(14.dp))
            .clicavel(enabled, onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icone != null) { icone(); Spacer(Modifier.width(8.dp)) }
        Text(
            texto,
            color = if (enabled) cor else Cor.apagado,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Outfit,
        )
    }
}

/**
 * With ativo false the receiver is returned chained with an empty Modifier, so the element has no
 * click handling at all rather than a handler that ignores taps.
 */
fun Modifier.clicavel(ativo: Boolean = true, onClick: () -> Unit): Modifier =
    this.then(if (ativo) Modifier.clickable(onClick = onClick) else Modifier)

// Cartão (superfície com borda sutil e cantos suaves)
@Composable
fun Cartao(
    modifier: Modifier = Modifier,
    cor: Color? = null,
    conteudo: @Composable () -> Unit,
) {
    // The fill always fades vertically from a fixed dark tone to Cor.cartao. A non-null cor only
    // tints the border, at 55% alpha, and null falls back to Cor.borda. Clip comes before
    // background so the gradient keeps the 20 dp corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF181818), Cor.cartao)))
            .border(1.dp, cor?.copy(alpha = 0.55f) ?: Cor.borda, RoundedCornerShape(20.dp)),
        contentAlignment = Alignment.TopStart,
    ) { conteudo() }
}

// Selo pequeno (ao vivo / DJ / padrão)
@Composable
fun Selo(texto: String, tipo: String, modifier: Modifier = Modifier) {
    // tipo is compared as an exact string: "vivo" and "dj" get their own color pairs, and any
    // other value, including an empty or differently cased one, gets the neutral pair.
    val (fundo, fg) = when (tipo) {
        "vivo" -> Color(0x33FF3B3B) to Color(0xFFFF7B7B)
        "dj" -> Color(0x22FF7A00) to Cor.laranja2
        else -> Color(0x14FFFFFF) to Cor.apagado
    }
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(fundo)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the "vivo" type gets the blinking dot. The transition is created inside this
        // branch, so it exists only while tipo stays "vivo".
        if (tipo == "vivo") {
            val inf = rememberInfiniteTransition(label = "pisca")
            // Alpha goes from 1 to 0.25 over 600 ms and then back, so one full blink cycle takes
            // 1200 ms.
            val a by inf.animateFloat(1f, 0.25f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "a")
            Box(
                Modifier.size(7.dp).alpha(a).clip(CircleShape).background(Cor.vermelho)
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(texto, color = fg, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Outfit, letterSpacing = 0.5.sp)
    }
}

// Selo de classificação indicativa
@Composable
fun Classificacao(c: String, tamanho: Dp = 30.dp) {
    // An empty rating draws nothing, not even the white frame.
    if (c.isEmpty()) return
    // Only the exact strings "L", "10", "12", "14" and "16" get their own color; any other value,
    // for example "18", falls to the else color and still shows its text.
    val cor = when (c) {
        "L" -> Color(0xFF00A651)
        "10" -> Color(0xFF0090D0)
        "12" -> Color(0xFFF6C200)
        "14" -> Color(0xFFEF7B10)
        "16" -> Color(0xFFE2001A)
        else -> Color(0xFF111111)
    }
    // This is a white outer square of side tamanho; the 2 dp padding leaves a white rim around the
    // inner colored box.
    Box(
        Modifier.size(tamanho).clip(RoundedCornerShape(5.dp)).background(Color.White).padding(2.dp),
        contentAlignment = Alignment.Center
    ) {
        // The inner box asks for width tamanho but is held within the padded parent, so it ends up
        // filling the space inside the 2 dp rim.
        Box(
            Modifier.fillMaxHeight().width(tamanho).clip(RoundedCornerShape(4.dp)).background(cor),
            contentAlignment = Alignment.Center
        ) {
            // The font size scales with the badge: at the default 30 dp it is 30 × 0.45 = 13.5 sp.
            Text(c, color = Color.White, fontSize = (tamanho.value * 0.45f).sp, fontWeight = FontWeight.Black, fontFamily = Outfit, textAlign = TextAlign.Center)
        }
    }
}

// Equalizador animado (das barrinhas que "tocam")
@Composable
fun Equalizador(modifier: Modifier = Modifier, quantidade: Int = 4, altura: Dp = 16.dp, cor: Color = Cor.laranja2, animado: Boolean = true) {
    // One transition drives all the bars, and each bar adds its own animation to it.
    val inf = rememberInfiniteTransition(label = "eq")
    // Bottom alignment makes the bars grow upward from a shared base line inside the fixed row
    // height altura.
    Row(modifier = modifier.height(altura), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
        // Bar i animates over 420 + 130·i ms, so the default four bars take 420, 550, 680 and 810
        // ms. The different periods keep the bars out of step. A quantidade of zero or less draws
        // no bars.
        repeat(quantidade) { i ->
            val h by inf.animateFloat(
                0.2f, 1f,
                infiniteRepeatable(tween(420 + i * 130), RepeatMode.Reverse),
                label = "b$i"
            )
            // With animado false, each bar stays at 20% of altura, which is 3.2 dp at the default
            // 16 dp, although the animation values keep running.
            Box(
                Modifier
                    .width(3.dp)
                    .fillMaxHeight(if (animado) h else 0.2f)
                    .clip(RoundedCornerShape(2.dp))
                    .background(cor)
            )
        }
    }
}

// Espaço flexível que ocupa o resto da linha
@Composable
fun RowScope.Espaco() { Spacer(Modifier.weight(1f)) }
