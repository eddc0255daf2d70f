/*
 * Groups a category and citation with a count and one masked sample.
 */
package com.jalrevex.piizero

data class ResidualFinding(val category: String, val hipaaCitation: String, val count: Int, val sampleMasked: String)
