/*
 * Builds the home screen: three action buttons, then either a backup-restore banner, an
 * empty-state message or the list of notes, plus a reading dialog and a delete confirmation.
 * NoteViewModel supplies the notes and two backup flags as flows, collected into Compose state,
 * and together these decide which middle section appears. Taps on the action buttons and the
 * settings icon go straight to callbacks from the caller. Two pieces of local state, the note
 * being read and the note waiting for delete confirmation, drive the dialogs, and deleting from
 * the reading dialog hands the note over to the confirmation. Each button's label is built by the
 * small ButtonWord helpers at the end.
 */
package com.lorvirex.karensnotes.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.rememberAsyncImagePainter
import com.lorvirex.karensnotes.data.Note
import com.lorvirex.karensnotes.ui.theme.LocalAppColors
import com.lorvirex.karensnotes.ui.theme.DeleteCrimson
import com.lorvirex.karensnotes.ui.theme.NavyPicture
import com.lorvirex.karensnotes.ui.theme.SaveGreen
import com.lorvirex.karensnotes.ui.theme.SlateWrite
import com.lorvirex.karensnotes.ui.theme.TerracottaTalk
import java.io.File

/**
 * Recomposes whenever a collected flow emits, and chooses among three layouts for the area below
 * the buttons. If there are notes, the list shows. If there are none and either backup flag is
 * true, the restore banner shows. If there are none and both flags are false, the empty-state text
 * shows. Only the note list and the empty text take the remaining height; the banner sits at its
 * natural size.
 */
