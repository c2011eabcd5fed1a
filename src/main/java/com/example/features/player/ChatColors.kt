package com.example.features.player

import androidx.compose.ui.graphics.Color

// Live chat palette, from the literals the app's dark screens use.
val ChatInputBg = Color(0xFF0F172A)
val ChatMuted = Color(0xFF94A3B8)
val ChatAccent = Color(0xFF38BDF8)
val ChatGold = Color(0xFFFFD700)
val ChatText = Color(0xFFE2E8F0)
