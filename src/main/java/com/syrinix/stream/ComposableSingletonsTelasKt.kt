/*
 * Groups seven ready-made composable lambdas, each stored once as a property of a singleton
 * object, so every reader gets the same instance. Two of them are plain icon slots. The other five
 * take LazyItemScope as receiver, so they run inside a lazy list's item block and fill one list
 * row: an empty-state message or a header.
 */
package com.syrinix.stream

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsTelasKt {
    /**
     * Unlike the black call icon in ComposableSingletonsTelaLigacaoKt, this one is fixed at 18 dp
     * and tinted with a hex ARGB literal.
     */
    internal val iconeLigar: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.Call, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFFF8A8A)) }

    internal val semRadios: @Composable LazyItemScope.() -> Unit = { Vazio("Nenhuma rádio criada ainda.") }

    internal val iconeTocar: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = null, tint = Color.Black) }

    internal val semCanaisTv: @Composable LazyItemScope.() -> Unit = { Vazio("Nenhum canal de TV ainda.") }

    /**
     * Passes Topo a title string and a subtitle string, and fills one list item.
     */
    internal val cabecalhoProgramacao: @Composable LazyItemScope.() -> Unit = { Topo("Programação", "Hoje • horário de Brasília") }

    /**
     * This shows the same text as semCanaisTv but is kept as its own instance.
     */
    internal val semCanaisProgramacao: @Composable LazyItemScope.() -> Unit = { Vazio("Nenhum canal de TV ainda.") }

    /**
     * Builds the row directly with Text instead of Vazio, using 20 dp horizontal padding, 14 sp
     * text and the Cor.apagado color.
     */
    internal val semProgramacaoHoje: @Composable LazyItemScope.() -> Unit = { Text(text = "Sem programação cadastrada para hoje.", modifier = Modifier.padding(horizontal = 20.dp), color = Cor.apagado, fontSize = 14.sp) }
}
