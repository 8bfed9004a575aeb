/*
 * Provides one shared composable lambda that draws the rounded fullscreen icon tinted Cor.texto,
 * with no size modifier and no content description.
 */
package com.syrinix.stream

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsTelaTvKt {
    internal val iconeTelaCheia: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.Fullscreen, contentDescription = null, tint = Cor.texto) }
}
