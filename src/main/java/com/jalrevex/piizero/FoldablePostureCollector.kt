package com.jalrevex.piizero

import androidx.compose.runtime.MutableState
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps window layout updates to a [FoldablePostureState]. Without a hinge, a screen width of
 * 600dp or more still counts as unfolded.
 */
class FoldablePostureCollector(
    private val postureState: MutableState<FoldablePostureState>,
    private val screenWidthDp: Int
) : FlowCollector<WindowLayoutInfo> {
    override suspend fun emit(layoutInfo: WindowLayoutInfo) {
        // First folding feature reported for the window, if any
        val foldingFeature = layoutInfo.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()

        // Branch order matters. A half-opened hinge wins even if it also separates panes. A flat
        // hinge that does not separate falls through to the width check.
        postureState.value = when {
            foldingFeature?.state == FoldingFeature.State.HALF_OPENED -> {
                FoldablePostureState.FOLD_HALF_OPENED
            }
            foldingFeature?.isSeparating == true -> {
                FoldablePostureState.UNFOLDED_TWO_PANE
            }
            // Width fallback: a 673dp-wide screen without a hinge gets two panes, while 599dp
            // stays on the cover layout.
            screenWidthDp >= 600 -> {
                FoldablePostureState.UNFOLDED_TWO_PANE
            }
            else -> {
                FoldablePostureState.COMPACT_COVER
            }
        }
    }
}
