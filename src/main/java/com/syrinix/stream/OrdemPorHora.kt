package com.syrinix.stream

import kotlin.Triple
import kotlin.comparisons.compareValues

// Orders entries by the minute value of their start time (the first element).
class OrdemPorHora(private val min: (String) -> Int) : Comparator<Triple<String, String, Int>> {

    override fun compare(
        a: Triple<String, String, Int>,
        b: Triple<String, String, Int>
    ): Int {
        // Entries with equal minutes compare as 0, so a stable sort keeps their input order.
        return compareValues(min(a.first), min(b.first))
    }
}
