package com.jalrevex.piizero

import androidx.compose.ui.graphics.Color

/**
 * Brand colours. Text drawn straight on [NavyOuter] uses [CardWhite]; cards are [CardWhite] with
 * [Ink900] text.
 */
val BrandBlue = Color(0xFF1E5EFF)
val EmeraldGreen = Color(0xFF10B981)
val NavyOuter = Color(0xFF0B1B3F)
val Ink900 = Color(0xFF111827)
val CardWhite = Color(0xFFFFFFFF)
