/*
 * Immutable result of one pipeline run, keeping the redacted and rehydrated summaries alongside
 * the scrub result, gatekeeper proof and timing.
 */
package com.jalrevex.piizero

data class AirlockPipelineOutput(
    val mode: HybridInferenceMode,
    val domain: ComplianceDomain,
    val engineLabel: String,
    val latencyMs: Long,
    val scrubResult: ScrubResult,
    val gatekeeperProof: ZeroPiiGatekeeperProof,
    val cloudRedactedSummary: String,
    val localRehydratedSummary: String,
    val restoredTokenCount: Int
)