@Composable
fun MainScreen(
    viewModel: NoteViewModel,
    onOpenVoice: () -> Unit,
    onOpenWrite: () -> Unit,
    onOpenPicture: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reading the composition local here means the screen recomposes with the new palette whenever
    // the theme's colours change.
    val colors = LocalAppColors.current
    // The no-argument collectAsState works only on a StateFlow, so the first frame already shows
    // the flow's current list rather than an empty placeholder.
    val notes by viewModel.notes.collectAsState()
    // The banner appears only while the note list is empty and at least one of these two flags is
    // true. For example, with no notes, this flag true and the manual flag false, the banner shows
    // the found-backup text and its restore button.
    val hasBackupInDownloads by viewModel.hasBackupInDownloads.collectAsState()
    // When true, this flag takes precedence in the banner: only the file-chooser button shows,
    // even if a backup was also found in Downloads.
    val showManualRestoreButton by viewModel.showManualRestoreButton.collectAsState()

    // The launcher has to be registered during composition, not inside a click handler, so it is
    // created on every composition and remembered across recompositions. Only an OK result that
    // carries a URI reaches the view model; a cancelled picker changes nothing.
    val chooseBackupFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Either the returned Intent or its data URI may be null, and both cases are skipped.
            val uri = result.data?.data
            if (uri != null) {
                // The chosen document's URI is passed through as is; this screen does no checks on
                // the file itself.
                viewModel.restoreFromBackupUri(uri)
            }
        }
    }

    // A null value means the confirmation dialog is hidden. Plain remember keeps this across
    // recompositions but not across activity recreation, so a pending confirmation is lost on
    // rotation.
    var noteToDelete by remember { mutableStateOf<Note?>(null) }
    // A null value means the reading dialog is hidden. Tapping a card sets this, and closing the
    // dialog clears it.
    var readingNote by remember { mutableStateOf<Note?>(null) }

    // The Scaffold's inner padding is applied to the column below, so content stays clear of any
    // insets the Scaffold reports.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("main_screen"),
        containerColor = colors.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Top bar: title and settings button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Edith's Notes",
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary,
                    ),
                    modifier = Modifier.testTag("main_screen_title"),
                )
                // The 56dp size gives the settings icon a large touch target; the icon itself is
                // drawn at 30dp inside it.
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier
                        .size(56.dp)
                        .testTag("settings_button"),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Settings,
                        contentDescription = "Settings",
                        modifier = Modifier.size(30.dp),
                        tint = colors.textPrimary,
                    )
                }
            }

            // Three large full-width action buttons: TALK, WRITE, PICTURE
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each action button only calls its callback from the caller; navigation is
                // handled outside this screen.
                Button(
                    onClick = onOpenVoice,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .testTag("talk_action_button"),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TerracottaTalk,
                        contentColor = Color.White,
                    ),
                ) {
                    // The label is placed in the Button's row content and takes the white content
                    // colour set just above, because ButtonWord gives no colour of its own.
                    TalkButtonContent()
                }
                Button(
                    onClick = onOpenWrite,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .testTag("write_action_button"),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SlateWrite,
                        contentColor = Color.White,
                    ),
                ) {
                    WriteButtonContent()
                }
                Button(
                    onClick = onOpenPicture,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .testTag("picture_action_button"),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = NavyPicture,
                        contentColor = Color.White,
                    ),
                ) {
                    PictureButtonContent()
                }
            }

            // Fixed gap between the action buttons and whichever middle section follows.
            Spacer(modifier = Modifier.height(16.dp))

            // With no notes but a backup available, offer to restore it
            if (notes.isEmpty() && (hasBackupInDownloads || showManualRestoreButton)) {
                // Shown only while there are no notes and at least one backup flag is true, so it
                // never appears above a non-empty list.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .testTag("restore_banner_card"),
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = colors.surface),
                    border = BorderStroke(2.dp, colors.border),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // If both flags are true, this branch wins and the found-backup text with
                        // its one-tap restore button is not shown.
                        if (showManualRestoreButton) {
                            // Opens the system document picker. The picked file comes back through
                            // the launcher registered above, not through this click handler.
                            Button(
                                onClick = {
                                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                        // Limits the picker to documents that can be opened as a
                                        // stream of content.
                                        addCategory(Intent.CATEGORY_OPENABLE)
                                        // Filters the picker to the zip MIME type, so other files
                                        // are hidden or disabled in the picker.
                                        type = "application/zip"
                                    }
                                    chooseBackupFileLauncher.launch(intent)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(64.dp)
                                    .testTag("choose_backup_file_myself_button"),
                                shape = RoundedCornerShape(18.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = SaveGreen,
                                    contentColor = Color.White,
                                ),
                            ) {
                                ChooseBackupButtonContent()
                            }
                        } else {
                            // Reached only when the manual flag is false, which, given the
                            // banner's condition, means the Downloads flag must be true.
                            Text(
                                text = "Found your backup in Downloads!",
                                style = MaterialTheme.typography.titleLarge.copy(
                                    color = colors.textPrimary,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold,
                                ),
                            )
                            // Passes two empty lambdas to restoreFromBackup, so nothing on this
                            // screen reacts directly to the call. Any change afterwards comes
                            // through the flows collected at the top.
                            Button(
                                onClick = {
                                    viewModel.restoreFromBackup(
                                        { },
                                        { },
                                    )
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(64.dp)
                                    .testTag("bring_my_notes_back_button"),
                                shape = RoundedCornerShape(18.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = SaveGreen,
                                    contentColor = Color.White,
                                ),
                            ) {
                                BringMyNotesBackButtonContent()
                            }
                        }
                    }
                }
                // This spacer sits inside the banner's branch, so the gap exists only while the
                // banner is shown.
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Empty state or note list
            if (notes.isEmpty() && !(hasBackupInDownloads || showManualRestoreButton)) {
                // This condition is the exact complement of the banner's flags for an empty list,
                // so the banner and this message never appear together. weight(1f) lets the box
                // fill the height left below the buttons, which centres the message vertically.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "No notes yet.\n\nTap TALK to take your first note!",
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontSize = 24.sp,
                            color = colors.textMuted,
                            lineHeight = 34.sp,
                        ),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.testTag("empty_notes_text"),
                    )
                }
            } else if (notes.isNotEmpty()) {
                // weight(1f) gives the list only the height left under the buttons, so it scrolls
                // within that space rather than pushing the layout down.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .testTag("notes_list"),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Keying items by id keeps each card's identity when notes are added, removed
                    // or reordered. Duplicate ids in the list would make LazyColumn throw. Each
                    // card's callbacks capture its own note, so the dialogs receive the tapped
                    // note.
                    items(notes, key = { it.id }) { note ->
                        NoteCard(
                            note = note,
                            onRead = { readingNote = note },
                            onDelete = { noteToDelete = note },
                        )
                    }
                }
            }
        }
    }

    // Read Note large dialog
    readingNote?.let { note ->
        ReadNoteDialog(
            note = note,
            onClose = { readingNote = null },
            onDelete = {
                readingNote = null
                noteToDelete = note
            },
        )
    }

    // Delete confirmation dialog
    noteToDelete?.let { note ->
        AlertDialog(
            onDismissRequest = { noteToDelete = null },
            title = {
                Text(
                    "Delete Note?",
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary,
                    ),
                )
            },
            text = {
                Text(
                    "Are you sure you want to delete this note? It cannot be undone.",
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = 20.sp,
                        color = colors.textPrimary,
                    ),
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteNote(note)
                        noteToDelete = null
                    },
                    modifier = Modifier
                        .height(56.dp)
                        .testTag("confirm_delete_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DeleteCrimson,
                        contentColor = Color.White,
                    ),
                ) {
                    // The confirm click deletes the note captured by the enclosing let before
                    // clearing the state, so it acts on the note that opened this dialog.
                    ConfirmDeleteButtonContent()
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { noteToDelete = null },
                    modifier = Modifier
                        .height(56.dp)
                        .testTag("cancel_delete_button"),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(2.dp, colors.border),
                ) {
                    // KEEP only clears the pending note, the same as dismissing the dialog, so no
                    // deletion happens. Its text colour is set explicitly rather than taken from
                    // the button.
                    Text(
                        "KEEP",
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = colors.textPrimary,
                        ),
                    )
                }
            },
            shape = RoundedCornerShape(22.dp),
            containerColor = colors.surface,
            modifier = Modifier.testTag("delete_confirm_dialog"),
        )
    }
}

