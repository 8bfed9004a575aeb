package com.syrinix.stream

/** Um programa da grade de uma TV. */
data class Programa(
    val hora: String,
    val titulo: String,
)
