/*
 * Defines the app's two colour palettes, its uncoloured text styles and icon aliases, and the
 * WaTheme wrapper that installs them. WaTheme picks one palette from darkMode, derives a Material
 * 3 colour scheme from that same palette, and provides the palette through LocalWaColors. Material
 * components and custom ones therefore draw from one source. Screens read LocalWaColors.current
 * and pair its colours with WaType styles. Outside any WaTheme, the local falls back to the light
 * palette.
 */
package io.github.galtetor.walmobile.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's palette; every screen reads it through [LocalWaColors]. */
@Immutable
data class WaColors(
    val isDark: Boolean,
    /** Page background behind panels. */
    val bg: Color,
    val text: Color,
    val text2: Color,
    val muted: Color,
    val accent: Color,
    val accent2: Color,
    /** Accent that stays readable on [panel] (quote sender names, links in bubbles). */
    val accentOnPanel: Color,
    val panel: Color,
    val panel2: Color,
    val border: Color,
    val danger: Color,
    val ok: Color,
    val link: Color,
    val quoteBg: Color,
    val chatBg: Color,
    val authBanner: Color,
    /** Background of a selected item (chosen reaction, active tab, highlighted message). */
    val active: Color,
    /** Background of system notices and day separators in a chat. */
    val system: Color,
    val bubbleIn: Color,
    val bubbleOut: Color,
)

/**
 * In this palette panel2 equals bg, and ok equals accent2. active and bubbleOut share one value,
 * so a highlighted item matches the outgoing bubble. quoteBg is the only entry with a partial
 * alpha byte in both palettes.
 */
val LightWaColors = WaColors(
    isDark = false,
    bg = Color(0xFFF0F2F5),
    text = Color(0xFF111B21),
    text2 = Color(0xFF3B4A54),
    muted = Color(0xFF667781),
    accent = Color(0xFF00A884),
    accent2 = Color(0xFF008069),
    accentOnPanel = Color(0xFF027EB5),
    panel = Color(0xFFFFFFFF),
    panel2 = Color(0xFFF0F2F5),
    border = Color(0xFFE9EDEF),
    danger = Color(0xFFD21F3C),
    ok = Color(0xFF008069),
    link = Color(0xFF027EB5),
    quoteBg = Color(0x0F0B141A),
    chatBg = Color(0xFFEFEAE2),
    authBanner = Color(0xFF00A884),
    active = Color(0xFFD9FDD3),
    system = Color(0xFFFFFFFF),
    bubbleIn = Color(0xFFFFFFFF),
    bubbleOut = Color(0xFFD9FDD3),
)

/**
 * Here accent, accent2 and ok are one value, authBanner and active share another, and bubbleIn
 * equals panel. Any change to one of a shared pair changes only that field.
 */
val DarkWaColors = WaColors(
    isDark = true,
    bg = Color(0xFF111B21),
    text = Color(0xFFE9EDEF),
    text2 = Color(0xFFD1D7DB),
    muted = Color(0xFF8696A0),
    accent = Color(0xFF00A884),
    accent2 = Color(0xFF00A884),
    accentOnPanel = Color(0xFF53BDEB),
    panel = Color(0xFF202C33),
    panel2 = Color(0xFF2A3942),
    border = Color(0xFF313D45),
    danger = Color(0xFFF15C6D),
    ok = Color(0xFF00A884),
    link = Color(0xFF53BDEB),
    quoteBg = Color(0x33000000),
    chatBg = Color(0xFF0B141A),
    authBanner = Color(0xFF0A332C),
    active = Color(0xFF0A332C),
    system = Color(0xFF182229),
    bubbleIn = Color(0xFF202C33),
    bubbleOut = Color(0xFF005C4B),
)

/**
 * A static local: providing a new palette recomposes everything under the provider instead of
 * tracking single readers, which suits a value that changes only when the theme switches. Light is
 * the default for content with no provider.
 */
val LocalWaColors = staticCompositionLocalOf { LightWaColors }

