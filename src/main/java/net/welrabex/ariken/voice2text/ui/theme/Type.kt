package net.welrabex.ariken.voice2text.ui.theme

import androidx.compose.material3.Typography

/** The Material 3 default type scale. */
val Voice2TextTypography = Typography()
