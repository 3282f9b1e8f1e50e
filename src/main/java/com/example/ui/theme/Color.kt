/*
 * Holds the app's fixed colour constants as fully opaque ARGB values. The brand, slate and light
 * tones feed the two fixed schemes in Theme.kt, while the status colours are used by neither
 * scheme.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ── SolarCal brand palette ──────────────────────────────────────────────────

val SolarAmber = Color(0xFFD97706)
val SolarAmberLight = Color(0xFFF59E0B)
val SolarAmberContainer = Color(0xFFFEF3C7)

val SolarBlue = Color(0xFF0284C7)
val SolarBlueContainer = Color(0xFFE0F2FE)

/**
 * These slate tones supply the dark scheme's background, surface and surfaceVariant.
 */
val SlateDark = Color(0xFF0F172A)
val SlateSurface = Color(0xFF1E293B)
val SlateCard = Color(0xFF334155)

val LightBackground = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF1F5F9)

// ── Status colours ───────────────────────────────────────────────────────────

val StatusGreen = Color(0xFF10B981)
/**
 * This is the same value as SolarAmberLight.
 */
val StatusAmber = Color(0xFFF59E0B)
val StatusRed = Color(0xFFEF4444)
