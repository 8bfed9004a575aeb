package com.syrinix.stream

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PrincipalRaizLigacao(
    private val painel: State<Painel?>,
    private val nav: NavHostController,
    private val acoes: Acoes
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Rebuilt only when painel, nav or acoes change; an unknown id or a null painel neither
        // pops the screen nor calls ligar.
        val ligar: (Int) -> Unit = remember(painel, nav, acoes) {
            { id: Int ->
                painel.value?.estacoes?.find { estacao -> estacao.id == id }?.let { estacao ->
                    nav.popBackStack()
                    acoes.ligar(estacao)
                }
            }
        }

        // Pops only the call screen: TelaLigacao calls voltar again while it animates out, and a plain
        // popBackStack() would then pop Início too. The trailing Unit discards the Boolean result.
        val voltar = remember(nav) { { nav.popBackStack("ligacao", true); Unit } }

        TelaLigacao(ligar, voltar)
    }
}
