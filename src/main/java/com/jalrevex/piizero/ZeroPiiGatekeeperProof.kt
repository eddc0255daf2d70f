package com.jalrevex.piizero

/**
 * ZeroPiiGatekeeperProof — the attestation of a zero-PII check.
 *
 * [passed]            Whether the check passed
 * [residualCount]     Number of PHI/PII identifiers still found
 * [residualFindings]  Detailed residual scan results
 * [sha256Attestation] SHA-256 attestation string
 * [outboundBytes]     Outbound byte count
 * [policyVersion]     Version tag for the applied PHI/PII detection policy
 */
data class ZeroPiiGatekeeperProof(
    /** True when the check passed. */
    val passed: Boolean,

    /** Number of residual PHI/PII identifiers still detected. */
    val residualCount: Int,

    /** Structured residual-scan details. */
    val residualFindings: List<ResidualFinding>,

    /** SHA-256 fingerprint for audit. */
    val sha256Attestation: String,

    /** Outbound byte count. */
    val outboundBytes: Int,

    /** Version label for the active HIPAA Safe Harbor + FRE 502 inspection policy. */
    val policyVersion: String = "HIPAA-SafeHarbor-18+FRE502-v2026.1",
)
