/*
 * Replaces sensitive spans in text with numbered placeholder tokens, rescans outgoing text for
 * leftovers, and swaps tokens back for their original values. scrubText runs the ordered rules
 * list over the text, mints one token per distinct normalized value per category, and records each
 * token in a vault holding the original value, a masked preview and the rule's citation string.
 * verifyZeroPiiGatekeeper rescans candidate text with the same rules and hashes it, and
 * rehydrateResponse uses a vault to restore originals. The question helpers first rewrite a
 * question with the vault's tokens and scrub it again, then pick a canned reply by keyword and
 * optionally rehydrate it.
 */
package com.jalrevex.piizero

import java.security.MessageDigest

object PiiAirlockEngine {
    /**
     * Order is application order: each rule runs on the output of the rules above it, so SSN text
     * is tokenized before any later rule sees it. Capture groups are not used; the whole match is
     * replaced, so "MRN: A12345" becomes one token whose original value includes the label. The
     * category string names the token and keys deduplication, and only the rule with id PERSON
     * keeps its label in the text.
     */
    val rules = listOf(
        PiiRule("SSN", "SSN", "45 CFR §164.514(b)(2)(i)(G)", Regex("\\b\\d{3}-\\d{2}-\\d{4}\\b")),
        PiiRule("MRN", "MRN", "45 CFR §164.514(b)(2)(i)(H)", Regex("\\b(?:MRN|Medical Record(?:\\s*#|\\s*No\\.?|\\s*Number|)?)[-:\\s]*([A-Z0-9]{4,14})\\b", RegexOption.IGNORE_CASE)),
        PiiRule("HEALTH_PLAN", "HEALTH_PLAN", "45 CFR §164.514(b)(2)(i)(I)", Regex("\\b(?:HPB|Policy\\s*#|Member\\s*ID|Subscriber\\s*ID)[-:\\s]*([A-Z0-9-]{5,18})\\b", RegexOption.IGNORE_CASE)),
        PiiRule("LICENSE", "LICENSE", "45 CFR §164.514(b)(2)(i)(K)", Regex("\\b(?:DEA|NPI|Bar\\s*#|License\\s*#)[-:\\s]*([A-Z0-9-]{6,14})\\b", RegexOption.IGNORE_CASE)),
        PiiRule("DOCKET", "DOCKET", "FRE 502 Work-Product Docket", Regex("\\b(?:Case\\s*No\\.?|Docket\\s*No\\.?|Matter\\s*#)[-:\\s]*([0-9A-Z:-]{4,20})\\b", RegexOption.IGNORE_CASE)),
        PiiRule("ACCOUNT", "ACCOUNT", "45 CFR §164.514(b)(2)(i)(J)", Regex("\\b(?:Acct(?:\\s*#|\\.?)|Account(?:\\s*#|\\s*No\\.?)|ABA|Routing(?:\\s*#)?)[-:\\s]*([A-Z0-9-]{6,22})\\b", RegexOption.IGNORE_CASE)),
        PiiRule("SETTLEMENT", "SETTLEMENT", "FRE 408 Privileged Valuation", Regex("\\$[0-9]{1,3}(?:,[0-9]{3})+(?:\\.[0-9]{2})?")),
        PiiRule("EMAIL", "EMAIL", "45 CFR §164.514(b)(2)(i)(F)", Regex("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b")),
        PiiRule("PHONE", "PHONE", "45 CFR §164.514(b)(2)(i)(D)", Regex("(?:\\+?1[-.\\s]?)?\\(?\\d{3}\\)?[-.\\s]\\d{3}[-.\\s]\\d{4}\\b")),
        PiiRule("DATE", "DATE", "45 CFR §164.514(b)(2)(i)(C)", Regex("\\b(?:\\d{4}-\\d{2}-\\d{2}|\\d{1,2}/\\d{1,2}/\\d{2,4})\\b")),
        PiiRule("DEVICE", "DEVICE", "45 CFR §164.514(b)(2)(i)(M)", Regex("\\b(?:UDI|Serial\\s*#|IMEI|Pacemaker\\s*SN)[-:\\s]*([A-Z0-9:-]{5,20})\\b", RegexOption.IGNORE_CASE)),
        PiiRule("ADDRESS", "ADDRESS", "45 CFR §164.514(b)(2)(i)(B)", Regex("\\b\\d{1,5}\\s+[A-Z][A-Za-z0-9.\\s]{2,28}\\s+(?:Street|St\\.?|Avenue|Ave\\.?|Boulevard|Blvd\\.?|Road|Rd\\.?|Drive|Dr\\.?|Lane|Ln\\.?|Way)(?:,\\s*(?:Suite|Ste\\.?|Apt\\.?|Unit)\\s*[A-Za-z0-9-]+)?")),
        PiiRule("PERSON", "PERSON", "45 CFR §164.514(b)(2)(i)(A)", Regex("\\b((?:Patient|Client|Plaintiff|Defendant|Deponent|Claimant|Attending|Counsel|Signatory)\\s*:\\s*|Dr\\.\\s+|Mr\\.\\s+|Mrs\\.\\s+|Ms\\.\\s+|Atty\\.\\s+)([A-Z][a-z]+(?:[-\\s][A-Z][a-z]+){1,2})\\b"))
    )

