package com.syrinix.stream

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Radio {

  private val _estado = MutableStateFlow(EstadoRadio())
  val estado: StateFlow<EstadoRadio> = _estado.asStateFlow()

  private lateinit var app: Context

  private fun mudar(e: EstadoRadio) {        // toda mudança do radio já dispara o aoMudar
    _estado.value = e
    aoMudar?.invoke()
  }

  fun iniciar(ctx: Context) { app = ctx.applicationContext }
  var aoMudar: (() -> Unit)? = null

  private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private var whep: Whep? = null
  private var conexao: Job? = null                       // a conexão de fundo (recupera sozinha)
  private var batida: Job? = null                        // heartbeat "estou ouvindo"

  fun tocar(e: Estacao) {
    if (Ligacao.ativa) return                          // em ligação, ignora interação
    mudar(EstadoRadio(e, true, false))                 // começa carregando
    // liga o serviço só no play
    runCatching { app.startService(Intent(app, RadioServico::class.java)) }
    conectar(e.id)
  }

  fun alternar(e: Estacao) {                 // play=pause: mesma estação alterna; outra (re)toca
    val s = _estado.value
    if (s.querTocar && s.estacao?.id == e.id) pausar() else tocar(e)
  }

  fun retomar() { _estado.value.estacao?.let { tocar(it) } }

  fun limpar() {
    if (_estado.value.querTocar) pausar()
    mudar(EstadoRadio())
    runCatching { app.stopService(Intent(app, RadioServico::class.java)) }
  }

  fun pausar() {
    conexao?.cancel(); batida?.cancel()
    whep?.fechar(); whep = null
    escopo.launch { Api.ouvindo(0) }
    mudar(_estado.value.copy(querTocar = false, tocando = false))
  }

  // renova o objeto da estação atual SEM re-conectar
  fun atualizar(lista: List<Estacao>) {
    val s = _estado.value
    val nova = lista.firstOrNull { it.id == s.estacao?.id } ?: return
    // Emit only on a real change, which avoids a needless aoMudar call.
    if (nova != s.estacao) mudar(s.copy(estacao = nova))
  }

  // ---- conexão: retoma sozinha ENQUANTO quiser tocar. `querTocar` liga/desliga. ----
  // 'ouvindo' segue vivo durante as quedas; só cai no pausar().
  private fun conectar(id: Int) {
    // Stop the previous loop and heartbeat first, so only one connection runs per station.
    conexao?.cancel(); batida?.cancel(); whep?.fechar()
    // The heartbeat runs apart from the reconnect loop, so it keeps going across drops.
    batida = escopo.launch { while (isActive) { Api.ouvindo(id); delay(5_000) } }  // heartbeat
    conexao = escopo.launch {
      while (isActive && _estado.value.querTocar) {
        // sinal desta tentativa: morte da conexão
        val morto = CompletableDeferred<Unit>()
        val t = Whep("radio/$id", false,
          { escopo.launch { _estado.value.let { mudar(it.copy(tocando = true)) } } },
          { morto.complete(Unit) })
        whep = t
        // detecção por fluxo de pacotes: contagem parada em duas checagens seguidas derruba a conexão
        if (t.conectar()) {
          var ultimo = -1L; var zerados = 0
          while (isActive && !morto.isCompleted) {
            // Returns early if the connection dies; the loop condition then exits.
            withTimeoutOrNull(3000) { morto.await() }   // 3s OU morte
            val p = t.pacotes()
            // Each check covers about 3 s, so this counts seconds without new packets. Since
            // ultimo starts at -1, the first check never counts. Example: counts 120, 120, 120
            // give 0, 3, 6, which drops the connection.
            zerados = if (p == ultimo) zerados + 3 else 0
            ultimo = p
            if (zerados >= 6) break
          }
        }
        // Clear whep only if it is still this attempt, so a newer connection set by conectar is
        // not dropped.
        t.fechar(); if (whep === t) whep = null
        // After pausar, querTocar is false, so no tocando update or wait happens.
        if (isActive && _estado.value.querTocar) {
          mudar(_estado.value.copy(tocando = false))   // caiu → não toca
          delay(1_200)                              // respiro curto e fixo
        }
      }
    }
  }
}
