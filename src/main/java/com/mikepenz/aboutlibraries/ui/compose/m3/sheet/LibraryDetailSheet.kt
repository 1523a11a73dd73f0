/*
 * Shows one library in a Material 3 modal bottom sheet. The caller's title and body slots go into
 * a padded column, followed by a row of text buttons with one button for each link that both
 * exists on the library and is switched on in LibraryActionBadges. Colours, shapes and text styles
 * all come from LibrariesStyle, whose colours are packed Longs turned back into Color here.
 */
package com.mikepenz.aboutlibraries.ui.compose.m3.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.ui.compose.style.LibrariesStyle
import com.mikepenz.aboutlibraries.ui.compose.style.LibraryActionBadges

/**
 * Bottom sheet with a library's details: the title and body slots, then the links [badges]
 * offers, each opened through the platform's UriHandler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryDetailSheet(
    library: Library,
    onDismiss: () -> Unit,
    style: LibrariesStyle,
    modifier: Modifier,
    badges: LibraryActionBadges,
    sheetState: SheetState,
    titleContent: @Composable () -> Unit,
    bodyContent: @Composable () -> Unit,
) {
    // CompositionLocals can be read only during composition, so the handler is taken here and
    // captured by the onClick lambdas.
    val uriHandler = LocalUriHandler.current
    // listOfNotNull drops a link whose URL is null or whose badge is off and keeps the order
    // Source, Website, License; for example, badges (true, false, true) on a library without an
    // SCM URL leave only License. The licence link is the first licence, in the set's order, that
    // has a URL.
    val links = listOfNotNull(
        library.scm?.url?.takeIf { badges.source }?.let { "Source" to it },
        library.website?.takeIf { badges.website }?.let { "Website" to it },
        library.licenses.firstNotNullOfOrNull { it.url }?.takeIf { badges.license }?.let { "License" to it },
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        shape = style.shapes.sheetShape,
        containerColor = Color(style.colors.sheetSurface.toULong()),
        scrimColor = Color(style.colors.sheetScrim.toULong()),
        dragHandle = `LibraryDetailSheetKt$$ExternalSyntheticLambda1`(style) as @Composable () -> Unit,
    ) {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
            titleContent()
            bodyContent()
            Row {
                for ((label, url) in links) {
                    TextButton(onClick = { uriHandler.openUri(url) }, shape = style.shapes.actionChipShape) {
                        Text(label, style = style.textStyles.actionChipTextStyle)
                    }
                }
            }
        }
    }
}

/** The sheet's drag handle: a small bar in the style's sheetDragHandle colour. */
@Composable
fun DefaultDragHandle(style: LibrariesStyle) {
    // Padding comes before size, so the 12 dp lies outside the 32 by 4 dp bar and the background
    // fills only the bar.
    Box(
        Modifier.padding(vertical = 12.dp)
            .size(width = 32.dp, height = 4.dp)
            .background(Color(style.colors.sheetDragHandle.toULong()), RoundedCornerShape(2.dp)),
    )
}
