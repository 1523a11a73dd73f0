/*
 * Drives the file-name format dialog with the Compose UI test API: editing and saving, the guard
 * against blank input, cancelling, and the lambda form that renders the same dialog for a given
 * detection mode.
 */
package com.norroto.shizucallrecorder.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.norroto.shizucallrecorder.services.callDetection.CallDetectionMode
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class FileNameFormatDialogTest {
    @Test
    fun editedFormatIsConfirmedBlankIsNotAndDismissCallsBack() = runComposeUiTest {
        val confirmed = mutableListOf<String>()
        var dismissed = 0
        // The arguments are the starting format, the detection mode, the confirm callback and the
        // dismiss callback; the callbacks record into the locals above.
        setContent { FileNameFormatDialog("{date}", CallDetectionMode.MANUAL, { confirmed += it }, { dismissed++ }) }

        onNode(hasSetTextAction()).performTextReplacement("Calls/{number}")
        onNodeWithText("Save").performClick()
        assertEquals(listOf("Calls/{number}"), confirmed)

        // Input of spaces only counts as blank, so Save is disabled.
        onNode(hasSetTextAction()).performTextReplacement("  ")
        onNodeWithText("Save").assertIsNotEnabled()

        onNodeWithText("Cancel").performClick()
        assertEquals(1, dismissed)
    }

    @Test
    fun lambdaReplaysTheDialog() = runComposeUiTest {
        setContent {
            // The lambda form takes the same arguments plus a trailing 0 and is invoked as a
            // composable; automatic mode gives the title for automatic recordings.
            val replay = FileNameFormatDialogLambda("{time}", CallDetectionMode.AUTOMATIC, { _: String -> }, {}, 0)
            (replay as @Composable () -> Unit)()
        }
        onNodeWithText("File name of automatic recordings").assertExists()
        onNodeWithText("{time}").assertExists()
    }
}
