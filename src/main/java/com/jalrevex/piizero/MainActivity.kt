/*
 * Starts the app: on creation it initializes the hybrid bridge with the application context, then
 * sets Compose content that reads the current foldable posture, applies a light Material color
 * scheme built from the brand colors, and passes the posture to PiiZeroReferenceApp inside a
 * full-screen surface.
 */
package com.jalrevex.piizero

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so initialization finishes before any composed UI runs.
        FirebaseHybridBridge.ensureInitialized(applicationContext)
        setContent {
            val posture by rememberFoldablePosture(this)

            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = BrandBlue,
                    secondary = EmeraldGreen,
                    background = NavyOuter,
                    onBackground = Ink900,
                    surface = CardWhite,
                    onSurface = Ink900
                )
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = NavyOuter
                ) {
                    PiiZeroReferenceApp(posture)
                }
            }
        }
    }
}
