/*
 * Holds one detection regex with its id, category and HIPAA citation.
 */
package com.jalrevex.piizero

data class PiiRule(val id: String, val category: String, val hipaaCitation: String, val regex: Regex)
