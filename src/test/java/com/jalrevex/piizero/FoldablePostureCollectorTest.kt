package com.jalrevex.piizero

import android.graphics.Rect
import androidx.compose.runtime.mutableStateOf
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class FoldablePostureCollectorTest {
    private fun hinge(hingeState: FoldingFeature.State, separating: Boolean) = object : FoldingFeature {
        override val bounds get() = Rect()
        override val isSeparating = separating
        override val occlusionType = FoldingFeature.OcclusionType.NONE
        override val orientation = FoldingFeature.Orientation.HORIZONTAL
        override val state = hingeState
    }

    private fun posture(widthDp: Int, vararg features: FoldingFeature): FoldablePostureState {
        val state = mutableStateOf(FoldablePostureState.COMPACT_COVER)
        runBlocking { FoldablePostureCollector(state, widthDp).emit(WindowLayoutInfo(features.toList())) }
        return state.value
    }

    @Test
    fun hingeComesBeforeTheWidthFallback() {
        assertEquals(FoldablePostureState.FOLD_HALF_OPENED, posture(900, hinge(FoldingFeature.State.HALF_OPENED, true)))
        assertEquals(FoldablePostureState.UNFOLDED_TWO_PANE, posture(400, hinge(FoldingFeature.State.FLAT, true)))
        assertEquals(FoldablePostureState.COMPACT_COVER, posture(599, hinge(FoldingFeature.State.FLAT, false)))
        assertEquals(FoldablePostureState.UNFOLDED_TWO_PANE, posture(600))
    }
}