/**
 * One note in the list. A tap anywhere on the card calls onRead. The delete button handles its own
 * tap, so pressing it calls only onDelete and does not also open the reading dialog. onDelete only
 * asks for confirmation; the card deletes nothing itself.
 */
@Composable
private fun NoteCard(
    note: Note,
    onRead: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    // The test tags include the note id so tests can find a specific card and its delete button.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onRead)
            .testTag("note_card_${note.id}"),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = BorderStroke(2.dp, colors.border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Top row: note type icon and date/time
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Groups the optional type icon with the timestamp so they stay together on the
                // left of the outer row.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The voice check comes first, so a voice note that also has a photo path
                    // shows only the microphone. A note with neither gets no icon, and the
                    // timestamp starts at the edge.
                    if (note.isVoiceNote()) {
                        Icon(
                            imageVector = Icons.Rounded.Mic,
                            contentDescription = "Voice Note",
                            modifier = Modifier.size(20.dp),
                            tint = TerracottaTalk,
                        )
                        // The gap exists only when an icon is drawn, so an icon-less timestamp
                        // isn't indented.
                        Spacer(modifier = Modifier.width(6.dp))
                    } else if (!note.photoPath.isNullOrBlank()) {
                        Icon(
                            imageVector = Icons.Rounded.CameraAlt,
                            contentDescription = "Picture Note",
                            modifier = Modifier.size(20.dp),
                            tint = NavyPicture,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    // The timestamp is formatted by a function called on the NoteViewModel class
                    // itself, not on the instance, so the card needs no view model.
                    Text(
                        text = NoteViewModel.formatPlainWordsTimestamp(note.timestamp),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            color = colors.textMuted,
                        ),
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Show photo thumbnail if this is a Picture note
            val photoPath = note.photoPath
            // The thumbnail needs both a non-blank path and an existing file. If the file is
            // missing, neither the image box nor its spacer is drawn, and the text follows the
            // date gap directly.
            if (!photoPath.isNullOrBlank()) {
                val photoFile = File(photoPath)
                // This check touches the file system each time the card recomposes, so a photo
                // removed from disk disappears at the next recomposition.
                if (photoFile.exists()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .border(1.dp, colors.border, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Coil loads the file asynchronously into the painter. Crop scales the
                        // image to cover the whole 160dp-high box and trims whatever overflows the
                        // rounded clip.
                        Image(
                            painter = rememberAsyncImagePainter(photoFile),
                            contentDescription = "Note picture",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }

            // Note text preview: up to four lines, with "..." only if text is cut off
            if (note.text.isNotBlank()) {
                // Long text stops after four lines, with an ellipsis only when it was cut off.
                // Blank or whitespace-only text draws no Text at all, unlike the reading dialog,
                // which shows a placeholder.
                Text(
                    text = note.text,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 30.sp,
                        color = colors.textPrimary,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
            }

            // This gap is always present, so the delete row keeps the same spacing whether or not
            // there was text or a photo.
            Spacer(modifier = Modifier.height(14.dp))

            // Delete button only (Read happens by tapping the card)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The crimson border and content colour reach the DELETE label through ButtonWord,
                // which leaves its text colour to the button.
                OutlinedButton(
                    onClick = onDelete,
                    modifier = Modifier
                        .height(56.dp)
                        .testTag("delete_button_${note.id}"),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.5.dp, DeleteCrimson),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = DeleteCrimson),
                ) {
                    DeleteNoteButtonContent()
                }
            }
        }
    }
}

/**
 * A nearly full-screen view of one note with close and delete actions. Back, an outside tap and
 * the close button all call onClose. The delete button only passes control to onDelete, which in
 * MainScreen closes this dialog and opens the confirmation; nothing is deleted here.
 */
@Composable
private fun ReadNoteDialog(
    note: Note,
    onClose: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LocalAppColors.current
    // With usePlatformDefaultWidth off, the platform's default dialog width no longer applies, so
    // the Surface's fillMaxSize, less 16dp padding, covers almost the whole window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .testTag("read_note_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = colors.surface,
            border = BorderStroke(2.dp, colors.border),
        ) {
            // SpaceBetween together with the weighted middle column keeps the header at the top
            // and the delete button pinned at the bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // Uses the same order as the card's icon: voice wins over photo, a
                        // non-blank photo path comes next, and anything else reads as a plain
                        // note. For example, a voice note with a photo path is labelled as a voice
                        // note.
                        val kindLabel = when {
                            note.isVoiceNote() -> "🎤 Voice Note"
                            !note.photoPath.isNullOrBlank() -> "📷 Picture Note"
                            else -> "Note"
                        }
                        // The label uses TerracottaTalk for every kind of note, not only voice
                        // notes.
                        Text(
                            text = kindLabel,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                color = TerracottaTalk,
                            ),
                        )
                        Text(
                            text = NoteViewModel.formatPlainWordsTimestamp(note.timestamp),
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                color = colors.textPrimary,
                            ),
                        )
                    }
                    // The label colour is set explicitly here, and the icon is tinted to match, so
                    // both use the theme's primary text colour.
                    OutlinedButton(
                        onClick = onClose,
                        modifier = Modifier
                            .height(56.dp)
                            .testTag("close_read_dialog_button"),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(2.dp, colors.border),
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "Close",
                            modifier = Modifier.size(24.dp),
                            tint = colors.textPrimary,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            "CLOSE",
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = colors.textPrimary,
                            ),
                        )
                    }
                }

                // Fixed gap separating the header from the scrolling body.
                Spacer(modifier = Modifier.height(16.dp))

                // weight(1f) bounds this column to the height left between the header and the
                // delete button, and verticalScroll lets long text scroll inside it. Without the
                // weight, long text would push the delete button out of view.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    val photoPath = note.photoPath
                    // Same rule as the card: the photo appears only if the path is non-blank and
                    // the file currently exists on disk.
                    if (!photoPath.isNullOrBlank()) {
                        val photoFile = File(photoPath)
                        if (photoFile.exists()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(280.dp)
                                    .clip(RoundedCornerShape(20.dp))
                                    .border(2.dp, colors.border, RoundedCornerShape(20.dp)),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // Shown larger than in the card, at 280dp high, and still cropped
                                // to fill the rounded box.
                                Image(
                                    painter = rememberAsyncImagePainter(photoFile),
                                    contentDescription = "Full note photo",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            Spacer(modifier = Modifier.height(20.dp))
                        }
                    }

                    // Blank or whitespace-only text is replaced with a placeholder, so the body is
                    // never visually empty, even for a note with only a photo.
                    Text(
                        text = note.text.ifBlank { "(No text in this note)" },
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 36.sp,
                            color = colors.textPrimary,
                        ),
                        modifier = Modifier.testTag("read_note_full_text"),
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Full width and crimson-filled, more prominent than the card's outlined delete.
                // It still leads only to the confirmation dialog.
                Button(
                    onClick = onDelete,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .testTag("read_dialog_delete_button"),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DeleteCrimson,
                        contentColor = Color.White,
                    ),
                ) {
                    ReadDialogDeleteButtonContent()
                }
            }
        }
    }
}

