// Stand-in for Firebase AI (com.google.firebase:firebase-ai), a cloud model service that is not
// rebuilt here: it makes no network call and answers with the de-identified text it was sent, the
// prompt after its first blank line, so placeholder tokens come back verbatim and are re-hydrated
// on the device. Only the members the app calls.
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend

fun Firebase.ai(backend: GenerativeBackend = GenerativeBackend.googleAI()): FirebaseAI = FirebaseAI(backend)

class FirebaseAI internal constructor(val backend: GenerativeBackend) {
    fun generativeModel(modelName: String, generationConfig: GenerationConfig? = null): GenerativeModel =
        GenerativeModel(modelName, generationConfig)
}

class GenerativeModel internal constructor(val modelName: String, val generationConfig: GenerationConfig?) {
    suspend fun generateContent(prompt: String): GenerateContentResponse =
        GenerateContentResponse(prompt.substringAfter("\n\n", missingDelimiterValue = ""))
}
