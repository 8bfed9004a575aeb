package com.syrinix.stream

/** O painel inteiro: estações, canais e a hora do servidor. */
data class Painel(
    val estacoes: List<Estacao>,
    val canais: List<Canal>,
    /** Hora do servidor (ms) no momento da leitura. */
    val agoraServidor: Long,
    /** Hora do aparelho (ms) no momento da leitura — âncora p/ o servidor andar junto. */
    val recebido: Long,
    /** Servidor no Discord. */
    val discordServidor: String,
) {
    /** Hora atual do servidor e não a do relógio do celular. */
    fun agora(): Long = agoraServidor + (System.currentTimeMillis() - recebido)
}
