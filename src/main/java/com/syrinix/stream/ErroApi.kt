/*
 * An exception that carries only a message, passed unchanged to Exception.
 */
package com.syrinix.stream

class ErroApi(msg: String) : Exception(msg)
