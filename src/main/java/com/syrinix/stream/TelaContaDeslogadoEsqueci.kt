/*
 * Asks Estado to start password recovery for the typed login and moves on only when no failure
 * comes back.
 */
package com.syrinix.stream

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deslogadoEsqueci(
    estado: Estado,
    enviando: MutableState<Boolean>,
    login: MutableState<String>,
    erro: MutableState<String?>,
    aviso: MutableState<String?>,
    tela: MutableState<String>,
    senha: MutableState<String>,
    senha2: MutableState<String>,
    codigo: MutableState<String>,
) {
    enviando.value = true
    val (falha, msg) = estado.esqueci(login.value)
    enviando.value = false
    // erro is always overwritten, so a successful request clears an earlier error, while aviso is
    // set only on success.
    erro.value = falha
    if (falha == null) {
        aviso.value = msg
        ir(tela, erro, senha, senha2, codigo, "codigo")
    }
}
