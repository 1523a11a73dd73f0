/*
 * Tests the license colour resolver and the library detail sheet of the aboutlibraries compose UI.
 * A fixed LibrariesStyle paints almost everything white, so the one distinct colour, handleColor,
 * can be found by scanning captured pixels, and drawsHandle does that scan. The sheet tests render
 * LibraryDetailSheet, or the classes `LibraryDetailSheetKt$$ExternalSyntheticLambda1` and
 * `LibraryDetailSheetKt$$ExternalSyntheticLambda3` directly. They check slots, opened links, the
 * Source action and the handle.
 */
package com.mikepenz.aboutlibraries.ui.compose

import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.text.TextStyle
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.entity.License
import com.mikepenz.aboutlibraries.entity.Scm
import com.mikepenz.aboutlibraries.ui.compose.m3.sheet.LibraryDetailSheet
import com.mikepenz.aboutlibraries.ui.compose.m3.sheet.`LibraryDetailSheetKt$$ExternalSyntheticLambda1`
import com.mikepenz.aboutlibraries.ui.compose.m3.sheet.`LibraryDetailSheetKt$$ExternalSyntheticLambda3`
import com.mikepenz.aboutlibraries.ui.compose.style.DefaultVariantColors
import com.mikepenz.aboutlibraries.ui.compose.style.DefaultVariantShapes
import com.mikepenz.aboutlibraries.ui.compose.style.DefaultVariantTextStyles
import com.mikepenz.aboutlibraries.ui.compose.style.LibrariesStyle
import com.mikepenz.aboutlibraries.ui.compose.style.LibraryActionBadges
import com.mikepenz.aboutlibraries.ui.compose.style.LicensePaletteKt
import com.mikepenz.aboutlibraries.ui.compose.style.MapLicenseHueResolver
import com.mikepenz.aboutlibraries.ui.compose.style.PaletteFallbackLicenseHueResolver
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

@OptIn(ExperimentalTestApi::class, ExperimentalMaterial3Api::class)
class LicenceUiTest {
    /**
     * No other colour in style equals this one, so any pixel of it that drawsHandle finds comes
     * from the style slot it is passed into.
     */
    private val handleColor = Color(0xFFFF00FF)
    /**
     * Every colour slot is white except one translucent black and handleColor; every shape is
     * RectangleShape and every text style is TextStyle.Default.
     */
    private val style = run {
        val c = Color.White.value.toLong()
        val colors = DefaultVariantColors(c, c, c, c, c, c, c, c, c, Color.Black.copy(alpha = 0.3f).value.toLong(), c, c,
            handleColor.value.toLong(), MapLicenseHueResolver(emptyMap()), c, c)
        val s = RectangleShape
        val t = TextStyle.Default
        LibrariesStyle(colors, DefaultVariantShapes(s, s, s, s, s, s, s, s), DefaultVariantTextStyles(t, t, t, t, t, t, t, t, t, t, t, t, t, t))
    }
    /**
     * One MIT license with a URL and an Scm with a URL, so the sheet has Website, License and,
     * where the badges allow, Source actions to offer.
     */
    private val library = Library(
        "lib", "1.0", "Lib", null, "https://lib.example", persistentListOf(), null, Scm(null, null, "https://src.example"),
        persistentSetOf(License("MIT", "https://mit.example", null, "MIT", null, "mit")), persistentSetOf(), null,
    )

    private fun ComposeUiTest.drawsHandle(): Boolean {
        // The test clock moves 2000 ms ahead first, so the capture shows frames drawn after that
        // time.
        mainClock.advanceTimeBy(2_000)
        val roots = onAllNodes(isRoot()).fetchSemanticsNodes()
        // Roots of zero width or height are skipped. The result is true as soon as any captured
        // root holds one handleColor pixel.
        return roots.indices.filter { roots[it].size.width > 0 && roots[it].size.height > 0 }.any { root ->
            val pixels = onAllNodes(isRoot())[root].captureToImage().toPixelMap()
            (0 until pixels.width).any { x -> (0 until pixels.height).any { y -> pixels[x, y] == handleColor } }
        }
    }

    @Test
    fun paletteFallbackResolvesNullMappedAndHashedKeys() {
        val mit = Color(0xFF123456)
        val palette = LicensePaletteKt.LightNormalLicensePalette as List<Color>
        val resolver = PaletteFallbackLicenseHueResolver(MapLicenseHueResolver(mapOf("MIT" to mit)), palette)
        assertNull(resolver.colorFor(null))
        // A blank key resolves to null, like a null key, not to a palette colour.
        assertNull(resolver.colorFor("  "))
        assertEquals(mit, resolver.colorFor("MIT"))
        // A key missing from the map picks palette[abs(hashCode) % size], so the same key always
        // gets the same palette entry.
        assertEquals(palette[abs("Apache-2.0".hashCode()) % palette.size], resolver.colorFor("Apache-2.0"))
        // An empty palette is refused at construction with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PaletteFallbackLicenseHueResolver(MapLicenseHueResolver(emptyMap()), emptyList()) }
    }

    @Test
    fun sheetShowsItsSlotsHandleAndOfferedLinks() = runComposeUiTest {
        val opened = mutableListOf<String>()
        setContent {
            // Opened links are recorded instead of leaving the test, so their order can be
            // asserted.
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                override fun openUri(uri: String) {
                    opened += uri
                }
            }) {
                // The first LibraryActionBadges flag is false here and true in
                // sheetLambdaReplaysTheSheet; only there does a Source node appear.
                LibraryDetailSheet(library, {}, style, Modifier, LibraryActionBadges(false, true, true),
                    rememberModalBottomSheetState(), { Text("Title") }, { Text("Body") })
            }
        }
        onNodeWithText("Title").assertExists()
        onNodeWithText("Body").assertExists()
        assertTrue(onAllNodesWithText("Source").fetchSemanticsNodes().isEmpty())
        onNodeWithText("Website").performClick()
        onNodeWithText("License").performClick()
        // The list follows click order: Website first, then the license's URL.
        assertEquals(listOf("https://lib.example", "https://mit.example"), opened)
        assertTrue(drawsHandle())
    }

    @Test
    fun dragHandleLambdasDrawTheHandle() {
        // Both constructors of the class are drawn separately, each in a fresh compose test.
        for (lambda in listOf(`LibraryDetailSheetKt$$ExternalSyntheticLambda1`(style), `LibraryDetailSheetKt$$ExternalSyntheticLambda1`(style, 0))) {
            runComposeUiTest {
                setContent { (lambda as @Composable () -> Unit)() }
                assertTrue(drawsHandle())
            }
        }
    }

    @Test
    fun sheetLambdaReplaysTheSheet() = runComposeUiTest {
        val title: @Composable () -> Unit = { Text("Replayed title") }
        val body: @Composable () -> Unit = { Text("Replayed body") }
        setContent {
            // The title and body lambdas are passed typed as Function2 to match this constructor,
            // and invoking the result must render both slots.
            val replay = `LibraryDetailSheetKt$$ExternalSyntheticLambda3`(library, {}, style, Modifier, LibraryActionBadges(true, true, true),
                rememberModalBottomSheetState(), title as Function2<*, *, *>, body as Function2<*, *, *>, 0)
            (replay as @Composable () -> Unit)()
        }
        onNodeWithText("Replayed title").assertExists()
        onNodeWithText("Replayed body").assertExists()
        // With every badge flag true, the Source action is shown.
        onNodeWithText("Source").assertExists()
    }
}
