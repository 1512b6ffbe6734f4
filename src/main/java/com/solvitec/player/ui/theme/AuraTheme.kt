/*
 * Defines the app's dark Material 3 theme and a set of gradient and glass-style modifiers built on
 * the shared AuraPalette, AuraRadii and AuraSizes values. SolviTecTheme installs the color scheme
 * and typography, then wraps all content in a full-screen Surface painted with the scheme
 * background, so every screen starts on that base. The Modifier extensions and AlbumTintedBackdrop
 * layer gradients over that base and read only palette constants or their arguments, so they can
 * be used in any order inside the themed tree.
 */
package com.solvitec.player.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.solvitec.player.R

/**
 * One variable font file is registered four times, each pinned to the weight axis value that
 * matches its FontWeight, so for example requesting SemiBold renders the file at axis 600 instead
 * of synthesizing bold.
 */
@OptIn(ExperimentalTextApi::class)
val FigtreeFamily = FontFamily(
    Font(R.font.figtree, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.figtree, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.figtree, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.figtree, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * Roles left out here keep darkColorScheme defaults; primary and tertiary share the accent, and
 * outline and outlineVariant share the divider color.
 */
private val AuraColorScheme = darkColorScheme(
    primary = AuraPalette.accent,
    onPrimary = AuraPalette.onAccent,
    secondary = AuraPalette.aqua,
    onSecondary = AuraPalette.onAccent,
    tertiary = AuraPalette.accent,
    onTertiary = AuraPalette.onAccent,
    background = AuraPalette.background,
    onBackground = AuraPalette.primaryText,
    surface = AuraPalette.surface,
    onSurface = AuraPalette.primaryText,
    surfaceVariant = AuraPalette.raisedSurface,
    onSurfaceVariant = AuraPalette.secondaryText,
    error = AuraPalette.error,
    onError = AuraPalette.onAccent,
    outline = AuraPalette.divider,
    outlineVariant = AuraPalette.divider,
    surfaceContainer = AuraPalette.surface,
    surfaceContainerHigh = AuraPalette.raisedSurface,
)

/**
 * Built once inside run so the display family stays local to the typography; text styles not
 * listed keep the Material 3 defaults.
 */
@OptIn(ExperimentalTextApi::class)
private val AuraTypography: Typography = run {
    // Only a Bold face is registered, matching headlineLarge, the one style that uses this family.
    val DisplayFamily = FontFamily(
        Font(R.font.bricolage_grotesque, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    )
    Typography(
        headlineLarge = TextStyle(fontFamily = DisplayFamily, fontSize = 27.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp, lineHeight = 32.sp),
        headlineMedium = TextStyle(fontFamily = FigtreeFamily, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp, lineHeight = 23.sp),
        titleLarge = TextStyle(fontFamily = FigtreeFamily, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp, lineHeight = 21.sp),
        titleMedium = TextStyle(fontFamily = FigtreeFamily, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.1).sp, lineHeight = 19.sp),
        bodyLarge = TextStyle(fontFamily = FigtreeFamily, fontSize = 13.5.sp, fontWeight = FontWeight.Normal, lineHeight = 19.sp),
        bodyMedium = TextStyle(fontFamily = FigtreeFamily, fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp),
        labelLarge = TextStyle(fontFamily = FigtreeFamily, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp),
        labelSmall = TextStyle(fontFamily = FigtreeFamily, fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp),
    )
}


/**
 * Paints the solid background, then two translucent radial glows sized from the drawn area; on a
 * 1000 px wide box the warm glow is centred at (120, 0) with radius 930 and the cool one at the
 * right edge, 17% down, with radius 640.
 */
fun Modifier.neonSky(): Modifier = this
    .background(AuraPalette.background)
    .drawWithCache {
        // drawWithCache reruns this block only when the size or state read inside it changes, so
        // the brushes are not rebuilt every frame.
        val warm = Brush.radialGradient(
            colors = listOf(Color(0x593F126C), Color.Transparent),
            center = Offset(size.width * 0.12f, 0f),
            radius = size.width * 0.93f,
        )
        val cool = Brush.radialGradient(
            colors = listOf(Color(0x30108D86), Color.Transparent),
            center = Offset(size.width, size.height * 0.17f),
            radius = size.width * 0.64f,
        )
        // The cool glow is drawn second, so where the two overlap it is painted over the warm one.
        onDrawBehind {
            drawRect(warm)
            drawRect(cool)
        }
    }

/**
 * With no start or end given, the linear gradient runs diagonally from the top-left to the
 * bottom-right of the modified bounds.
 */
fun Modifier.neonFill(): Modifier = background(
    Brush.linearGradient(
        colors = listOf(AuraPalette.accent, Color(0xFFBECAFF), AuraPalette.aqua),
    ),
)


/**
 * Glass panel: clips to [shape], fills it with a linear gradient
 * (`tinted surface → surface → dark`) and draws a three-stop gradient border
 * (`accent · tint · aqua`, alpha-washed). [elevated] strengthens both the
 * tint in the fill and the border alpha; [tint] defaults to the violet hue.
 */
fun Modifier.madGlass(
    shape: Shape = AuraRadii.card,
    elevated: Boolean = false,
    tint: Color? = null,
): Modifier {
    val tintColor = tint ?: AuraPalette.violet
    // The tint's share of the top fill stop is 21% when elevated and 9% otherwise.
    val topTint = lerp(
        AuraPalette.surface,
        tintColor,
        if (elevated) 0.21f else 0.09f,
    )
    // Border stops scale from this value: elevated gives 0.64, 0.2048 and 0.5248, and flat gives
    // 0.26, 0.0832 and 0.2132 for the accent, tint and aqua stops.
    val alpha = if (elevated) 0.64f else 0.26f
    // Clipping comes before the background so the gradient fill follows the shape; the border is
    // given the same shape so its outline lines up with the clip.
    return this
        .clip(shape)
        .background(
            Brush.linearGradient(
                colors = listOf(
                    topTint,
                    AuraPalette.surface,
                    Color(0xFF101722),
                ),
            ),
        )
        .border(
            width = AuraSizes.glassBorderWidth,
            brush = Brush.linearGradient(
                colors = listOf(
                    AuraPalette.accent.copy(alpha = alpha),
                    tintColor.copy(alpha = alpha * 0.32f),
                    AuraPalette.aqua.copy(alpha = alpha * 0.82f),
                ),
            ),
            shape = shape,
        )
}

@Composable
fun SolviTecTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AuraColorScheme,
        typography = AuraTypography,
    ) {
        // Content color is provided here and passed again to Surface, so text and icons in content
        // default to onBackground.
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onBackground,
        ) {
            // fillMaxSize makes the Surface cover the whole window, giving every screen the theme
            // background.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
                contentColor = MaterialTheme.colorScheme.onBackground,
                content = content,
            )
        }
    }
}

