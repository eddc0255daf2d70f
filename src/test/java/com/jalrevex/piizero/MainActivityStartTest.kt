package com.jalrevex.piizero

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as the README says, and saves the screen to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // FirebaseApp's registry is static: it is cleared before the activity starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        FirebaseApp.clearInstancesForTest()
        base
    }.around(compose)

    @Test
    fun startsWithFirebaseSectionsAndPostureBadge() {
        assertEquals(compose.activity.getString(R.string.project_id), FirebaseApp.getInstance().options.projectId)
        assertEquals(PlayIntegrityAppCheckProviderFactory.getInstance(), Firebase.appCheck.installedProviderFactory)
        compose.waitUntil(5_000) { Firebase.remoteConfig.getString("cloud_model_name") == "gemini-2.5-flash" }
        assertEquals(3600L, Firebase.remoteConfig.info.configSettings.minimumFetchIntervalInSeconds)
        TopSectionNav.entries.forEach { compose.onNodeWithText(it.label).assertExists() }
        compose.onNodeWithText(FoldablePostureState.COMPACT_COVER.badgeLabel).assertExists()

        File("target").mkdirs()
        File("target/screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