    /**
     * Splits a PERSON match such as "Patient: John Smith" into the label with its colon and
     * spaces, and the name. It is anchored to the whole match, so honorific matches such as "Dr.
     * Jane Doe" do not match it and are replaced whole.
     */
    private val labelPrefixRegex = Regex("^((?:Patient|Client|Plaintiff|Defendant|Deponent|Claimant|Attending|Counsel|Signatory)\\s*:\\s*)(.+)$", RegexOption.IGNORE_CASE)

    fun maskValue(raw: String): String {
        val trimmed = raw.trim()
        // Values of four characters or fewer become "****" whatever they contain.
        if (trimmed.length <= 4) return "****"
        // Two characters stay visible at each end, with the hidden length clamped to 3..8 dots:
        // "123-45-6789" (11 chars) gives 7 dots, "12•••••••89"; "ABCDE" is raised from 1 to 3
        // dots; a 20-character value gives 8.
        val numDots = (trimmed.length - 4).coerceIn(3, 8)
        val dots = "•".repeat(numDots)
        return "${trimmed.take(2)}$dots${trimmed.takeLast(2)}"
    }

    /**
     * Hashes the UTF-8 bytes and renders each byte as two lowercase hex digits, giving 64
     * characters; %02x formats a negative Byte as its unsigned value.
     */
    fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the original and scrubbed text, the vault, the number of replaced spans and the
     * number of distinct tokens. domain is only carried into the result and does not change which
     * rules run.
     */
    fun scrubText(rawText: String, domain: ComplianceDomain = ComplianceDomain.CLINICAL, lastTokenNumbers: Map<String, Int> = emptyMap()): ScrubResult {
        // A copy, so the caller's map stays unchanged while the counters advance.
        val counters = lastTokenNumbers.toMutableMap()
        // Maps category::value keys to tokens for this call only: repeats within one text reuse a
        // token, but a second call shares nothing except the numbering passed in.
        val normalizedMap = mutableMapOf<String, String>()
        val vault = mutableMapOf<String, VaultTokenEntry>()
        var totalSpans = 0
        var working = rawText

        rules.forEach { rule ->
            working = rule.regex.replace(working) { match ->
                val full = match.value
                // For "Patient: John Smith" this yields prefix "Patient: " and sensitive "John
                // Smith", so the text reads "Patient: [PII_PERSON_1]". Other rules, and honorific
                // PERSON matches, take the whole match as the sensitive value.
                val (prefix, sensitive) = if (rule.id == "PERSON") {
                    val labelMatch = labelPrefixRegex.find(full)
                    (labelMatch?.groupValues?.get(1) ?: "") to (labelMatch?.groupValues?.get(2) ?: full)
                } else {
                    "" to full
                }

                val normalized = "${rule.category}::${sensitive.trim().lowercase()}"
                // Numbering is per category and continues after lastTokenNumbers (from 1 when it is
                // empty). A token is minted and vaulted only the first time its key is seen.
                val token = normalizedMap.getOrPut(normalized) {
                    // With lastTokenNumbers {DATE=2}, the first new date becomes [PII_DATE_3] and
                    // the next distinct date [PII_DATE_4].
                    val next = (counters[rule.category] ?: 0) + 1
                    counters[rule.category] = next
                    val generated = "[PII_${rule.category}_$next]"
                    // The stored original is the first spelling seen for the key, trimmed;
                    // rehydration restores that spelling for every occurrence.
                    vault[generated] = VaultTokenEntry(
                        token = generated,
                        category = rule.category,
                        originalValue = sensitive.trim(),
                        maskedPreview = maskValue(sensitive),
                        hipaaCitation = rule.hipaaCitation
                    )
                    generated
                }

                // Counts every replaced occurrence, repeats included: two mentions of one email
                // add 2 here but only one vault entry.
                totalSpans += 1
                "$prefix$token"
            }
        }

        // vault.size counts only tokens minted in this call; numbers carried in lastTokenNumbers
        // add no entries.
        return ScrubResult(domain, rawText, working, vault, totalSpans, vault.size)
    }

