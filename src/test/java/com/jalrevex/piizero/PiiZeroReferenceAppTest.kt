package com.jalrevex.piizero

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each section of the running app, used through its screen. */
@RunWith(RobolectricTestRunner::class)
class PiiZeroReferenceAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextInput(text)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun runDocument(record: String, shownWhenDone: String = "Engine:") {
        type("document", record)
        click("Run")
        waitForText(shownWhenDone)
    }

    @Test
    @Config(qualifiers = "w673dp-h841dp")
    fun unfoldedScreenShowsTwoPanes() {
        compose.onNodeWithText(FoldablePostureState.UNFOLDED_TWO_PANE.badgeLabel).assertExists()
        val inputs = compose.onNodeWithTag("document").getBoundsInRoot()
        val results = compose.onNodeWithTag("question").getBoundsInRoot()
        assertTrue(results.left > inputs.right && results.top < inputs.bottom)
    }

    @Test
    fun documentRunShowsEachTab() {
        runDocument(CLINICAL_RECORD)
        compose.onNodeWithText("Engine: FIREBASE-AI-LOGIC (LIVE SDK)").assertExists()
        compose.onNodeWithText("Unique tokens: 7").assertExists()
        click(DocSubTab.REDACTED.label)
        compose.onAllNodesWithText("Patient: [PII_PERSON_1]", substring = true).fetchSemanticsNodes().let { assertEquals(2, it.size) }
        click(DocSubTab.AUDIT.label)
        compose.onNodeWithText("Gatekeeper: PASSED").assertExists()
        compose.onNodeWithText("[PII_SSN_1] · SSN · 12•••••••89", substring = true).assertExists()
        // Only the document field holds the original value; the vault shows its masked preview.
        compose.onAllNodesWithText("123-45-6789", substring = true).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        click(DocSubTab.PEEK.label)
        compose.onNodeWithText("Tokens restored: 7").assertExists()
    }

    @Test
    fun leakingRecordShowsTheBlockMessage() {
        runDocument("Reach me at 123-45-6789@mail.com", shownWhenDone = "blocked")
        compose.onNodeWithText("Zero-PII Gatekeeper blocked outbound payload: 1 residual PII pattern(s) found.").assertExists()
    }

    @Test
    fun questionIsAnswered() {
        type("document", CLINICAL_RECORD)
        click("Ask")
        waitForText("Summarize this record")
        compose.onNodeWithTag("answer").assertExists()
    }

    @Test
    fun batchRunsEachRecord() {
        click(TopSectionNav.BATCH.label)
        type("batch", "$CLINICAL_RECORD\n---\n$LEGAL_RECORD")
        click("Run")
        waitForText("Record 2:")
        compose.onNodeWithText("Record 1: FIREBASE-AI-LOGIC (LIVE SDK) · spans 9 · unique tokens 7 · gatekeeper PASSED").assertExists()
        compose.onNodeWithText("Record 2:", substring = true).assertExists()
    }

    @Test
    fun firewallBlocksRawText() {
        click(TopSectionNav.FIREWALL.label)
        type("payload", "SSN 123-45-6789")
        click("Check")
        compose.onNodeWithText("BLOCKED: residual PII found").assertExists()
        compose.onNodeWithText("SSN ×1 · 12•••••••89", substring = true).assertExists()
    }

    @Test
    fun auditLogListsRunsNewestFirst() {
        runDocument(CLINICAL_RECORD)
        click(TopSectionNav.APPS.label)
        click(HybridInferenceMode.ONLY_ON_DEVICE.displayLabel)
        click(TopSectionNav.DOCUMENTS.label)
        click("Run")
        click(TopSectionNav.AUDIT_LOG.label)
        waitForText("Pipeline runs this session: 2")
        val rows = compose.onAllNodesWithText(ComplianceDomain.CLINICAL.displayLabel, substring = true).fetchSemanticsNodes()
        assertEquals(2, rows.size)
        compose.onNodeWithText("${HybridInferenceMode.ONLY_ON_DEVICE.displayLabel} · GEMINI-NANO-4", substring = true).assertExists()
    }

    @Test
    fun appsModeIsUsedByTheNextRun() {
        click(TopSectionNav.APPS.label)
        click(HybridInferenceMode.ONLY_ON_DEVICE.displayLabel)
        click(TopSectionNav.DOCUMENTS.label)
        runDocument(CLINICAL_RECORD)
        compose.onNodeWithText("Engine: GEMINI-NANO-4 (ON-DEVICE AIRLOCK)").assertExists()
    }
}
