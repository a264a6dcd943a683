package com.lorvirex.karensnotes.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvirex.karensnotes.R
import com.lorvirex.karensnotes.ui.theme.LocalAppColors
import com.lorvirex.karensnotes.ui.theme.SaveGreen
import com.lorvirex.karensnotes.ui.theme.TerracottaTalk

/**
 * Settings page with the theme choice and backup restore. The restore message is held with
 * `remember`, not `rememberSaveable`, so it is cleared when the user leaves this screen or the
 * activity is recreated.
 */
@Composable
fun SettingsScreen(
    viewModel: NoteViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The system back gesture/button leaves Settings the same way the back arrow does.
    BackHandler { onBack() }

    // Colors come from the composition local, so this screen follows the active theme, including
    // right after a new dark-mode choice.
    val appColors = LocalAppColors.current
    // This + `collectAsState` makes the theme button text update right now when you tap a new option
    val darkModePref by viewModel.darkModePref.collectAsState()
    // Used to decide whether to show the manual "Choose Backup File Myself" button.
    val notes by viewModel.notes.collectAsState()
    // Whether the view model allows the manual restore button to be shown.
    val showManualRestoreButton by viewModel.showManualRestoreButton.collectAsState()
    // `remember` keeps this variable safe even when the screen refreshes/redraws.
    // It's used to show a little message under the button after a restore finishes.
    var restoreStatus by remember { mutableStateOf<String?>(null) }
    // Lets the phone's file picker open (for the "choose backup file myself" button),
    // then does the actual restore with the file you picked once it's chosen.
    val chooseBackupFileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A non-OK result (the picker was cancelled) and an OK result with no URI both end
            // here without touching restoreStatus, so the last message stays on screen.
            val uri = result.data?.data ?: return@rememberLauncherForActivityResult
            // Same callbacks as the automatic restore button, so both paths show their result in
            // one status line. On success `it` is the restored note count, e.g. 23 gives "Restored
            // 23 notes successfully!"; on error `it` is shown as the message.
            viewModel.restoreFromBackupUri(
                uri,
                onSuccess = { restoreStatus = "Restored $it notes successfully!" },
                onError = { restoreStatus = it }
            )
        }
    }

    // Full-screen Scaffold using the theme's background color.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("settings_screen"),
        containerColor = appColors.background
    ) { innerPadding ->

        // verticalScroll = this column gets taller than the screen on some phones,
        // so the user can scroll down to reach everything.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // ===== TOP ROW: back-arrow button + screen title =====
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Bigger back arrow — a 56.dp tap target so it's
                // always easy for small or shaky-handed users to hit.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(56.dp)
                        .testTag("settings_back_button")
                ) {
                    // Only the icon is enlarged to 32.dp. The tap area comes from the 56.dp
                    // IconButton around it, and "Go back" is what screen readers announce.
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Go back",
                        // Override the 24.dp default so this clearly reads as a
                        // visible tap target instead of a tiny icon.
                        modifier = Modifier.size(32.dp),
                        tint = appColors.textPrimary
                    )
                }

                // Gap between the 56.dp back button and the title.
                Spacer(Modifier.width(8.dp))

                // Title size and weight are set here instead of relying on the theme's
                // headlineLarge values.
                Text(
                    text = "Settings",
                    style = MaterialTheme.typography.headlineLarge.copy(
                        color = appColors.textPrimary,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }

            // ============================================================
            // THEME SECTION — a simple 3-way choice:
            // Match my phone / Always dark / Always light.
            // ============================================================
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = appColors.surface),
                border = BorderStroke(2.dp, appColors.border)
            ) {
                // The theme and backup cards share this padding and 14.dp spacing so the two
                // sections line up.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Icon and title are centered vertically so the 28.dp icon lines up with the
                    // 24.sp heading.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Decorative icon, so no description; the "Dark Mode" title beside it is
                        // what gets read.
                        Icon(
                            Icons.Rounded.DarkMode,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = TerracottaTalk
                        )
                        // Keeps the heading text clear of the 28.dp icon; the backup heading uses
                        // the same gap.
                        Spacer(Modifier.width(10.dp))
                        // Fixed 24.sp heading, matching the backup card's title.
                        Text(
                            text = "Dark Mode",
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = appColors.textPrimary,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }

                    // Fixed text. It is not tied to the chosen option, so it stays the same
                    // whichever button is selected.
                    Text(
                        text = "Choose your look. The app opens dark if your phone is dark.",
                        style = MaterialTheme.typography.bodyLarge.copy(
                            color = appColors.textMuted,
                            fontSize = 20.sp
                        )
                    )

                    // Three big buttons. The one you picked is solid orange with a
                    // check mark; the other two are simple outlines.
                    DarkModeOptionButton(
                        label = "Match my phone",
                        isSelected = darkModePref == DarkModePreference.MATCH_SYSTEM,
                        onClick = { viewModel.setDarkModePref(DarkModePreference.MATCH_SYSTEM) },
                        testTag = "dark_mode_match_phone"
                    )
                    // Each button compares against its own value, and `darkModePref` holds a
                    // single value, so at most one of the three is drawn as selected.
                    DarkModeOptionButton(
                        label = "Always dark",
                        isSelected = darkModePref == DarkModePreference.ALWAYS_DARK,
                        onClick = { viewModel.setDarkModePref(DarkModePreference.ALWAYS_DARK) },
                        testTag = "dark_mode_always_dark"
                    )
                    // Tapping an option only calls the view model; the highlight moves when
                    // `darkModePref` emits the new value.
                    DarkModeOptionButton(
                        label = "Always light",
                        isSelected = darkModePref == DarkModePreference.ALWAYS_LIGHT,
                        onClick = { viewModel.setDarkModePref(DarkModePreference.ALWAYS_LIGHT) },
                        testTag = "dark_mode_always_light"
                    )
                }
            }

            // ============================================================
            // BACKUP / RESTORE SECTION
            // ============================================================
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = appColors.surface),
                border = BorderStroke(2.dp, appColors.border)
            ) {
                // Same inner layout as the theme card above; change both together to keep them
                // matching.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Same heading layout as the theme card.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Decorative like the theme icon; the "Backup & Restore" title carries the
                        // meaning.
                        Icon(
                            Icons.Rounded.Restore,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = SaveGreen
                        )
                        // Matches the 10.dp gap in the theme heading.
                        Spacer(Modifier.width(10.dp))
                        // Matches the theme card heading size and weight.
                        Text(
                            text = "Backup & Restore",
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = appColors.textPrimary,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }

                    // This file name and folder are plain text here and are not read from where
                    // the backup is written.
                    Text(
                        text = "Your notes and photos are automatically saved to KarensNotes-backup.zip in your phone's Downloads folder.",
                        style = MaterialTheme.typography.bodyLarge.copy(
                            color = appColors.textMuted,
                            fontSize = 20.sp
                        )
                    )

                    // "Restore from backup" — makes the backup into your real notes again.
                    Button(
                        onClick = {
                            viewModel.restoreFromBackup(
                                onSuccess = { restoreStatus = "Restored $it notes successfully!" },
                                onError = { restoreStatus = it }
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .testTag("settings_restore_button"),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = SaveGreen, contentColor = Color.White)
                    ) {
                        // The artwork fills the whole 60.dp button and the button's word is drawn
                        // over it; the image itself has no description.
                        Box(contentAlignment = Alignment.Center) {
                            Image(
                                painter = painterResource(id = R.drawable.art_btn_restore),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize()
                            )
                            ArtButtonWord("RESTORE FROM BACKUP")
                        }
                    }

                    // Manual file picker. Only under backup/restore.
                    // Only appears when you have 0 notes AND the view model says to show it.
                    if (notes.isEmpty() && showManualRestoreButton) {
                        // Both conditions are read from state, so as soon as `notes` becomes
                        // non-empty this button leaves the screen, even while the status text
                        // below stays.
                        Button(
                            onClick = {
                                // Open your phone's file picker, filtered to zip files.
                                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                    // CATEGORY_OPENABLE limits the picker to documents that can be
                                    // opened as a stream, which the restore needs to read the zip.
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    // Filters the picker to zip files; the launcher callback does
                                    // not check the type again.
                                    type = "application/zip"
                                }
                                chooseBackupFileLauncher.launch(intent)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(60.dp)
                                .testTag("settings_choose_backup_file_myself_button"),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = TerracottaTalk, contentColor = Color.White)
                        ) {
                            // Same layout as the restore button above: the drawable fills the
                            // 60.dp button under the button's word.
                            Box(contentAlignment = Alignment.Center) {
                                Image(
                                    painter = painterResource(id = R.drawable.art_btn_choose_backup),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize()
                                )
                                ArtButtonWord("CHOOSE BACKUP FILE MYSELF")
                            }
                        }
                    }

                    // Shows the result of the last restore, e.g.
                    // "Restored 23 notes successfully!" or the error message.
                    restoreStatus?.let { message ->
                        Text(
                            text = message,
                            modifier = Modifier.testTag("restore_status_text"),
                            style = MaterialTheme.typography.bodyLarge.copy(
                                color = appColors.textPrimary,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }
            }

        }
    }
}


