package com.selbeza.memory.ui.theme

import androidx.compose.ui.graphics.Color

// Light "paper" palette of the genealogy and settings screens.
val paper = Color(0xFFF6F3EC)
val paperInk = Color(0xFF1F2328)
val paperMuted = Color(0xFF6A6F76)
val paperSurface = Color(0xFFFFFFFF)
val paperLine = Color(0xFFE2DDD2)
val referenceBlue = Color(0xFF2F5D8A)
val referenceBlueSoft = Color(0xFFE4ECF5)
val referenceCoral = Color(0xFFC0543C)

// Dark palette of the memorial screens.
val ink = Color(0xFF111518)
val deepSurface = Color(0xFF1A2026)
val raisedSurface = Color(0xFF242C34)
val hairline = Color(0xFF313A43)
val mist = Color(0xFFE9EDF0)
val mutedText = Color(0xFF9AA4AD)
val sage = Color(0xFF8DB59A)
val copper = Color(0xFFCB8A58)
