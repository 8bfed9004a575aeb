package com.syrinix.stream

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/** onDispose da TelaAssistir: derruba o Whep, zera o assistindo, solta o SurfaceViewRenderer e restaura a orientacao e barras. */
internal class TelaAssistirDispose(
    private val renderer: SurfaceViewRenderer,
    private val activity: Activity,
    private val view: View,
    private val whepState: MutableState<Whep?>,
) : DisposableEffectResult {
    // assistindo(0) roda solto no MainScope, sem segurar o resto da desmontagem.
    override fun dispose() {
        // null when no Whep was ever set, and then nothing is closed.
        whepState.value?.fechar()
        MainScope().launch { Api.assistindo(0) }
        renderer.release()
        // gives the orientation back to the system, undoing any lock taken for full screen.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // brings the system bars back in case full screen hid them.
        WindowCompat.getInsetsController(activity.window, view).show(WindowInsetsCompat.Type.systemBars())
    }
}