/**
 * One of the three dark-mode choice buttons.
 * When `isSelected` is true it's solid orange with a check mark;
 * otherwise it's a simple outline button.
 */
@Composable
private fun DarkModeOptionButton(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    testTag: String
) {
    // Only the outlined branch uses these colors; the selected branch uses the fixed terracotta
    // and white.
    val appColors = LocalAppColors.current
    // Both branches use the same width, 58.dp height, shape and test tag. Switching the selection
    // therefore does not move the layout, and tests find the button by its tag whichever style it
    // has.
    if (isSelected) {
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .testTag(testTag),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TerracottaTalk, contentColor = Color.White)
        ) {
            // Only the selected option gets the check mark, so the choice is not shown by color
            // alone.
            Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(10.dp))
            // No color is set here, so the text takes the button's white content color.
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold)
            )
        }
    } else {
        // Unselected options keep a 2.dp border in the theme's border color, the same stroke the
        // cards use.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .testTag(testTag),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = appColors.textPrimary),
            border = BorderStroke(2.dp, appColors.border)
        ) {
            // Unlike the selected branch, the color is set explicitly to match the outline
            // button's content color.
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge.copy(
                    color = appColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
    }
}

/** The word on an art button, in white bold print over the artwork. */
@Composable
private fun ArtButtonWord(word: String) {
    Text(
        text = word,
        style = MaterialTheme.typography.labelLarge.copy(
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    )
}
