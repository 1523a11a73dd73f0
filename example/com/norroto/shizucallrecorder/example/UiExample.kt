/*
 * Shows two screens in one Compose Desktop window, switched by a single remembered flag. First
 * comes FileNameFormatDialog, whose confirm or dismiss prints the outcome and flips the flag. Then
 * comes LibraryDetailSheet for a hand-built Library, styled by a hand-built LibrariesStyle. A
 * UriHandler provided around the sheet takes the place of the platform's, so the sheet's link
 * buttons print instead of opening. With exitProcessOnExit = false, application returns to main
 * when exitApplication runs rather than ending the process there.
 */
package com.norroto.shizucallrecorder.example

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.entity.License
import com.mikepenz.aboutlibraries.entity.Scm
import com.mikepenz.aboutlibraries.ui.compose.m3.sheet.LibraryDetailSheet
import com.mikepenz.aboutlibraries.ui.compose.style.DefaultVariantColors
import com.mikepenz.aboutlibraries.ui.compose.style.DefaultVariantShapes
import com.mikepenz.aboutlibraries.ui.compose.style.DefaultVariantTextStyles
import com.mikepenz.aboutlibraries.ui.compose.style.LibrariesStyle
import com.mikepenz.aboutlibraries.ui.compose.style.LibraryActionBadges
import com.mikepenz.aboutlibraries.ui.compose.style.LicensePaletteKt
import com.mikepenz.aboutlibraries.ui.compose.style.MapLicenseHueResolver
import com.mikepenz.aboutlibraries.ui.compose.style.PaletteFallbackLicenseHueResolver
import com.norroto.shizucallrecorder.services.callDetection.CallDetectionMode
import com.norroto.shizucallrecorder.ui.common.FileNameFormatDialog
import com.norroto.shizucallrecorder.utils.DEFAULT_FILE_NAME_FORMAT
import com.norroto.shizucallrecorder.utils.fileNameFormatKey
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf

/**
 * The Compose UI example (README): in one Compose Desktop window, the file-name format dialog for
 * the CallDetectionMode given as argument (default MANUAL), then the licence detail sheet of a
 * sample library. There is no browser here: a link prints the URI it is asked to open. Dismissing
 * the sheet or closing the window ends the program.
 */
@OptIn(ExperimentalMaterial3Api::class)
fun main(args: Array<String>) {
    // An argument that names no CallDetectionMode makes valueOf throw before any window opens.
    val mode = CallDetectionMode.valueOf(args.firstOrNull() ?: "MANUAL")
    // Colours go into DefaultVariantColors as packed Longs taken from Color.value, and the sheet
    // turns them back into Color with Color(toULong()).
    val white = Color.White.value.toLong()
    val colors = DefaultVariantColors(white, white, Color.Black.value.toLong(), Color.DarkGray.value.toLong(), white, white,
        white, white, white, Color.Black.copy(alpha = 0.32f).value.toLong(), white, white, Color.Gray.value.toLong(),
        PaletteFallbackLicenseHueResolver(MapLicenseHueResolver(mapOf("MIT" to Color(0xFF2E7D32))),
            LicensePaletteKt.LightNormalLicensePalette as List<Color>), white, Color.Black.value.toLong())
    val chip = RoundedCornerShape(8.dp)
    val shapes = DefaultVariantShapes(RectangleShape, chip, chip, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp), chip, chip, chip, chip)
    val text = TextStyle(fontSize = 14.sp)
    val title = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold)
    val style = LibrariesStyle(colors, shapes, DefaultVariantTextStyles(title, text, text, text, text, text, text, text, text, title, text, text, text, text))
    val license = License("Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0", null, "Apache-2.0", null, "Apache-2.0")
    // With a website, an SCM URL and a licence URL, all three links exist, so with all three
    // badges on, the sheet shows Source, Website and License in that order.
    val library = Library("dev.rikka.shizuku:api", "13.1.5", "Shizuku API", "Runs the recording service as the shell user.",
        "https://shizuku.rikka.app", persistentListOf(), null, Scm(null, null, "https://github.com/RikkaApps/Shizuku-API"),
        persistentSetOf(license), persistentSetOf(), null)

    application(exitProcessOnExit = false) {
        Window(onCloseRequest = ::exitApplication, title = "Compose UI example") {
            // remember keeps the flag across recompositions; either callback sets it, which
            // recomposes the window into the sheet, and nothing sets it back.
            var formatDone by remember { mutableStateOf(false) }
            if (!formatDone) {
                // The key for this mode and the chosen format are printed as a pair, and nothing
                // is stored.
                FileNameFormatDialog(DEFAULT_FILE_NAME_FORMAT, mode, onConfirm = {
                    println("${fileNameFormatKey(mode)} = $it")
                    formatDone = true
                }, onDismiss = {
                    println("Nothing saved")
                    formatDone = true
                })
            } else {
                // LibraryDetailSheet reads LocalUriHandler.current, so providing this object here
                // is what routes its buttons to println.
                CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                    override fun openUri(uri: String) = println("Open $uri")
                }) {
                    // Dismissing the sheet calls exitApplication, the same as closing the window.
                    LibraryDetailSheet(library, ::exitApplication, style, Modifier, LibraryActionBadges(true, true, true),
                        rememberModalBottomSheetState(), { Text("${library.name} ${library.artifactVersion}", style = style.textStyles.sheetTitleTextStyle) }) {
                        Text(library.description.orEmpty(), style = style.textStyles.sheetBodyTextStyle)
                        // The Apache-2.0 key is not in the resolver's map, and whenever colorFor
                        // returns null, Color.Unspecified leaves the colour to the text style.
                        Text(license.name, style = style.textStyles.licenseTextStyle,
                            color = style.colors.licenseHueResolver.colorFor(license.spdxId) ?: Color.Unspecified)
                    }
                }
            }
        }
    }
}