/** Text styles without colour; callers pass the colour from [LocalWaColors]. */
object WaType {
    /**
     * Each style sets only size and line height. Color and weight are left unset, so they come
     * from the caller or from Text defaults.
     */
    val base = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
    val small = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val tiny = TextStyle(fontSize = 11.sp, lineHeight = 14.sp)
    /**
     * At 14.5sp, bubble sits between small (13sp) and base (15sp). It is the only fractional size.
     */
    val bubble = TextStyle(fontSize = 14.5.sp, lineHeight = 19.sp)
    /**
     * Shares small's metrics, so monospace runs line up with small text. PairingCode copies it
     * with larger size and spacing.
     */
    val mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 18.sp)
    /**
     * The only style here that sets a weight.
     */
    val authTitle = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold)
}

/** Icons from the Material icon sets. */
object WaIcons {
    /**
     * These getters store no field in WaIcons. Each read evaluates the library property, so
     * initialising the object loads no icon.
     */
    val ban: ImageVector get() = Icons.Filled.Block
    val deleted: ImageVector get() = Icons.Filled.Delete
    val shield: ImageVector get() = Icons.Filled.Shield
    val settings: ImageVector get() = Icons.Filled.Settings
    val lock: ImageVector get() = Icons.Filled.Lock
    /**
     * AutoMirrored icons flip in right-to-left layouts, unlike the Filled ones.
     */
    val forward: ImageVector get() = Icons.AutoMirrored.Filled.Forward
    val enter: ImageVector get() = Icons.AutoMirrored.Filled.Reply
    val back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val clock: ImageVector get() = Icons.Filled.Schedule
    val close: ImageVector get() = Icons.Filled.Close
    val copy: ImageVector get() = Icons.Filled.ContentCopy
    val download: ImageVector get() = Icons.Filled.Download
    val edit: ImageVector get() = Icons.Filled.Edit
    val send: ImageVector get() = Icons.AutoMirrored.Filled.Send
    val attach: ImageVector get() = Icons.Filled.AttachFile
    val mic: ImageVector get() = Icons.Filled.Mic
    val stop: ImageVector get() = Icons.Filled.Stop
    val play: ImageVector get() = Icons.Filled.PlayArrow
    val pause: ImageVector get() = Icons.Filled.Pause
    val document: ImageVector get() = Icons.Filled.Description
    val image: ImageVector get() = Icons.Filled.Image
    val check: ImageVector get() = Icons.Filled.Check
    val checkAll: ImageVector get() = Icons.Filled.DoneAll
    val ok: ImageVector get() = Icons.Filled.CheckCircle
    val warn: ImageVector get() = Icons.Filled.Warning
    val info: ImageVector get() = Icons.Filled.Info
    val location: ImageVector get() = Icons.Filled.LocationOn
    val contact: ImageVector get() = Icons.Filled.Person
    val poll: ImageVector get() = Icons.Filled.Poll
    val call: ImageVector get() = Icons.Filled.Call
    val video: ImageVector get() = Icons.Filled.Videocam
    val search: ImageVector get() = Icons.Filled.Search
    val refresh: ImageVector get() = Icons.Filled.Refresh
    val add: ImageVector get() = Icons.Filled.Add
}

/** Provides the light or dark [WaColors] and a matching Material colour scheme. */
@Composable
fun WaTheme(darkMode: Boolean, content: @Composable () -> Unit) {
    // Chosen once, so the Material scheme below and the provided local use the same palette.
    val colors = if (darkMode) DarkWaColors else LightWaColors
    val scheme = if (darkMode) {
        // Both branches pass the same role mapping. Only the base function differs, and it fills
        // roles not listed here with its own light or dark defaults. onPrimary is white in both.
        darkColorScheme(
            primary = colors.accent,
            onPrimary = Color.White,
            secondary = colors.accent2,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.panel,
            onSurface = colors.text,
            surfaceVariant = colors.panel2,
            onSurfaceVariant = colors.text2,
            outline = colors.border,
            error = colors.danger,
        )
    } else {
        lightColorScheme(
            primary = colors.accent,
            onPrimary = Color.White,
            secondary = colors.accent2,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.panel,
            onSurface = colors.text,
            surfaceVariant = colors.panel2,
            onSurfaceVariant = colors.text2,
            outline = colors.border,
            error = colors.danger,
        )
    }
    // The provider wraps MaterialTheme, so content sees both the palette and the Material scheme.
    CompositionLocalProvider(LocalWaColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