/**
 * Full-screen backdrop tinted by [tint]: a vertical gradient from the tint
 * washed over a deep purple base, through a darker tinted middle, that
 * settles back to the theme background. Animates when the tint changes.
 */
@Composable
fun AlbumTintedBackdrop(
    tint: Color,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val background = MaterialTheme.colorScheme.background
    // Each base color is blended with the tint, 19% tint for the top wash and 10% for the middle,
    // so any album color still stays dark.
    val wash = lerp(Color(0xFF33144F), tint, 0.19f)
    val midWash = lerp(Color(0xFF092126), tint, 0.10f)
    // Both colors animate over 380 ms; when the tint changes mid-animation, animateColorAsState
    // retargets from the color currently shown.
    val animatedWash by animateColorAsState(
        targetValue = wash,
        animationSpec = tween(durationMillis = 380),
        label = "nowPlayingTint",
    )
    val animatedMid by animateColorAsState(
        targetValue = midWash,
        animationSpec = tween(durationMillis = 380),
        label = "nowPlayingMid",
    )
    // From 76% of the height to the bottom the gradient is solid theme background, so the lower
    // part of the screen carries no tint.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to animatedWash,
                        0.42f to animatedMid,
                        0.76f to background,
                        1f to background,
                    ),
                ),
            ),
        content = content,
    )
}
