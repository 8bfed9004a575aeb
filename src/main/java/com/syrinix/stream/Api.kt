package com.syrinix.stream

import org.json.JSONArray
import org.json.JSONObject

const val SITE = "https://radio.painel.example"

/** Objetos do array, pulando posições que não são objeto; array nulo dá lista vazia. */
private fun JSONArray?.objetos(): List<JSONObject> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Every position yields a string, so the list keeps the array's length.
 */
private fun JSONArray?.textos(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/**
 * Missing keys give zero and empty strings instead of throwing.
 */
private fun JSONObject.agendado(): Agendado =
    Agendado(optLong("quando"), optString("titulo"), optString("classificacao"))
