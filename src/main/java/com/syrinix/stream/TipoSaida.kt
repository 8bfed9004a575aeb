/*
 * Lists audio output types, each paired with a readable label string.
 */
package com.syrinix.stream

enum class TipoSaida(val rotulo: String) { FONE("Fone"), BLUETOOTH("Bluetooth"), ALTOFALANTE("Alto-falante"), AURICULAR("Celular no ouvido") }
