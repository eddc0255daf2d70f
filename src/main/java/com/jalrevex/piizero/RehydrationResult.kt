/*
 * Carries the hydrated text and the number of tokens restored into it.
 */
package com.jalrevex.piizero

data class RehydrationResult(val hydratedText: String, val restoredTokenCount: Int)
