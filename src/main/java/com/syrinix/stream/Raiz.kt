/*
 * Builds the app's shell: a bottom bar over a navigation host holding the five tabs, the call
 * screen and the channel player. Taps go through one Acoes object. Its ligar path checks the
 * account, then the microphone permission, and only then starts Ligacao and opens the call screen.
 * Notices written to estado.aviso are shown once in a snackbar and cleared. A channel id requested
 * through tvPedida is opened as soon as the panel has loaded.
 */
package com.syrinix.stream

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.MutableStateFlow

/** As abas de baixo: rota, rótulo e ícone. */
private val ABAS = listOf(
    Triple("inicio", "Início", Icons.Rounded.Home),
    Triple("radios", "Rádios", Icons.Rounded.Radio),
    Triple("tv", "TV", Icons.Rounded.Tv),
    Triple("programacao", "Programação", Icons.Rounded.CalendarMonth),
    Triple("conta", "Conta", Icons.Rounded.Person),
)

/**
 * A casca do app: as cinco abas, a tela da ligação e a de assistir a um canal, os avisos do
 * [Estado] e o canal pedido por link ([tvPedida], aberto quando o painel já o tem).
 */
@Composable
fun Raiz(estado: Estado, tvPedida: MutableStateFlow<Int>) {
    val nav = rememberNavController()
    val ctx = LocalContext.current
    // Kept as a State rather than a delegated value, so PrincipalRaizLigacao, which receives the
    // State, reads the current panel when it needs it.
    val painel = estado.painel.collectAsState()
    val radio by Radio.estado.collectAsState()
    val semInternet by estado.semInternet.collectAsState()
    val aviso by estado.aviso.collectAsState()
    val pedida by tvPedida.collectAsState()
    val avisos = remember { SnackbarHostState() }
    // Estação que espera a permissão do microfone para ligar.
    val esperando = remember { mutableStateOf<Estacao?>(null) }

    // The call starts before navigating, so the screen opens already in CONECTANDO. If a call is
    // already open, ligar does nothing and this just shows its screen.
    fun chamar(e: Estacao) {
        Ligacao.ligar(e)
        nav.navigate("ligacao")
    }
    // Runs when the permission dialog closes, with ok telling whether it was granted.
    val pedirMicrofone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val e = esperando.value
        // Cleared before acting, so a later grant cannot reuse an old station.
        esperando.value = null
        // A refusal shows a notice. A grant with no waiting station does nothing.
        if (ok && e != null) chamar(e)
        else if (!ok) estado.aviso.value = "Sem o microfone não dá para ligar."
    }
    // Built once per controller. The lambdas read the account and the permission when tapped, not
    // at composition.
    val acoes = remember(nav) {
        // Tab navigation pops back to the start destination, saving state. Each tab keeps its own
        // stack on return, and tapping the current tab adds no copy.
        fun ir(rota: String) = nav.navigate(rota) {
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
        Acoes(
            tocar = { Radio.alternar(it) },
            ligar = { e ->
                when {
                    // Ligar pede conta: o estúdio vê o apelido.
                    estado.conta.value == null -> {
                        // The notice shows on the snackbar, and the app then switches to the
                        // account tab.
                        estado.aviso.value = "Entre na sua conta para ligar."
                        ir("conta")
                    }
                    // With the permission already granted, the call starts at once.
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED -> chamar(e)
                    else -> {
                        // The station waits here until the launcher's callback.
                        esperando.value = e
                        pedirMicrofone.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            },
            assistir = { c -> nav.navigate("tv/${c.id}") },
            ir = ::ir,
        )
    }
    // Wrapped once per nav and acoes, and reused by the "ligacao" route.
    val ligacao = remember(nav, acoes) { PrincipalRaizLigacao(painel, nav, acoes) }

    // Cada aviso aparece uma vez e some do Estado depois de mostrado.
    LaunchedEffect(aviso) {
        // A null aviso means nothing is pending.
        val texto = aviso ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar goes away. If a different aviso is set
        // meanwhile, the key changes, this effect is cancelled and the new text is shown.
        avisos.showSnackbar(texto)
        // Cleared only after showing, so each notice appears once.
        estado.aviso.value = null
    }
    // Link #tv=<id>: abre o canal assim que o painel chegar.
    LaunchedEffect(pedida, painel.value != null) {
        // 0 means no request. Keying on whether the panel exists reruns the effect when it
        // arrives. For example, a link with id 7 before loading waits, then opens "tv/7".
        if (pedida == 0 || painel.value == null) return@LaunchedEffect
        // Reset before navigating, so a later run does not open the channel again.
        tvPedida.value = 0
        nav.navigate("tv/$pedida")
    }

    // The player's route is the pattern "tv/{id}", which is not in ABAS, so the bottom bar hides
    // there and on the call screen.
    val rota = nav.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(
        containerColor = Cor.fundo,
        contentWindowInsets = WindowInsets(0),
        snackbarHost = { SnackbarHost(avisos) },
        bottomBar = {
            if (ABAS.any { it.first == rota }) NavigationBar(containerColor = Cor.cartao) {
                ABAS.forEach { (destino, rotulo, icone) ->
                    NavigationBarItem(
                        selected = rota == destino,
                        onClick = { acoes.ir(destino) },
                        icon = { Icon(icone, null) },
                        label = { Text(rotulo) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color.Black, indicatorColor = Cor.laranja,
                            selectedTextColor = Cor.laranja2, unselectedIconColor = Cor.suave,
                            unselectedTextColor = Cor.suave,
                        ),
                    )
                }
            }
        },
    ) { margem ->
        Column(Modifier.fillMaxSize().padding(margem)) {
            // With no connection, the banner sits above the content, and its button asks Estado to
            // retry.
            if (semInternet) SemInternet { estado.tentarDeNovo() }
            // weight(1f) gives the navigation host all the height left below the banner.
            Box(Modifier.weight(1f)) {
                NavHost(nav, startDestination = "inicio") {
                    composable("inicio") { TelaInicio(painel.value, radio, acoes) }
                    composable("radios") { TelaRadios(painel.value, radio, acoes) }
                    composable("tv") { TelaCanais(painel.value, acoes) }
                    composable("programacao") { TelaProgramacao(painel.value, acoes) }
                    composable("conta") { TelaConta(estado) }
                    composable("ligacao") { entry -> with(ligacao) { invoke(entry) } }
                    // The id is read as an Int, with 0 when absent. The callback pops this screen
                    // to go back.
                    composable("tv/{id}", listOf(navArgument("id") { type = NavType.IntType })) { entry ->
                        TelaAssistir(entry.arguments?.getInt("id") ?: 0, estado) { nav.popBackStack() }
                    }
                }
            }
        }
    }
}

/** Faixa de "sem internet" com o botão de tentar de novo. */
@Composable
private fun SemInternet(tentar: () -> Unit) {
    // The Scaffold applies no insets, so this top banner pads itself below the status bar.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF3A1010)).statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Sem internet. Mostrando o que já tinha.", Modifier.weight(1f), color = Cor.texto, fontSize = 13.sp)
        // The padding comes after clicavel, so the tappable area includes it.
        Text(
            "Tentar de novo", Modifier.clicavel(onClick = tentar).padding(8.dp),
            color = Cor.laranja2, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
    }
}
