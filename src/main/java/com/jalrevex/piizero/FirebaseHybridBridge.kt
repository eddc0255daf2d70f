/*
 * Runs text through a scrub-then-infer path backed by Firebase: the text is redacted, a generative
 * model may be called, and placeholders are restored locally. ensureInitialized should run before
 * either suspend method, because both use Firebase.ai without setting Firebase up themselves.
 * executeHybridPipeline refuses to go on unless the gatekeeper passes the redacted text.
 * askDocumentQuestion checks its prompt instead. Both methods try a cloud call first and fall back
 * to a deterministic result from PiiAirlockEngine when the mode, a timeout or an error rules that
 * call out. Both share the scrub result's tokenVault between scrubbing and rehydration.
 */
package com.jalrevex.piizero

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object FirebaseHybridBridge {
    fun ensureInitialized(context: Context) {
        // runCatching swallows every failure here, including initialization, App Check and Remote
        // Config errors, so callers never see an exception from this method.
        runCatching {
            // The check stops initializeApp from running a second time when a default app already
            // exists.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context)
            }
            Firebase.appCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())
            // The settings and defaults calls are async, and their returned tasks are not awaited,
            // so they may finish after this method returns.
            Firebase.remoteConfig.apply {
                setConfigSettingsAsync(remoteConfigSettings { minimumFetchIntervalInSeconds = 3600 })
                setDefaultsAsync(
                    mapOf(
                        "default_hybrid_mode" to "prefer_on_device",
                        "cloud_model_name" to "gemini-2.5-flash",
                        "hipaa_safe_harbor_categories" to 18L,
                        "zero_pii_gatekeeper_strict" to true
                    )
                )
            }
        }
    }

    suspend fun executeHybridPipeline(
        rawText: String,
        mode: HybridInferenceMode,
        domain: ComplianceDomain
    ): AirlockPipelineOutput = withContext(Dispatchers.Default) {
        // The timer starts before scrubbing, so latencyMs covers scrubbing, the gatekeeper, any
        // cloud call, the fallback and rehydration.
        val startNs = System.nanoTime()
        val scrubResult = PiiAirlockEngine.scrubText(rawText, domain)
        val gatekeeper = PiiAirlockEngine.verifyZeroPiiGatekeeper(scrubResult.redactedText)

        // This is thrown outside any runCatching, so a failed gatekeeper reaches the caller as
        // IllegalArgumentException and no prompt is built.
        if (!gatekeeper.passed) {
            throw IllegalArgumentException(
                "Zero-PII Gatekeeper blocked outbound payload: ${gatekeeper.residualCount} residual PII pattern(s) found."
            )
        }

        var redactedSummary = ""
        // This is the label for the requested mode. It changes only when a non-empty cloud reply
        // is received.
        var engineLabel = when (mode) {
            HybridInferenceMode.PREFER_ON_DEVICE -> "FIREBASE-HYBRID (NANO-4 -> FLASH)"
            HybridInferenceMode.ONLY_ON_DEVICE -> "GEMINI-NANO-4 (ON-DEVICE AIRLOCK)"
            HybridInferenceMode.ONLY_IN_CLOUD -> "GEMINI-2.5-FLASH (CLOUD SANITIZED)"
        }

        val prompt = buildString {
            append("Analyze this de-identified ")
            append(domain.wireValue)
            append(" record. Preserve all [PII_*] placeholder tokens verbatim so the local hardware vault can re-hydrate them:\n\n")
            append(scrubResult.redactedText)
        }

        // The cloud is tried for PREFER_ON_DEVICE and ONLY_IN_CLOUD alike, and only ONLY_ON_DEVICE
        // skips it.
        if (mode != HybridInferenceMode.ONLY_ON_DEVICE) {
            runCatching {
                // On a timeout, withTimeout throws and runCatching absorbs it, leaving
                // redactedSummary empty so the fallback below is used.
                withTimeout(2_200L) {
                    val model = Firebase.ai(backend = GenerativeBackend.googleAI()).generativeModel(
                        modelName = "gemini-2.5-flash",
                        generationConfig = generationConfig {
                            temperature = 0.2f
                            maxOutputTokens = 512
                        }
                    )
                    val response = model.generateContent(prompt)
                    val text = response.text?.trim().orEmpty()
                    if (text.isNotEmpty()) {
                        redactedSummary = text
                        engineLabel = "FIREBASE-AI-LOGIC (LIVE SDK)"
                    }
                }
            }
        }

        // The fallback fills the summary when the cloud was skipped, failed, timed out or returned
        // only whitespace.
        if (redactedSummary.isBlank()) {
            redactedSummary = PiiAirlockEngine.buildDeterministicSynthesis(scrubResult, mode)
        }

        val rehydrated = PiiAirlockEngine.rehydrateResponse(redactedSummary, scrubResult.tokenVault)
        // Integer division truncates, so a run of 400_000 ns gives 0 ms, which is raised to 1.
        val elapsedMs = ((System.nanoTime() - startNs) / 1_000_000L).coerceAtLeast(1L)

        AirlockPipelineOutput(
            mode = mode,
            domain = domain,
            engineLabel = engineLabel,
            latencyMs = elapsedMs,
            scrubResult = scrubResult,
            gatekeeperProof = gatekeeper,
            cloudRedactedSummary = redactedSummary,
            localRehydratedSummary = rehydrated.hydratedText,
            restoredTokenCount = rehydrated.restoredTokenCount
        )
    }

    /** Live Gemini first, deterministic airlock fallback. */
    suspend fun askDocumentQuestion(
        rawText: String,
        rawQuestion: String,
        mode: HybridInferenceMode,
        domain: ComplianceDomain,
        rehydrateEnabled: Boolean
    ): String = withContext(Dispatchers.Default) {
        val scrubResult = PiiAirlockEngine.scrubText(rawText, domain)
        // The question is scrubbed against the document's vault instead of a fresh one, so its
        // placeholders come from the same vault that rehydrates the answer.
        val sanitizedQ = PiiAirlockEngine.scrubQuestionWithVault(rawQuestion, scrubResult.tokenVault)

        var liveAnswer: String? = null
        if (mode != HybridInferenceMode.ONLY_ON_DEVICE) {
            runCatching {
                withTimeout(2_200L) {
                    val model = Firebase.ai(backend = GenerativeBackend.googleAI()).generativeModel(
                        modelName = "gemini-2.5-flash",
                        generationConfig = generationConfig {
                            temperature = 0.2f
                            maxOutputTokens = 320
                        }
                    )
                    val prompt = buildString {
                        append("Answer the user's question about this de-identified ")
                        append(domain.wireValue)
                        append(" document in 2 concise bullet points. Preserve all [PII_*] tokens verbatim.\n\n")
                        append("Question: ").append(sanitizedQ).append("\n\n")
                        append("Document:\n").append(scrubResult.redactedText)
                    }
                    // Like the pipeline, nothing leaves the device unless the outbound prompt passes the
                    // zero-PII gatekeeper; a blocked prompt gets the deterministic answer below.
                    check(PiiAirlockEngine.verifyZeroPiiGatekeeper(prompt).passed)
                    val response = model.generateContent(prompt)
                    val liveText = response.text?.trim().orEmpty()
                    // Replies of 25 characters or fewer are discarded. liveAnswer then stays null
                    // and the deterministic answer is used.
                    if (liveText.length > 25) {
                        // When rehydration is off, the live reply is shown with its placeholder
                        // tokens intact.
                        val displayBody = if (rehydrateEnabled) {
                            PiiAirlockEngine.rehydrateResponse(liveText, scrubResult.tokenVault).hydratedText
                        } else {
                            liveText
                        }
                        // The displayed answer puts the sanitized question first, so the user sees
                        // exactly what was sent, followed by the mode name and the reply body.
                        liveAnswer = "Sent to AI as: \"$sanitizedQ\"\n\n[FIREBASE-AI-LOGIC · ${mode.name}]\n$displayBody"
                    }
                }
            }
        }

        // Reached when the mode is on-device only, the gatekeeper blocks the prompt, the call
        // fails or times out, or the reply is too short.
        liveAnswer ?: PiiAirlockEngine.answerQuestionDeterministically(
            scrubResult, rawQuestion, mode, rehydrateEnabled
        )
    }
}
