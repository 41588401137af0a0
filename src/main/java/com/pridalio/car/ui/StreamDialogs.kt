/*
 * The two dialogs of the Streams tab. AddStreamDialog asks for a title, a stream URL, a category
 * and whether the stream is live, and hands them to onAdd. ImportM3uDialog takes pasted M3U
 * playlist text and hands it to onImport. Each keeps its own field text until it closes; the
 * caller saves and closes.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** onAdd receives title, URL, category and the live flag as typed. */
@Composable
internal fun AddStreamDialog(
    onDismiss: () -> Unit,
    onAdd: (String, String, String, Boolean) -> Unit,
) {
    // These four values are remembered inside the dialog, so they survive recomposition while it
    // is shown and start over (empty text, live on) whenever the caller shows it again.
    var title by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    // Live starts checked, so a stream saved without touching the checkbox row reaches onAdd with
    // true.
    var isLive by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AddDirectStreamUrlLabel() },
        text = {
            Column {
                // Each field only copies its text into the matching state value; nothing here
                // trims or checks it before onAdd.
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { ChannelOrVideoTitleLabel() }, singleLine = true)
                OutlinedTextField(value = url, onValueChange = { url = it }, label = { StreamUrlHintLabel() }, singleLine = true)
                OutlinedTextField(value = category, onValueChange = { category = it }, label = { CategoryLabel() }, singleLine = true)
                // The whole row carries the toggle, with the checkbox role for accessibility
                // services, so a tap on the "Live stream" label flips isLive as well as a tap on
                // the box.
                Row(
                    modifier = Modifier.fillMaxWidth().toggleable(value = isLive, role = Role.Checkbox, onValueChange = { isLive = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null so the checkbox only shows isLive; the row's
                    // toggleable is the single click handler, and one tap cannot flip the value
                    // twice.
                    Checkbox(checked = isLive, onCheckedChange = null)
                    Text("Live stream")
                }
            }
        },
        confirmButton = { Button(onClick = { onAdd(title, url, category, isLive) }, content = SaveLabel) },
        dismissButton = { OutlinedButton(onClick = onDismiss, content = CancelLabel) },
    )
}

/**
 * Confirming hands over the pasted text unchanged, with no parsing here, and does not close the
 * dialog; the caller reads the playlist and stops showing the dialog.
 */
@Composable
internal fun ImportM3uDialog(
    onDismiss: () -> Unit,
    onImport: (String) -> Unit,
) {
    // The pasted text lives only as long as the dialog stays in composition, so a reopened dialog
    // starts blank.
    var text by remember { mutableStateOf("") }
    // The field is not single-line and has a 140 dp minimum height, so pasted line breaks stay in
    // the text; M3U puts each tag and URL on its own line, as the placeholder shows.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { ImportM3uPlaylistLabel() },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Channel\nhttps://…/live.m3u8") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
            )
        },
        confirmButton = { Button(onClick = { onImport(text) }) { ImportChannelsButtonContent() } },
        dismissButton = { OutlinedButton(onClick = onDismiss, content = CancelLabel) },
    )
}
