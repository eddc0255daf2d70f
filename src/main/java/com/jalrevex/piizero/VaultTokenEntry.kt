package com.jalrevex.piizero

/**
 * VaultTokenEntry — one stored vault token record.
 *
 * [token]          The token that stands in for the original value
 * [originalValue]  Real PHI/PII value
 * [hipaaCitation]  HIPAA citation for the entry's category
 */
data class VaultTokenEntry(
    /** Token placed into prompt text instead of raw PHI/PII. */
    val token: String,

    /** Detection category of the original value. */
    val category: String,

    /** Original raw PHI/PII string. */
    val originalValue: String,

    /** Masked preview of the original value for display. */
    val maskedPreview: String,

    /** Legal/compliance citation string for the HIPAA category being tokenized. */
    val hipaaCitation: String,
)
