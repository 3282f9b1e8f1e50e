/*
 * Builds the app's Material 3 theme: SolarCalTheme picks one colour scheme and passes it, with
 * Typography, to MaterialTheme around the given content. Dynamic schemes win on API level S and
 * above when dynamicColor is true. Otherwise darkTheme, which defaults to the system setting,
 * chooses the fixed dark or light scheme.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Roles not passed here keep darkColorScheme's defaults; unlike the light scheme, no secondary
 * container colours are set.
 */
private val DarkColorScheme = darkColorScheme(
    primary = SolarAmberLight,
    onPrimary = SlateDark,
    primaryContainer = SolarAmber,
    onPrimaryContainer = Color.White,
    secondary = SolarBlue,
    onSecondary = Color.White,
    background = SlateDark,
    onBackground = Color(0xFFF1F5F9),
    surface = SlateSurface,
    onSurface = Color(0xFFF8FAFC),
    surfaceVariant = SlateCard,
)

private val LightColorScheme = lightColorScheme(
    primary = SolarAmber,
    onPrimary = Color.White,
    primaryContainer = SolarAmberContainer,
    onPrimaryContainer = Color(0xFF78350F),
    secondary = SolarBlue,
    onSecondary = Color.White,
    secondaryContainer = SolarBlueContainer,
    onSecondaryContainer = Color(0xFF075985),
    background = LightBackground,
    onBackground = Color(0xFF0F172A),
    surface = LightSurface,
    onSurface = Color(0xFF1E293B),
    surfaceVariant = LightSurfaceVariant,
)

@Composable
fun SolarCalTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // The branches are checked in order, so dynamicColor outranks darkTheme whenever the SDK check
    // passes.
    val colorScheme = when {
        // For example, with dynamicColor true on API 30 this test fails and control falls through
        // to the darkTheme branch, which selects a brand scheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The dynamic scheme builders need a Context, taken here from the composition.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // Only reached when dynamic colour is off or the SDK is below S.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
