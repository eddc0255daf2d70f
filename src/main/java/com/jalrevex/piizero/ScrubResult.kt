/*
 * Bundles original and redacted text with the token vault, the span count and the unique-token
 * count.
 */
package com.jalrevex.piizero

data class ScrubResult(
    val domain: ComplianceDomain,
    val originalText: String,
    val redactedText: String,
    val tokenVault: Map<String, VaultTokenEntry>,
    val totalSpansScrubbed: Int,
    val uniqueTokenCount: Int
)
