package com.jalrevex.piizero

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.window.layout.WindowInfoTracker

/**
 * The activity's posture, fed by [FoldablePostureCollector] from androidx.window's layout info
 * with the current screen width in dp.
 */
@Composable
fun rememberFoldablePosture(activity: Activity): State<FoldablePostureState> {
    val posture = remember { mutableStateOf(FoldablePostureState.COMPACT_COVER) }
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    LaunchedEffect(activity, screenWidthDp) {
        WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity)
            .collect(FoldablePostureCollector(posture, screenWidthDp))
    }
    return posture
}
