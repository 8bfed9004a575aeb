/*
 * Renders one station card for a lazy list. Invoking an instance with an index picks that station,
 * checks by id whether it is the station requested to play, tints the card orange if so, and
 * passes the flag, radio state and actions on to TelaRadiosItemConteudo.
 */
package com.syrinix.stream

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TelaRadiosItem(
    private val items: List<Estacao>,
    private val radio: EstadoRadio,
    private val acoes: Acoes
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // The card is highlighted only when the station is the one requested to play
        val atual = radio.estacao.takeIf { radio.querTocar }
        // Matching is by id, so a different Estacao object with the same id still marks this card
        // active.
        val ativo = atual?.id == item.id

        Cartao(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 7.dp)
                .fillMaxWidth(),
            cor = if (ativo) Cor.laranja else null
        ) { TelaRadiosItemConteudo(item, ativo, radio, acoes) }
    }
}
