package com.syrinix.stream

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.ui.graphics.toArgb
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.flow.MutableStateFlow

class Principal : ComponentActivity() {
    private val estado: Estado by viewModels()
    // TV pedida por link (fragmento #tv=<id>), chega atrasada
    // (o painel baixa depois) — a lista a consome quando der.
    private val tvPedida = MutableStateFlow(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        // A tela de abertura do Android cobre o app até o primeiro frame.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Cor.fundo.toArgb()),
        )
        tratarLink(intent)
        setContent { TemaZoiu { Raiz(estado, tvPedida) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        tratarLink(intent)   // app já aberto — link novo
    }

    private fun tratarLink(i: Intent?) {
        val uri = i?.data ?: return
        // Retorno do login do Discord: zoiustream://entrou?token=...
        if (uri.scheme == "zoiustream" && uri.host == "entrou") {
            val token = uri.getQueryParameter("token")
            if (!token.isNullOrEmpty()) estado.entrouPeloDiscord(token)
            else estado.aviso.value = "Não deu para entrar com o Discord."
        }
        // Link de TV: fragmento #tv=<id>
        Regex("tv=(\\d+)").find(uri.fragment ?: "")?.let { tvPedida.value = it.groupValues[1].toInt() }
    }
}
