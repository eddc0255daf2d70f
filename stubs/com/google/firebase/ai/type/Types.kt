// Stand-in for Firebase AI's types (com.google.firebase:firebase-ai); see FirebaseAI.kt.
package com.google.firebase.ai.type

/**
 * Plain holders for a backend name, two generation settings and response text.
 */
class GenerativeBackend private constructor(val name: String) {
    companion object {
        fun googleAI(): GenerativeBackend = GenerativeBackend("googleAI")
    }
}

class GenerationConfig(val temperature: Float?, val maxOutputTokens: Int?) {
    class Builder {
        var temperature: Float? = null
        var maxOutputTokens: Int? = null
        fun build(): GenerationConfig = GenerationConfig(temperature, maxOutputTokens)
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).build()

class GenerateContentResponse(val text: String?)