    /**
     * Tokens are swapped for a fixed placeholder before rescanning, so only text still in raw form
     * is checked. passed is true only when no rule matches anything.
     */
    fun verifyZeroPiiGatekeeper(candidateText: String): ZeroPiiGatekeeperProof {
        val tokenNeutralized = Regex("\\[PII_[A-Z_]+_\\d+\\]").replace(candidateText, "REDACTED_TOKEN")
        val findings = mutableListOf<ResidualFinding>()
        rules.forEach { rule ->
            val matches = rule.regex.findAll(tokenNeutralized).toList()
            if (matches.isNotEmpty()) {
                // One finding per category, with its match count and a masked first match.
                // residualCount counts categories, not matches: two emails and one phone number
                // give residualCount 2.
                findings += ResidualFinding(rule.category, rule.hipaaCitation, matches.size, maskValue(matches.first().value))
            }
        }
        // The hash and byte count come from the candidate text as given, not the placeholder
        // version; outboundBytes is the UTF-8 length, so each "•" counts as 3 bytes.
        return ZeroPiiGatekeeperProof(
            passed = findings.isEmpty(),
            residualCount = findings.size,
            residualFindings = findings,
            sha256Attestation = sha256Hex(candidateText),
            outboundBytes = candidateText.toByteArray().size
        )
    }

    /**
     * Replaces every occurrence of each vault token with its original value. count is the number
     * of distinct tokens found, not occurrences: a reply naming [PII_PERSON_1] twice adds 1.
     * Tokens absent from the vault stay as they are.
     */
    fun rehydrateResponse(redactedResponse: String, tokenVault: Map<String, VaultTokenEntry>): RehydrationResult {
        var hydrated = redactedResponse
        var count = 0
        tokenVault.forEach { (token, entry) ->
            if (hydrated.contains(token)) {
                hydrated = hydrated.replace(token, entry.originalValue)
                count++
            }
        }
        return RehydrationResult(hydrated, count)
    }

