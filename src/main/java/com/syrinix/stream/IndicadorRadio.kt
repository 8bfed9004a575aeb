/*
 * Shows a radio's playback state: a three-bar equalizer while it is playing, otherwise a small
 * orange spinner.
 */
package com.syrinix.stream

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun IndicadorRadio(radio: EstadoRadio) {
    // Whenever tocando is false, the spinner shows instead.
    if (radio.tocando) {
        Equalizador(quantidade = 3, altura = 14.dp)
    } else {
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = Cor.laranja2,
            strokeWidth = 2.dp
        )
    }
}
