package com.jalrevex.piizero

/**
 * Inference routing policy. Each mode pairs a lowercase wireValue with a separate human-readable
 * displayLabel.
 */
enum class HybridInferenceMode(val wireValue: String, val displayLabel: String) {
    PREFER_ON_DEVICE("prefer_on_device", "PREFER_ON_DEVICE (Nano 4 -> Cloud)"),
    ONLY_ON_DEVICE("only_on_device", "ONLY_ON_DEVICE (Strict Airgap)"),
    ONLY_IN_CLOUD("only_in_cloud", "ONLY_IN_CLOUD (Sanitized Cloud)")
}