/**
 * The default 24sp size fits a short word next to an icon in the 64dp-high action buttons.
 */
@Composable
private fun TalkButtonContent() = ButtonWord("TALK", Icons.Rounded.Mic)

/**
 * The only action button with no icon, so its word sits alone in the centre.
 */
@Composable
private fun WriteButtonContent() = ButtonWord("WRITE")

@Composable
private fun PictureButtonContent() = ButtonWord("PICTURE", Icons.Rounded.CameraAlt)

/**
 * The longest label uses 20sp, smaller than the default, to fit across the banner button.
 * TextAlign.Center in ButtonWord centres the lines if it still wraps.
 */
@Composable
private fun ChooseBackupButtonContent() = ButtonWord("CHOOSE BACKUP FILE MYSELF", fontSize = 20.sp)

/**
 * 22sp, between the file-chooser label and the default, for the banner's one-tap restore button.
 */
@Composable
private fun BringMyNotesBackButtonContent() = ButtonWord("BRING MY NOTES BACK", fontSize = 22.sp)

/**
 * 18sp fits the smaller 56dp outlined delete button on each card.
 */
@Composable
private fun DeleteNoteButtonContent() = ButtonWord("DELETE", fontSize = 18.sp)

/**
 * Default 24sp, because this label sits in the taller full-width delete button of the reading
 * dialog.
 */
@Composable
private fun ReadDialogDeleteButtonContent() = ButtonWord("DELETE")

/**
 * Same 18sp as the card's delete button, so both 56dp delete buttons have matching labels.
 */
@Composable
private fun ConfirmDeleteButtonContent() = ButtonWord("DELETE", fontSize = 18.sp)

/**
 * A button's word in big bold print, in the button's content colour, with an optional icon before
 * it.
 */
@Composable
private fun ButtonWord(word: String, icon: ImageVector? = null, fontSize: TextUnit = 24.sp) {
    // The icon has no content description because the word beside it already labels the button, so
    // accessibility services read only the word.
    if (icon != null) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(30.dp))
        // The gap is added only with an icon, so icon-less labels stay centred in the button.
        Spacer(modifier = Modifier.width(10.dp))
    }
    // The style sets no colour, so the text takes the content colour provided by the surrounding
    // Button or OutlinedButton: white on the filled buttons and crimson on the card's outlined
    // delete button.
    Text(
        text = word,
        style = MaterialTheme.typography.headlineMedium.copy(fontSize = fontSize, fontWeight = FontWeight.Bold),
        textAlign = TextAlign.Center,
    )
}
