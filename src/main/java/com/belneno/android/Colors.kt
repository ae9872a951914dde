package com.belneno.android

import androidx.compose.ui.graphics.Color

// The app's palette: dark text on light cards, one accent for actions.
val cardSurface = Color(0xFFF3F4F8)
val accent = Color(0xFF3F51B5)
val textPrimary = Color(0xFF1B1F2A)
val textDim = Color(0xFF616B7C)
val lavender = Color(0xFF7C6FD8)
val muted = Color(0xFF7A8394)
val ink = Color(0xFF141821)
val danger = Color(0xFFC62828)
