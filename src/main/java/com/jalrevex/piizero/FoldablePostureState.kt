package com.jalrevex.piizero

/**
 * Device posture states used to pick the workspace layout, each with a badge label for display.
 */
enum class FoldablePostureState(val badgeLabel: String) {
    /**
     * Chosen when no hinge is reported and the screen is under 600dp wide.
     */
    COMPACT_COVER("Cover Screen"),
    FOLD_HALF_OPENED("Tabletop Hinge"),
    UNFOLDED_TWO_PANE("Z Fold7 Unfolded")
}
