/*
 * Shows an alert dialog in which the user edits a recording file-name format, with the allowed
 * placeholders listed under the field. Save hands the typed text to onConfirm, and Cancel or
 * dismissal calls onDismiss. Saving the result is left to the caller.
 */
package com.norroto.shizucallrecorder.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.norroto.shizucallrecorder.services.callDetection.CallDetectionMode
import com.norroto.shizucallrecorder.utils.FILE_NAME_PLACEHOLDERS
import java.util.Locale

/**
 * Edits the file-name format of the recordings of [mode]. [onConfirm] gets the edited format,
 * which can't be blank.
 */
@Composable
fun FileNameFormatDialog(format: String, mode: CallDetectionMode, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so a new format passed while the dialog stays composed does not replace
    // the text being edited.
    var text by remember { mutableStateOf(format) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("File name of ${mode.name.lowercase(Locale.ROOT)} recordings") },
        text = {
            Column {
                OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true)
                // A '/' typed here is kept, and formatFileName later reads it as a sub-folder
                // separator.
                Text("Placeholders: " + FILE_NAME_PLACEHOLDERS.joinToString(" ") + ", '/' for folders")
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank()) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
