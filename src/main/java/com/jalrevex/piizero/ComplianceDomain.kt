/*
 * Two compliance domains, each pairing a lowercase wire string with a readable display label.
 */
package com.jalrevex.piizero

enum class ComplianceDomain(
    val wireValue: String,
    val displayLabel: String
) {
    CLINICAL("clinical", "Clinical EHR (HIPAA 18)"),
    LEGAL("legal", "Legal Privilege (FRE 502)")
}
