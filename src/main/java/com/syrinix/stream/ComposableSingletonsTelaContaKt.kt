/*
 * Holds one composable lambda, built once in a singleton object, that draws the rounded logout
 * icon at a fixed 18 dp with the Cor.suave tint.
 */
package com.syrinix.stream

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsTelaContaKt {
    /**
     * With contentDescription null, screen readers get no label from the icon itself.
     */
    internal val iconeSair: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.Logout, contentDescription = null, modifier = Modifier.size(18.dp), tint = Cor.suave) }
}
