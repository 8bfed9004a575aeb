package com.syrinix.stream

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Motivo mostrado quando a falha não traz mensagem, para que null siga querendo dizer sucesso.
private const val FALHOU = "Não deu certo. Tente de novo."

/**
 * O cérebro da home. Como ViewModel, sobrevive a mudanças de tela, então
 * as idas e voltas automáticas vivem aqui.
 */
@Suppress("FunctionName", "PropertyName")
class Estado : ViewModel() {

    private val _painel = MutableStateFlow<Painel?>(null)
    val painel: StateFlow<Painel?> = _painel.asStateFlow()

    private val _semInternet = MutableStateFlow(false)
    val semInternet: StateFlow<Boolean> = _semInternet.asStateFlow()

    private val _conta = MutableStateFlow<Conta?>(null)
    val conta: StateFlow<Conta?> = _conta.asStateFlow()

    // Vem junto da conta, na resposta de Api.eu().
    private val _discordLogin = MutableStateFlow(false)
    val discordLogin: StateFlow<Boolean> = _discordLogin.asStateFlow()

    /** Mensagem curta para mostrar ao usuário. */
    val aviso = MutableStateFlow<String?>(null)

    init {
        // Cadeia automática de 8 em 8 segundos, enquanto o ViewModel viver.
        viewModelScope.launch {
            // The first refresh runs at once and the next one 8 s after each finish, so a slow
            // request pushes the next one back. A failure only sets the flag and the loop keeps
            // going until viewModelScope is cancelled.
            while (isActive) {
                atualizar()
                delay(8_000)
            }
        }
        // This runs alongside the first refresh, not after it.
        carregarConta()
    }

    /** Busca o painel uma vez e manda pro rádio. */
    suspend fun atualizar() {
        val p = try {
            Api.painel()
        } catch (e: Throwable) {
            // On failure the last painel stays on screen. Only the flag changes, and the radio is
            // not touched.
            _semInternet.value = true
            return
        }
        _painel.value = p
        // The offline flag clears only after a successful fetch.
        _semInternet.value = false
        Radio.atualizar(p.estacoes)
    }

    /** Atualiza o painel e recarrega a conta. */
    fun tentarDeNovo() = viewModelScope.launch {
        atualizar()
        // This starts a separate job and does not wait for the account to load.
        carregarConta()
    }

    // ------------------------------------------------------------------
    // Conta
    // ------------------------------------------------------------------
    fun carregarConta() = viewModelScope.launch {
        try {
            val (c, discord) = Api.eu()
            _conta.value = c
            _discordLogin.value = discord
        } catch (_: Throwable) {
            // Falhou: segue sem conta, sem incomodar o usuário.
        }
    }

    /** Guarda o token do login pelo Discord e recarrega a conta. */
    fun entrouPeloDiscord(token: String) {
        // The token is set before the request so that Api.eu() already uses it.
        Api.token = token
        viewModelScope.launch {
            try {
                val (c, discord) = Api.eu()
                _conta.value = c
                _discordLogin.value = discord
                aviso.value =
                    if (c != null) "Oi, ${c.apelido}!"
                    else "Não deu para entrar com o Discord."
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Like the other account actions, this returns null on success or the failure message. The
     * current conta is left alone when the call throws.
     */
    suspend fun entrar(login: String, senha: String): String? {
        return try {
            _conta.value = Api.entrar(login, senha)
            aviso.value = "Oi, ${_conta.value?.apelido}!"
            null
        } catch (e: Throwable) {
            e.message ?: FALHOU
        }
    }

    suspend fun criar(apelido: String, senha: String, email: String?): String? {
        return try {
            val (c, msg) = Api.criar(apelido, senha, email.orEmpty())
            _conta.value = c
            // An empty server message falls back to the default text.
            aviso.value = msg.ifEmpty { "Conta criada!" }
            null
        } catch (e: Throwable) {
            e.message ?: FALHOU
        }
    }

    /** Primeiro: null se deu certo, senão o motivo. Segundo: a resposta da Api. */
    suspend fun esqueci(login: String): Pair<String?, String> {
        return try {
            null to Api.esqueci(login)
        } catch (e: Throwable) {
            // On failure the server response is returned as "".
            (e.message ?: FALHOU) to ""
        }
    }

    suspend fun redefinir(login: String, codigo: String, senha: String): String? {
        return try {
            _conta.value = Api.redefinir(login, codigo, senha)
            aviso.value = "Senha nova salva! Oi, ${_conta.value?.apelido}!"
            null
        } catch (e: Throwable) {
            e.message ?: FALHOU
        }
    }

    suspend fun mudarEmail(email: String?): String? {
        return try {
            val (c, msg) = Api.mudarEmail(email.orEmpty())
            _conta.value = c
            aviso.value = msg
            null
        } catch (e: Throwable) {
            e.message ?: FALHOU
        }
    }

    suspend fun confirmarEmail(codigo: String): String? {
        return try {
            _conta.value = Api.confirmarEmail(codigo)
            aviso.value = "E-mail confirmado!"
            null
        } catch (e: Throwable) {
            e.message ?: FALHOU
        }
    }

    suspend fun trocarSenha(atual: String, nova: String): String? {
        return try {
            _conta.value = Api.trocarSenha(atual, nova)
            aviso.value = "Senha trocada!"
            null
        } catch (e: Throwable) {
            e.message ?: FALHOU
        }
    }

    suspend fun mudarApelido(apelido: String): String? {
        return try {
            _conta.value = Api.mudarApelido(apelido)
            aviso.value = "Apelido salvo!"
            null
        } catch (e: Throwable) {
            e.message ?: FALHOU
        }
    }

    fun sair() = viewModelScope.launch {
        Api.sair()
        // The account is cleared only after Api.sair() returns.
        _conta.value = null
        aviso.value = "Você saiu da conta."
    }
}
