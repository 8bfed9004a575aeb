/*
 * Keeps one reusable composable lambda that draws the rounded call icon tinted black.
 */
package com.syrinix.stream

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsTelaLigacaoKt {
    /**
     * With no size modifier, the icon keeps Icon's default size, and it carries no accessibility
     * description.
     */
    internal val iconeLigar: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.Call, contentDescription = null, tint = Color.Black) }
}
