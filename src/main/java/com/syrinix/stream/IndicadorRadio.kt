package com.syrinix.stream

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun IndicadorRadio(radio: EstadoRadio) {
    // The equalizer shows only while tocando is true; in every other state a spinner is drawn.
    if (radio.tocando) {
        Equalizador(barras = 3, tamanho = 14.dp)
    } else {
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = Cor.laranja2,
            strokeWidth = 2.dp
        )
    }
}
