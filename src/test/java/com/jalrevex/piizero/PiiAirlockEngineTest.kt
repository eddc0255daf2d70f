package com.jalrevex.piizero

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

const val CLINICAL_RECORD = "Patient: Jane Doe, SSN 123-45-6789, DOB 1980-04-12. MRN: A1234567. " +
    "Seen 2024-03-01 by Dr. Alan Smith. Patient: Jane Doe confirmed SSN 123-45-6789. Email jane.doe@example.com."
const val LEGAL_RECORD = "Client: John Roe retained Atty. Mary Major. Case No. 2024-CV-0193. " +
    "Settlement \$1,250,000.00 wired to Account # 99887766. Executed 03/15/2024 at 500 Market Street."

class PiiAirlockEngineTest {
    private val clinical = PiiAirlockEngine.scrubText(CLINICAL_RECORD, ComplianceDomain.CLINICAL)
    private val legal = PiiAirlockEngine.scrubText(LEGAL_RECORD, ComplianceDomain.LEGAL)

    @Test
    fun scrubsAClinicalRecordOneTokenPerValueCountingRepeats() {
        assertEquals(
            "Patient: [PII_PERSON_1], SSN [PII_SSN_1], DOB [PII_DATE_1]. [PII_MRN_1]. Seen [PII_DATE_2] by [PII_PERSON_2]. " +
                "Patient: [PII_PERSON_1] confirmed SSN [PII_SSN_1]. Email [PII_EMAIL_1].",
            clinical.redactedText
        )
        assertEquals(9, clinical.totalSpansScrubbed)
        assertEquals(7, clinical.uniqueTokenCount)
        val ssn = clinical.tokenVault.getValue("[PII_SSN_1]")
        assertEquals("SSN" to "123-45-6789", ssn.category to ssn.originalValue)
        assertEquals("12•••••••89", ssn.maskedPreview)
        assertEquals("Jane Doe", clinical.tokenVault.getValue("[PII_PERSON_1]").originalValue)
        assertEquals("Dr. Alan Smith", clinical.tokenVault.getValue("[PII_PERSON_2]").originalValue)
        assertEquals("[PII_MRN_1].", PiiAirlockEngine.scrubText("Medical Record Number: 12345678.").redactedText)
    }

    @Test
    fun scrubsALegalRecord() {
        assertEquals(
            "Client: [PII_PERSON_1] retained [PII_PERSON_2]. [PII_DOCKET_1]. Settlement [PII_SETTLEMENT_1] wired to " +
                "[PII_ACCOUNT_1]. Executed [PII_DATE_1] at [PII_ADDRESS_1].",
            legal.redactedText
        )
        assertEquals(legal.uniqueTokenCount, legal.totalSpansScrubbed)
        assertEquals("\$1,250,000.00", legal.tokenVault.getValue("[PII_SETTLEMENT_1]").originalValue)
    }

    @Test
    fun gatekeeperPassesScrubbedTextAndBlocksRawText() {
        val clean = PiiAirlockEngine.verifyZeroPiiGatekeeper(clinical.redactedText)
        assertTrue(clean.passed)
        assertEquals(0, clean.residualCount)
        assertEquals(PiiAirlockEngine.sha256Hex(clinical.redactedText), clean.sha256Attestation)
        assertEquals(clinical.redactedText.toByteArray().size, clean.outboundBytes)

        val raw = PiiAirlockEngine.verifyZeroPiiGatekeeper("SSN 123-45-6789 or 987-65-4321, mail [PII_SSN_1]@mail.com")
        assertFalse(raw.passed)
        assertEquals(listOf("SSN", "EMAIL"), raw.residualFindings.map { it.category })
        assertEquals(2, raw.residualFindings[0].count)
        assertEquals("12•••••••89", raw.residualFindings[0].sampleMasked)
        assertEquals(raw.residualFindings.size, raw.residualCount)
    }

    @Test
    fun deterministicSynthesisDiffersByDomainAndModeAndKeepsOnlyTokens() {
        val texts = listOf(clinical, legal).flatMap { scrub ->
            HybridInferenceMode.entries.map { mode -> PiiAirlockEngine.buildDeterministicSynthesis(scrub, mode) }
        }
        assertEquals(6, texts.toSet().size)
        texts.take(3).forEach { assertTrue(it, it.contains("[PII_PERSON_1]") && !it.contains("Jane")) }
        texts.drop(3).forEach { assertTrue(it, it.contains("[PII_DOCKET_1]") && it.contains("[PII_SETTLEMENT_1]")) }
        val restored = PiiAirlockEngine.rehydrateResponse(texts[0], clinical.tokenVault)
        assertTrue(restored.hydratedText.contains("Jane Doe") && !restored.hydratedText.contains("[PII_"))
    }

    @Test
    fun questionIsScrubbedWithTheDocumentVault() {
        assertEquals(
            "Does [PII_PERSON_1] still use [PII_EMAIL_1]?",
            PiiAirlockEngine.scrubQuestionWithVault("Does jane doe still use jane.doe@example.com?", clinical.tokenVault)
        )
        assertEquals("Summarize this record", PiiAirlockEngine.scrubQuestionWithVault("  ", clinical.tokenVault))
    }

    @Test
    fun deterministicAnswersRouteByQuestion() {
        fun answer(scrub: ScrubResult, question: String, mode: HybridInferenceMode = HybridInferenceMode.PREFER_ON_DEVICE) =
            PiiAirlockEngine.answerQuestionDeterministically(scrub, question, mode, rehydrateEnabled = false)

        assertTrue(answer(clinical, "Who is the patient? Is the SSN safe?").contains("Vault Isolation"))
        assertTrue(answer(clinical, "Who is the patient?").contains("· Patient & Provider]"))
        assertTrue(answer(clinical, "Who treats the back pain?").contains("· Key Clinical Findings]"))
        assertTrue(answer(clinical, "What is the diagnosis?").contains("· Key Clinical Findings]"))
        assertTrue(answer(clinical, "When is the follow-up?").contains("· Clinical Timeline]"))
        assertTrue(answer(clinical, "What therapy is recommended?").contains("· Treatment & Care Plan]"))
        assertTrue(answer(legal, "Can we narrow the non-compete?").contains("· Non-Compete & Redline Audit]"))
        assertTrue(answer(legal, "How can we modify the agreement?").contains("· Non-Compete & Redline Audit]"))
        assertTrue(answer(legal, "What is the liability cap?").contains("· Liability & Financial Cap]"))
        assertTrue(answer(legal, "Who are the parties?").contains("· Parties & Term]"))
        assertTrue(answer(legal, "Hello").contains("· Direct Answer]"))

        val local = answer(clinical, "When did Jane Doe visit?", HybridInferenceMode.ONLY_ON_DEVICE)
        assertTrue(local, local.startsWith("Processed 100% in Local RAM as: \"When did [PII_PERSON_1] visit?\""))
        assertFalse(local.contains("Jane"))
    }
}