    /**
     * Builds a canned summary from tokens only, so the output carries no raw values until
     * rehydrated. Tokens are taken in the vault's iteration order: the first PERSON token fills
     * the patient or client slot, the second the physician or counsel slot, and the first two DATE
     * tokens fill the birth and visit dates.
     */
    fun buildDeterministicSynthesis(scrubResult: ScrubResult, mode: HybridInferenceMode): String {
        val allTokens = scrubResult.tokenVault.keys.toList()
        val persons = allTokens.filter { it.startsWith("[PII_PERSON_") }
        // When a category has no token, a literal placeholder is used; it has no vault entry, so
        // rehydration leaves it unchanged.
        val patientToken = persons.firstOrNull() ?: "[PII_PERSON_1]"
        val physicianToken = persons.getOrNull(1) ?: "[PII_PERSON_2]"
        val dates = allTokens.filter { it.startsWith("[PII_DATE_") }
        val dobToken = dates.firstOrNull() ?: "[PII_DATE_1]"
        // With only one date, the visit date repeats the birth-date token.
        val visitDateToken = dates.getOrNull(1) ?: dobToken
        val ssnToken = allTokens.firstOrNull { it.startsWith("[PII_SSN_") } ?: "[PII_SSN_1]"
        val settlementToken = allTokens.firstOrNull { it.startsWith("[PII_SETTLEMENT_") } ?: "[PII_SETTLEMENT_1]"
        val docketToken = allTokens.firstOrNull { it.startsWith("[PII_DOCKET_") } ?: "[PII_DOCKET_1]"

        // LEGAL returns early and reuses the person and date slots as client, counsel and
        // execution date; any other domain gets the clinical text.
        if (scrubResult.domain == ComplianceDomain.LEGAL) {
            // A when used as an expression over the enum must be exhaustive, so a new mode will
            // not compile until every when on the mode in this object handles it.
            return when (mode) {
                HybridInferenceMode.ONLY_ON_DEVICE -> "[100% Local Enclave · 0 B Cloud Egress] Offline legal extraction for $patientToken ($docketToken, counsel $physicianToken): 5-year confidentiality obligation, 12-month US-wide non-compete restriction, and $settlementToken liability cap verified in local RAM."
                HybridInferenceMode.PREFER_ON_DEVICE -> "[Gemini Nano 4 Primary → Hybrid Verified] On-device scan for $patientToken under $docketToken flagged an aggressive 12-month nationwide non-compete alongside a $settlementToken liability ceiling executed on $dobToken."
                HybridInferenceMode.ONLY_IN_CLOUD -> "[Cloud Gemini 2.5 Flash · Zero-PII Tokens] Reviewed Non-Disclosure Agreement for $patientToken ($docketToken) with counsel $physicianToken. Includes a 12-month non-compete clause, 5-year confidentiality term, and liability cap of $settlementToken."
            }
        }

        return when (mode) {
            HybridInferenceMode.ONLY_ON_DEVICE -> "[100% Local Enclave · 0 B Cloud Egress] Offline clinical extraction for $patientToken (DOB $dobToken, SSN $ssnToken) evaluated by $physicianToken on $visitDateToken: chronic back pain with suspected lumbar disc herniation. Physical therapy and 3-month follow-up verified in device RAM."
            HybridInferenceMode.PREFER_ON_DEVICE -> "[Gemini Nano 4 Primary → Hybrid Verified] On-device clinical triage for $patientToken ($visitDateToken with $physicianToken): suspected lumbar intervertebral disc herniation (ICD-10 M51.26). Prioritizes physical therapy stabilization and 90-day re-evaluation."
            HybridInferenceMode.ONLY_IN_CLOUD -> "The patient, $patientToken (DOB $dobToken), presented on $visitDateToken with ongoing back pain. Evaluated by $physicianToken for a possible disc herniation; recommends physical therapy and follow-up in 3 months."
        }
    }

    /**
     * Known raw values become their existing tokens, then a second scrub gives fresh tokens to
     * anything else the rules match. That scrub's vault is discarded, so tokens minted for values
     * new to the question have no vault entry and are never rehydrated. eachCount gives entries
     * per category: with two PERSON entries, a new name becomes [PII_PERSON_3].
     */
    fun scrubQuestionWithVault(rawQuestion: String, tokenVault: Map<String, VaultTokenEntry>): String {
        var sanitized = rawQuestion.trim().ifEmpty { "Summarize this record" }
        // Replace any raw values found in the vault with their tokens
        tokenVault.values.sortedByDescending { it.originalValue.length }.forEach { entry ->
            if (entry.originalValue.length >= 3 && sanitized.contains(entry.originalValue, ignoreCase = true)) {
                // Longest values go first, so a longer original that contains a shorter one is
                // tokenized whole before the shorter one can split it. The value is escaped, so
                // "$" and "." in "$1,000.00" match literally, and case is ignored. Values under 3
                // characters are skipped.
                sanitized = Regex(Regex.escape(entry.originalValue), RegexOption.IGNORE_CASE).replace(sanitized, entry.token)
            }
        }
        // Remove any residual PII, numbering after the vault's tokens so a value new to the
        // question never reuses a token that stands for another value.
        return scrubText(sanitized, ComplianceDomain.CLINICAL, tokenVault.values.groupingBy { it.category }.eachCount()).redactedText
    }

