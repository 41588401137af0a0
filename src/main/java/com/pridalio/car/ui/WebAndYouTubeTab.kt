/*
 * Web tab: a field for a URL or search words with a Go button and the car keyboard toggle, the
 * page now open, and the bookmarks. A bookmark tap opens it; Add Site opens a dialog that asks for
 * a portal name and URL and saves them through onAddBookmark. The query text is held by the
 * caller, so the car keyboard edits the same text.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridalio.car.model.WebBookmark

/**
 * Besides the add-site dialog flag, everything comes from the caller: bookmarks, the open page and
 * the query. Opening, saving and the keyboard toggle are callbacks.
 */
@Composable
internal fun WebAndYouTubeTab(
    webBookmarks: List<WebBookmark>,
    activeWebUrl: String,
    webInputQuery: String,
    onInputQueryChanged: (String) -> Unit,
    onOpenWebUrl: (String) -> Unit,
    onOpenWebBookmark: (WebBookmark) -> Unit,
    onAddBookmark: (String, String) -> Unit,
    onToggleCarKeyboard: () -> Unit,
) {
    // The only state kept here is whether the add dialog is shown; it is remembered, so it resets
    // to hidden if the tab leaves composition.
    var showAddDialog by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field is controlled: its text is webInputQuery and typing only calls
            // onInputQueryChanged, so the text changes only when the caller stores it. That same
            // value is what the car keyboard extends.
            OutlinedTextField(
                value = webInputQuery,
                onValueChange = onInputQueryChanged,
                placeholder = { Text("URL or search") },
                leadingIcon = SearchIcon,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // Go passes the raw query text; this tab does not decide whether it is a URL or search
            // words.
            Button(onClick = { onOpenWebUrl(webInputQuery) }, modifier = Modifier.padding(start = 6.dp)) { Text("Go") }
            // The icon only asks the caller to toggle the car keyboard; whether it is shown is not
            // held here.
            IconButton(onClick = onToggleCarKeyboard, content = KeyboardIcon)
        }
        // Status line: the open page on the left and the Add Site button on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the URL take the width the button leaves, and a long URL is cut with
            // an ellipsis on one line.
            Text(
                "Open: $activeWebUrl",
                color = TextSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Add Site only raises the local flag; the dialog below is shown because of it.
            TextButton(onClick = { showAddDialog = true }, content = AddSiteButtonContent)
        }
        // Only vertical content padding, since the column already pads 8 dp on each side.
        LazyColumn(contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The whole bookmark row is clickable and passes its bookmark to onOpenWebBookmark.
            items(webBookmarks) { bookmark ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF141C2B))
                        .clickable { onOpenWebBookmark(bookmark) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge tile takes accentColorHex as a packed ARGB colour passed straight
                    // to Color.
                    Box(
                        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Color(bookmark.accentColorHex)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Badge text is always white, whatever the accent colour.
                        Text(bookmark.badge, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    // Gap between the badge and the text column.
                    Spacer(Modifier.width(10.dp))
                    // The title has no line limit, while the URL is held to one line with an
                    // ellipsis.
                    Column {
                        Text(bookmark.title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(bookmark.url, color = TextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
    // The dialog is declared after the Column, so it opens in its own window above the tab
    // whenever the flag is set.
    if (showAddDialog) {
        // title and url are remembered inside the if block, so they leave composition when the
        // dialog closes and start empty the next time it opens.
        var title by remember { mutableStateOf("") }
        var url by remember { mutableStateOf("") }
        // Dismissing by tapping outside or by Cancel only clears the flag; nothing is saved.
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            title = AddWebVideoPortalTitle,
            text = {
                Column {
                    // The label composables are passed as values rather than wrapped in new
                    // lambdas.
                    OutlinedTextField(value = title, onValueChange = { title = it }, label = PortalNameLabel, singleLine = true)
                    // The URL is passed to onAddBookmark as typed, with no check here; Save sends
                    // both values and then closes the dialog.
                    OutlinedTextField(value = url, onValueChange = { url = it }, label = UrlLabel, singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = {
                    onAddBookmark(title, url)
                    showAddDialog = false
                }, content = SaveLabel)
            },
            dismissButton = { OutlinedButton(onClick = { showAddDialog = false }, content = CancelLabel) },
        )
    }
}
