/*
 * Header for the radio list, subtitled with how many stations have noAr set.
 */
package com.syrinix.stream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.TelaRadiosCabecalho(painel: Painel) {
    val noAr = painel.estacoes.count { it.noAr }
    Topo("Rádios", "$noAr no ar agora")
}
