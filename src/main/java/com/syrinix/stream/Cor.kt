/*
 * A shared palette of fixed, fully opaque ARGB colors, plus one horizontal gradient built from two
 * of them.
 */
package com.syrinix.stream

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Cor {
    val fundo       = Color(0xFF0A0A0A)
    val cartao      = Color(0xFF141414)
    val cartao2     = Color(0xFF1B1B1B)
    val borda       = Color(0xFF262626)
    val texto       = Color(0xFFF6F6F6)
    val suave       = Color(0xFFA8A8A8)
    val apagado     = Color(0xFF6E6E6E)
    val laranja     = Color(0xFFFF6A00)
    val laranja2    = Color(0xFFFFA31A)
    val vermelho    = Color(0xFFFF3B3B)
    val azul        = Color(0xFF0A84FF)
    val verde       = Color(0xFF3DDC84)
    val discord     = Color(0xFF5865F2)
    /**
     * This must stay below laranja and laranja2, because object properties initialize in
     * declaration order and the gradient reads both.
     */
    val degrade     = Brush.horizontalGradient(listOf(laranja, laranja2))
}
