/*
 * Shows a screen where the user attaches one picture, from the camera or the photo picker, adds an
 * optional caption and saves the result as a note. Both activity-result launchers write into the
 * saved selectedImageUri state, and the preview and the save button read from it. The camera path
 * has an ordering rule: a content URI for a new cache file is created and stored in tempCameraUri
 * first, and then the camera is launched. This is needed because the TakePicture result reports
 * only success, so the callback must find the URI in state. On save, a chosen image goes to
 * saveUriAsPhotoNote with the caption. A caption with no image goes to viewModel.saveTypedNote.
 */
package com.lorvirex.karensnotes.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.rememberAsyncImagePainter
import com.lorvirex.karensnotes.ui.theme.LocalAppColors
import com.lorvirex.karensnotes.ui.theme.NavyPicture
import com.lorvirex.karensnotes.ui.theme.SaveGreen
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

// Screen for adding a picture note from the camera or the gallery, with an optional caption.
@Composable
fun PictureNoteScreen(
    viewModel: NoteViewModel,
    onSaveSuccess: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The system back gesture is routed to the same onBack callback that the header arrow and the
    // Cancel button use, so all three exits behave the same way.
    BackHandler { onBack() }
    // The context is needed when the camera button is tapped, to reach cacheDir and to build the
    // FileProvider URI.
    val context = LocalContext.current
    val appColors = LocalAppColors.current
    // This scope is tied to this composable, so a save launched from it is cancelled if the screen
    // leaves composition before the save finishes.
    val coroutineScope = rememberCoroutineScope()
    // All three values use rememberSaveable, so they outlive the activity being recreated or the
    // app process being reclaimed while the camera or the picker is open.
    var selectedImageUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The caption is stored exactly as typed, and blankness is checked only when deciding whether
    // Save is enabled. For example, a caption of three spaces with no image leaves Save disabled.
    var caption by rememberSaveable { mutableStateOf("") }
    // The TakePicture contract returns only a Boolean, so this holds the URI the camera was told
    // to write to until the result callback runs. It is never cleared; each new capture overwrites
    // it.
    var tempCameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Photo picker launcher
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // A null result means the picker was dismissed, so any earlier selection is kept
            // rather than cleared.
            selectedImageUri = uri
        }
    }

    // Camera launcher
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && tempCameraUri != null) {
            // If success is false, for example because the user backed out of the camera, the
            // previous selection stays shown and the new URI is not used.
            selectedImageUri = tempCameraUri
        }
    }

    // The outer column uses SpaceBetween together with weight(1f) on the middle column. The header
    // stays at the top, the footer stays at the bottom, and the middle area takes the remaining
    // height and scrolls.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("picture_note_screen"),
        containerColor = appColors.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(56.dp)
                        .testTag("picture_back_button")
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Go back",
                        modifier = Modifier.size(32.dp),
                        tint = appColors.textPrimary
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Add a Picture Note",
                    style = MaterialTheme.typography.headlineMedium.copy(
                        color = NavyPicture,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }

            // Main area with camera/gallery buttons, image preview and caption
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Action buttons - camera & gallery
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The camera click handler prepares the target file URI, records it and
                    // launches the camera, all inside one try block.
                    Button(
                        onClick = {
                            try {
                                // FileProvider.getUriForFile throws if this directory or the
                                // authority below is not one the app's provider declares. The
                                // catch then swallows the error, and the button does nothing.
                                val imagesDir = File(context.cacheDir, "images")
                                // The return value of mkdirs is ignored because it is false when
                                // the directory already exists, which is the normal case after the
                                // first photo.
                                imagesDir.mkdirs()
                                // A random UUID gives each capture its own file, such as
                                // camera_<uuid>.jpg, so a new photo never overwrites a file an
                                // earlier preview or note points to.
                                val photoFile = File(imagesDir, "camera_${UUID.randomUUID()}.jpg")
                                val photoUri = FileProvider.getUriForFile(
                                    context,
                                    "com.lorvirex.karensnotes.fileprovider",
                                    photoFile
                                )
                                // This must be set before the launch, because the result callback
                                // reads tempCameraUri to decide what to show.
                                tempCameraUri = photoUri
                                // A failure here, for example when no app can handle the capture
                                // intent, falls into the catch. No error is shown and the
                                // selection is left unchanged.
                                cameraLauncher.launch(photoUri)
                            } catch (e: Exception) {
                                // Camera capture failures are ignored
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp)
                            .testTag("take_photo_button"),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = NavyPicture,
                            contentColor = Color.White
                        )
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = "TAKE PHOTO",
                                style = MaterialTheme.typography.labelLarge.copy(
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }

                    // The ImageOnly request limits the system picker to images, and the picked URI
                    // arrives in photoPickerLauncher's callback.
                    OutlinedButton(
                        onClick = {
                            photoPickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp)
                            .testTag("choose_photo_button"),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = NavyPicture
                        ),
                        border = BorderStroke(2.dp, NavyPicture)
                    ) {
                        Text(
                            text = "CHOOSE PHOTO",
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }

                // Image preview
                if (selectedImageUri != null) {
                    // The clip comes before the border, so the cropped image is cut to the same
                    // 20dp rounded shape that the border outlines.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(240.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .border(2.dp, appColors.border, RoundedCornerShape(20.dp))
                    ) {
                        // The painter is keyed on the URI, so the preview loads asynchronously and
                        // reloads when a new picture is picked or captured. ContentScale.Crop
                        // fills the 240dp box by trimming whatever overflows.
                        Image(
                            painter = rememberAsyncImagePainter(selectedImageUri),
                            contentDescription = "Attached note picture",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                } else {
                    // This placeholder appears only while no image is selected, and it is swapped
                    // for the preview as soon as either launcher sets a URI.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = appColors.surface,
                        border = BorderStroke(2.dp, appColors.border)
                    ) {
                        Box(
                            modifier = Modifier.padding(16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "Take a photo or choose one above to attach to this note.",
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    color = appColors.textMuted,
                                    fontSize = 20.sp
                                ),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                // Caption input
                OutlinedTextField(
                    value = caption,
                    onValueChange = { caption = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(130.dp)
                        .testTag("picture_caption_input"),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        color = appColors.textPrimary,
                        fontSize = 22.sp
                    ),
                    placeholder = {
                        Text(
                            text = "Add words about this picture (optional)...",
                            style = MaterialTheme.typography.bodyLarge.copy(
                                color = appColors.textMuted,
                                fontSize = 22.sp
                            )
                        )
                    },
                    shape = RoundedCornerShape(18.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = appColors.surface,
                        unfocusedContainerColor = appColors.surface,
                        cursorColor = NavyPicture,
                        focusedBorderColor = NavyPicture,
                        unfocusedBorderColor = appColors.border
                    )
                )
            }

            // Footer - Cancel/Save
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel discards nothing itself; it only calls onBack, the same as the back
                // arrow.
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier
                        .weight(1f)
                        .height(64.dp)
                        .testTag("picture_cancel_button"),
                    shape = RoundedCornerShape(18.dp),
                    border = BorderStroke(2.dp, appColors.border)
                ) {
                    // The contentDescription is null because the CANCEL text next to it already
                    // names the action for accessibility services.
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = appColors.textPrimary
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "CANCEL",
                        style = MaterialTheme.typography.labelLarge.copy(
                            color = appColors.textPrimary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }

                // There are three cases. With an image, the note is saved as a photo note whatever
                // the caption is. With no image but a non-blank caption, it is saved as a typed
                // note. With neither, the button is disabled by the enabled rule below, so the
                // click handler has nothing to do. The URI is copied into a local val first so the
                // null check and the coroutine both use one value.
                Button(
                    onClick = {
                        val uri = selectedImageUri
                        if (uri != null) {
                            // The save runs in a coroutine, which keeps the click handler from
                            // blocking composition.
                            coroutineScope.launch {
                                // The caption is passed unchanged, so an empty or blank caption
                                // reaches saveUriAsPhotoNote as it is.
                                saveUriAsPhotoNote(viewModel, uri, caption, onSaveSuccess)
                            }
                        } else if (caption.isNotBlank()) {
                            // Caption-only: save as typed note
                            viewModel.saveTypedNote(caption) {
                                // Success is reported through the callback given to saveTypedNote
                                // rather than right after the call, so onSaveSuccess follows the
                                // view model's own completion.
                                onSaveSuccess()
                            }
                        }
                    },
                    enabled = selectedImageUri != null || caption.isNotBlank(),
                    modifier = Modifier
                        .weight(1f)
                        .height(64.dp)
                        .testTag("picture_save_button"),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SaveGreen,
                        contentColor = Color.White,
                        disabledContainerColor = appColors.border,
                        disabledContentColor = appColors.textMuted
                    )
                ) {
                    Text(
                        text = "SAVE NOTE",
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }
}
