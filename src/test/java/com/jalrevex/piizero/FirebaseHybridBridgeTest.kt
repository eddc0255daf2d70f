package com.jalrevex.piizero

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FirebaseHybridBridgeTest {
    private val clinical = PiiAirlockEngine.scrubText(CLINICAL_RECORD, ComplianceDomain.CLINICAL)

    private fun pipeline(mode: HybridInferenceMode) = runBlocking {
        FirebaseHybridBridge.executeHybridPipeline(CLINICAL_RECORD, mode, ComplianceDomain.CLINICAL)
    }

    private fun ask(question: String, mode: HybridInferenceMode, rehydrate: Boolean) = runBlocking {
        FirebaseHybridBridge.askDocumentQuestion(CLINICAL_RECORD, question, mode, ComplianceDomain.CLINICAL, rehydrate)
    }

    @Test
    fun onDeviceRunUsesTheDeterministicSynthesisAndNoModel() {
        val output = pipeline(HybridInferenceMode.ONLY_ON_DEVICE)
        assertEquals("GEMINI-NANO-4 (ON-DEVICE AIRLOCK)", output.engineLabel)
        assertEquals(PiiAirlockEngine.buildDeterministicSynthesis(clinical, HybridInferenceMode.ONLY_ON_DEVICE), output.cloudRedactedSummary)
        assertTrue(output.localRehydratedSummary.contains("Jane Doe"))
        assertTrue(output.gatekeeperProof.passed && output.latencyMs >= 1)
    }

    @Test
    fun cloudRunReturnsTheModelReplyReHydratedOnTheDevice() {
        val output = pipeline(HybridInferenceMode.ONLY_IN_CLOUD)
        assertEquals("FIREBASE-AI-LOGIC (LIVE SDK)", output.engineLabel)
        assertEquals(clinical.redactedText, output.cloudRedactedSummary)
        assertEquals(CLINICAL_RECORD, output.localRehydratedSummary)
        assertEquals(clinical.uniqueTokenCount, output.restoredTokenCount)
    }

    @Test
    fun questionAnswersAreReHydratedOnlyWhenAsked() {
        val hydrated = ask("Who is Jane Doe?", HybridInferenceMode.PREFER_ON_DEVICE, rehydrate = true)
        assertTrue(hydrated, hydrated.startsWith("Sent to AI as: \"Who is [PII_PERSON_1]?\"\n\n[FIREBASE-AI-LOGIC · PREFER_ON_DEVICE]"))
        assertTrue(hydrated.substringAfter("]\n").contains("Jane Doe"))

        val redacted = ask("Who is Jane Doe?", HybridInferenceMode.ONLY_IN_CLOUD, rehydrate = false)
        assertFalse(redacted.contains("Jane"))

        val leaking = runBlocking {
            FirebaseHybridBridge.askDocumentQuestion("Reach me at 123-45-6789@mail.com", "Who is this?", HybridInferenceMode.ONLY_IN_CLOUD, ComplianceDomain.CLINICAL, true)
        }
        assertFalse(leaking, leaking.contains("FIREBASE-AI-LOGIC"))

        assertTrue(ask(" ", HybridInferenceMode.ONLY_ON_DEVICE, rehydrate = true)
            .startsWith("Processed 100% in Local RAM as: \"Summarize this record\""))
    }
}