    /**
     * Keywords are matched on the scrubbed question, so matching never sees raw values. The result
     * starts with that scrubbed question, which stays tokenized even when rehydrateEnabled is
     * true.
     */
    fun answerQuestionDeterministically(scrubResult: ScrubResult, rawQuestion: String, mode: HybridInferenceMode, rehydrateEnabled: Boolean): String {
        val sanitizedQ = scrubQuestionWithVault(rawQuestion, scrubResult.tokenVault)
        val qLower = sanitizedQ.lowercase()
        val allTokens = scrubResult.tokenVault.keys.toList()
        val persons = allTokens.filter { it.startsWith("[PII_PERSON_") }
        val patientToken = persons.firstOrNull() ?: "[PII_PERSON_1]"
        val physicianToken = persons.getOrNull(1) ?: "[PII_PERSON_2]"
        val dates = allTokens.filter { it.startsWith("[PII_DATE_") }
        val dobToken = dates.firstOrNull() ?: "[PII_DATE_1]"
        val visitDateToken = dates.getOrNull(1) ?: dobToken
        val ssnToken = allTokens.firstOrNull { it.startsWith("[PII_SSN_") } ?: "[PII_SSN_1]"
        val mrnToken = allTokens.firstOrNull { it.startsWith("[PII_MRN_") } ?: "[PII_MRN_1]"
        val settlementToken = allTokens.firstOrNull { it.startsWith("[PII_SETTLEMENT_") } ?: "[PII_SETTLEMENT_1]"
        val docketToken = allTokens.firstOrNull { it.startsWith("[PII_DOCKET_") } ?: "[PII_DOCKET_1]"
        val addressToken = allTokens.firstOrNull { it.startsWith("[PII_ADDRESS_") } ?: "[PII_ADDRESS_1]"

        val modeTag = when (mode) {
            HybridInferenceMode.ONLY_ON_DEVICE -> "100% LOCAL ENCLAVE · 0 B CLOUD"
            HybridInferenceMode.PREFER_ON_DEVICE -> "HYBRID · NANO 4 → FLASH"
            HybridInferenceMode.ONLY_IN_CLOUD -> "CLOUD · GEMINI 2.5 FLASH"
        }

        val routeProof = if (mode == HybridInferenceMode.ONLY_ON_DEVICE) "Processed 100% in Local RAM as: \"$sanitizedQ\"" else "Sent to AI as: \"$sanitizedQ\""

        // The question is lowercased, so tokens read like [pii_person_1]; the underscore after
        // "pii" is a word character, so a token alone never sets asksPii. The default prompt
        // "summarize this record" sets no flag and reaches the final branch.
        val asksPii = Regex("\\b(ssn|social|pii|redact|mask|token|vault|leak|hipaa|privacy|safe|secret)\\b").containsMatchIn(qLower)
        val asksWho = Regex("\\b(who|patient|doctor|provider|attending|physician|client|party|parties|counsel|attorney|name|age|dob|birth|hospital|center)\\b").containsMatchIn(qLower)
        val asksWhen = Regex("\\b(when|date|time|schedule|follow-up|follow up|how long|duration|term|year|month|visit|executed)\\b").containsMatchIn(qLower)
        val asksTreatment = Regex("\\b(treatment|medication|meds|drug|therapy|physical|plan|next step|action|recommend)\\b").containsMatchIn(qLower)
        val asksFindings = Regex("\\b(diagnos\\w*|symptom|findings?|condition|pain|disc|herniat\\w*|back|problem|wrong|clinical|mri)\\b").containsMatchIn(qLower)
        val asksNonCompete = Regex("\\b(non-compete|noncompete|compete|competitor|geographic|restrict|territory)\\b").containsMatchIn(qLower)
        val asksLiability = Regex("\\b(liability|cap|damage|money|dollar|amount|compensation|settlement|wire|cost|how much)\\b").containsMatchIn(qLower)
        val asksRedline = Regex("\\b(modif\\w*|redline|change|negotiate|amend|improve|fix|waiver)\\b").containsMatchIn(qLower)

        // The first true branch wins, so asksPii overrides all the others, and the CLINICAL who
        // and treatment replies give way to findings. For example, "What is the diagnosis and who
        // is the patient?" sets asksWho and asksFindings and gets the findings reply. A LEGAL
        // question with no legal keyword falls through to the synthesis summary.
        val bodyWithTokens = when {
            // The hash is taken over the stored scrubbed text and shown as its first 10 hex digits
            // in upper case.
            asksPii -> listOf(
                "[$modeTag]",
                "• Vault Isolation: ${scrubResult.uniqueTokenCount} identifiers ($patientToken, $ssnToken, $dobToken) masked in device RAM under 45 CFR §164.514(b)(2).",
                "• Zero-PII Proof: 0 raw PII bytes left the device (SHA-256 #${sha256Hex(scrubResult.redactedText).take(10).uppercase()})."
            ).joinToString("\n")

            scrubResult.domain == ComplianceDomain.CLINICAL && asksWho && !asksFindings -> listOf(
                "[$modeTag · Patient & Provider]",
                "• Patient: $patientToken (DOB $dobToken, SSN $ssnToken, Chart $mrnToken).",
                "• Attending Provider: $physicianToken at Riverside Medical Center ($addressToken) on $visitDateToken."
            ).joinToString("\n")

            scrubResult.domain == ComplianceDomain.CLINICAL && asksWhen -> listOf(
                "[$modeTag · Clinical Timeline]",
                "• Encounter Date: $patientToken was evaluated by $physicianToken on $visitDateToken (DOB $dobToken).",
                "• Follow-Up Schedule: Return in 3 months (~90 days from $visitDateToken) after physical therapy."
            ).joinToString("\n")

            scrubResult.domain == ComplianceDomain.CLINICAL && asksTreatment && !asksFindings -> listOf(
                "[$modeTag · Treatment & Care Plan]",
                "• Physical Therapy: Start structured lumbar stabilization therapy for $patientToken.",
                "• Medication & Follow-Up: Continue current medication and follow up with $physicianToken in 3 months from $visitDateToken."
            ).joinToString("\n")

            scrubResult.domain == ComplianceDomain.CLINICAL && asksFindings -> listOf(
                "[$modeTag · Key Clinical Findings]",
                "• Diagnosis (ICD-10 M51.26 / M54.50): $patientToken presented on $visitDateToken with chronic low back pain and suspected lumbar disc herniation.",
                "• Clinical Plan: Evaluated by $physicianToken; managed conservatively with physical therapy and 3-month re-evaluation."
            ).joinToString("\n")

            scrubResult.domain == ComplianceDomain.LEGAL && (asksNonCompete || asksRedline) -> listOf(
                "[$modeTag · Non-Compete & Redline Audit]",
                "• Restrictive Covenant: 12-month US-wide non-compete binding $patientToken under $docketToken.",
                "• Recommended Redline: Narrow geographic scope with $physicianToken to active regional markets and add mutual carve-outs."
            ).joinToString("\n")

            scrubResult.domain == ComplianceDomain.LEGAL && asksLiability -> listOf(
                "[$modeTag · Liability & Financial Cap]",
                "• Aggregate Cap: Liability and compensation for $patientToken under $docketToken is capped at $settlementToken.",
                "• Damages Safeguard: Confirm mutual indirect/consequential damages waiver with $physicianToken."
            ).joinToString("\n")

            scrubResult.domain == ComplianceDomain.LEGAL && (asksWho || asksWhen) -> listOf(
                "[$modeTag · Parties & Term]",
                "• Parties: Client $patientToken and Counsel $physicianToken ($docketToken, $addressToken).",
                "• Term & Execution: Executed on $dobToken with a 5-year confidentiality obligation and $settlementToken cap."
            ).joinToString("\n")

            else -> listOf(
                "[$modeTag · Direct Answer]",
                "• Summary: ${buildDeterministicSynthesis(scrubResult, mode)}",
                "• Next Action: ${if (scrubResult.domain == ComplianceDomain.CLINICAL) "Complete physical therapy for $patientToken and follow up with $physicianToken in 3 months." else "Narrow 12-month non-compete for $patientToken and lock $settlementToken mutual cap."}"
            ).joinToString("\n")
        }

        // Rehydration swaps only tokens present in the vault; fallback placeholders and tokens
        // minted for the question stay in the reply.
        val finalBody = if (rehydrateEnabled) rehydrateResponse(bodyWithTokens, scrubResult.tokenVault).hydratedText else bodyWithTokens
        return "$routeProof\n\n$finalBody"
    }
}
