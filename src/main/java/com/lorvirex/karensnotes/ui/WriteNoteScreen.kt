/*
 * A full-screen Compose editor for one note, where the user types into a large text field and then
 * saves or leaves. The typed text is held in saveable local state, which keeps it across
 * recomposition and configuration changes, and it is passed out only when the save button fires.
 * Three controls call onBack: system back, the top-left arrow and CANCEL. None of them hands the
 * draft to the caller. Only the save button calls onSave, and only with non-blank text. Test tags
 * on the screen, the back button, the input and both action buttons give UI tests stable handles.
 */
package com.lorvirex.karensnotes.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvirex.karensnotes.ui.theme.LocalAppColors
import com.lorvirex.karensnotes.ui.theme.SaveGreen
import com.lorvirex.karensnotes.ui.theme.SlateWrite

/**
 * The screen talks to its caller only through the two callbacks. It does not navigate by itself
 * after a save, so whatever happens next is up to onSave.
 */
@Composable
fun WriteNoteScreen(
    onSave: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While this screen is composed, the system back gesture is routed to onBack, the same as the
    // arrow and CANCEL, so back never saves the text.
    BackHandler { onBack() }

    // Background, surface, border and text colors come from this composition local. SlateWrite and
    // SaveGreen are fixed imports and do not follow it.
    val appColors = LocalAppColors.current
    // The draft lives in this composition and its saved state. The caller sees it only through
    // onSave.
    var currentText by rememberSaveable { mutableStateOf("") }

    Scaffold(
        modifier =
            modifier
                .fillMaxSize()
                .testTag("write_note_screen"),
        containerColor = appColors.background,
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {

            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The 56dp button gives a larger touch target around the 32dp arrow icon.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(56.dp)
                        .testTag("write_back_button"),
                ) {
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Go back",
                        modifier = Modifier.size(32.dp),
                        tint = appColors.textPrimary,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The title uses SlateWrite, the same color as the text field's focused border and
                // cursor.
                Text(
                    text = "Type a Note",
                    style =
                        MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 26.sp,
                            color = SlateWrite,
                        ),
                )
            }

            // A 34sp line height on 24sp text leaves 10sp of extra space between lines in
            // multi-line notes. The placeholder below sets only the font size, so it keeps the
            // base line height.
            val fieldTextStyle =
                MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 24.sp,
                    lineHeight = 34.sp,
                    color = appColors.textPrimary,
                )

            // weight(1f) in this Column gives the field all the height left after the header and
            // button rows. Together with SpaceBetween, this keeps the header at the top and the
            // buttons at the bottom. Every edit is stored as typed, including whitespace-only
            // text, which is why saving checks for blank text.
            OutlinedTextField(
                value = currentText,
                onValueChange = { currentText = it },
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(vertical = 16.dp).testTag("write_note_input"),
                textStyle = fieldTextStyle,
                placeholder = {
                    Text(
                        text = "Type your note here in big letters...",
                        style =
                            MaterialTheme.typography.bodyLarge.copy(
                                fontSize = 24.sp,
                                color = appColors.textMuted,
                            ),
                    )
                },
                shape = RoundedCornerShape(20.dp),
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = appColors.surface,
                        unfocusedContainerColor = appColors.surface,
                        focusedBorderColor = SlateWrite,
                        unfocusedBorderColor = appColors.border,
                        cursorColor = SlateWrite,
                    ),
            )

            // Both buttons use weight(1f), so they split the row width equally after the 14dp gap
            // between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // CANCEL uses the same onBack as the arrow and system back, so the caller cannot
                // tell these exits apart.
                OutlinedButton(
                    onClick = onBack,
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(64.dp)
                            .testTag("write_cancel_button"),
                    shape = RoundedCornerShape(18.dp),
                    border = BorderStroke(2.dp, appColors.border),
                ) {
                    // The CANCEL text next to this icon already labels the button, so the icon has
                    // no content description.
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = appColors.textPrimary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "CANCEL",
                        style =
                            MaterialTheme.typography.labelLarge.copy(
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                color = appColors.textPrimary,
                            ),
                    )
                }

                // The blank check appears twice: enabled greys out the button, and the onClick
                // guard re-reads the current text before calling onSave. isNotBlank treats text
                // such as "   " or "\n" as empty. Non-blank text is passed unchanged, so "  milk "
                // is saved with its spaces. The field is not cleared after saving.
                Button(
                    onClick = { if (currentText.isNotBlank()) onSave(currentText) },
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(64.dp)
                            .testTag("write_save_button"),
                    enabled = currentText.isNotBlank(),
                    shape = RoundedCornerShape(18.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = SaveGreen,
                            contentColor = Color.White,
                            disabledContainerColor = appColors.border,
                            disabledContentColor = appColors.textMuted,
                        ),
                ) {
                    // The label's explicit white color takes precedence over the button's content
                    // colors, so it stays white even when disabled, on the appColors.border
                    // container.
                    Text(
                        text = "SAVE NOTE",
                        style =
                            MaterialTheme.typography.labelLarge.copy(
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.White,
                            ),
                    )
                }
            }
        }
    }
}
