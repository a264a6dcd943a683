/*
 * Renders a full-screen dictation screen that keeps one VoiceRecognitionManager for as long as it
 * stays in composition. It reads the manager's transcript, listening, restored-draft and error
 * flows as Compose state and turns them into a status line, a scrollable transcript and a set of
 * action buttons. The caller is reached only through onSave, with text, and onBack. Those calls
 * come from the manager's own completion callback, from the Save button, and from the back button
 * or system back. Microphone permission lives in local state: a grant resumes listening, and each
 * button that needs the microphone asks for permission first when it is missing. The manager is
 * released when the screen leaves composition.
 */
package com.lorvirex.karensnotes.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorvirex.karensnotes.ui.theme.LocalAppColors
import com.lorvirex.karensnotes.ui.theme.DeleteCrimson
import com.lorvirex.karensnotes.ui.theme.SaveGreen
import com.lorvirex.karensnotes.ui.theme.TerracottaTalk
import com.lorvirex.karensnotes.ui.theme.TryAgainBrown
import com.lorvirex.karensnotes.voice.VoiceRecognitionManager

// Full-screen "Talk mode" for voice dictation.
//
// - Listening status at top with a pulsing status dot.
// - Transcript box on the app background.
// - Save is enabled only once at least one word exists.
// - With words: Save, Add more, Start over. Without words: Save, Try again.
// - Start over opens a confirmation dialog with Keep my words / Erase and start over.

@Composable
fun VoiceCaptureScreen(
    onSave: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The manager below is built once inside remember, so its callback would otherwise keep the
    // onSave and onBack lambdas from the first composition. Reading these delegates inside that
    // callback and the click handlers always calls the lambdas from the most recent recomposition.
    val currentOnSave by rememberUpdatedState(onSave)
    val currentOnBack by rememberUpdatedState(onBack)

    val context = LocalContext.current
    val appColors = LocalAppColors.current

    // The manager is created only on first composition and survives recompositions. Its whole
    // lifetime is bound to this composable through the DisposableEffect further down, which
    // releases it.
    val voiceManager = remember {
        // The manager's completion callback hands over the speech text it has already processed.
        // Blank or whitespace-only text counts as nothing said and leaves the screen through
        // onBack; any other text goes straight to onSave without the user pressing Save.
        VoiceRecognitionManager(context) { cleanedSpeech ->
            if (cleanedSpeech.isBlank()) {
                currentOnBack()
            } else {
                currentOnSave(cleanedSpeech)
            }
        }
    }

    // Intercepts system back so listening is stopped before the caller navigates away, matching
    // what the on-screen back arrow does.
    BackHandler {
        voiceManager.stopListening()
        currentOnBack()
    }

    // collectAsState() with no initial value is defined only for StateFlow, so all four values
    // start from the manager's current state. Each emission recomposes the screen.
    val transcript by voiceManager.transcript.collectAsState()
    val isListening by voiceManager.isListening.collectAsState()
    val isRestoredDraft by voiceManager.isRestoredDraft.collectAsState()
    val errorMessage by voiceManager.errorMessage.collectAsState()

    // Controls whether the Start over confirmation dialog is shown. Only the Start over button
    // sets it to true, and every dialog exit sets it back to false.
    var showStartOverDialog by remember { mutableStateOf(false) }

    // Checked once on first composition and remembered. After that it changes only through the
    // permission launcher's result, so a grant made outside this screen is not seen until the
    // screen is composed again.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        )
    }

    // The result callback runs after the system permission dialog closes. On a grant it both
    // updates hasPermission, which re-triggers the LaunchedEffect below, and calls addMore
    // directly. On a denial it only stores false.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasPermission = isGranted
        // This branch is reached from every place that launches the request: first entry, Add more
        // and Try again. A grant therefore always leads to addMore, even when the request started
        // from Try again.
        if (isGranted) {
            voiceManager.addMore()
        }
    }

    // Keyed on hasPermission, so it runs on first composition and again on every change. With
    // permission it asks the manager to listen unless a draft exists. Without permission it
    // prompts, but only when no restored draft is on screen, so the saved words can be shown
    // without a permission dialog first. isRestoredDraft is read at the moment the effect starts.
    LaunchedEffect(hasPermission) {
        if (hasPermission) {
            voiceManager.startListeningIfNoDraft()
        } else if (!isRestoredDraft) {
            // Only request permission if we are not already displaying restored words we can show.
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Keyed on Unit, so onDispose runs once, when the screen leaves composition, and releases the
    // manager that was remembered above.
    DisposableEffect(Unit) {
        onDispose {
            voiceManager.release()
        }
    }

    // Pulsing status dot scale while listening
    val infiniteTransition = rememberInfiniteTransition(label = "mic_pulse")
    // While listening, the scale swings from 1 to 1.25 over 900 ms and back, reversing each time.
    // That is an 1800 ms full cycle, and the 16 dp dot grows to about 20 dp at its peak. When not
    // listening, both ends are 1, so the dot stays still while the transition keeps running.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = if (isListening) 1.25f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    // A transcript made only of whitespace counts as no words. That disables Save and shows Try
    // again in place of Add more and Start over.
    val hasWords = transcript.isNotBlank()

    // The outer column spaces the top bar, the transcript box and the button column apart. The
    // transcript Surface takes weight(1f), so it fills whatever height the other two leave.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("voice_capture_screen"),
        containerColor = appColors.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Top bar: back button, pulsing status dot and status text
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Stops listening before calling onBack, the same order the BackHandler uses.
                IconButton(
                    onClick = {
                        voiceManager.stopListening()
                        currentOnBack()
                    },
                    modifier = Modifier
                        .size(56.dp)
                        .testTag("voice_back_button")
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Go back",
                        modifier = Modifier.size(32.dp),
                        tint = appColors.textPrimary
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Dot colour follows isListening: terracotta while listening, muted otherwise.
                    // Its size is animated only through the pulse scale.
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .scale(pulseScale)
                            .background(
                                color = if (isListening) TerracottaTalk else appColors.textMuted,
                                shape = RoundedCornerShape(50)
                            )
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // Order matters: listening wins over a restored draft. A restored draft shows
                    // its text only when it has words, and every other case falls to the finished
                    // text.
                    val statusText = when {
                        isListening -> "Listening..."
                        isRestoredDraft && hasWords -> "Unfinished note — still here"
                        else -> "Finished Speaking"
                    }
                    // The colour test is looser than the text test: a restored draft with no words
                    // shows the finished text, yet in terracotta, because only isListening or
                    // isRestoredDraft is checked here.
                    Text(
                        text = statusText,
                        modifier = Modifier.testTag("voice_status_text"),
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = if (isListening || isRestoredDraft) TerracottaTalk else appColors.textMuted,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // Transcript box
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                shape = RoundedCornerShape(24.dp),
                color = appColors.surface,
                border = BorderStroke(2.dp, appColors.border)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // With no words, the prompt depends on listening. While listening, the
                        // speaking hint is shown and any error is hidden. Once stopped,
                        // errorMessage replaces the Try again hint when it is non-null.
                        if (!hasWords) {
                            // Show listening prompt or status text dynamically IF no words yet
                            val promptText = if (isListening) {
                                "Start speaking now. Your words will appear right here in big print."
                            } else {
                                errorMessage ?: "Tap TRY AGAIN to speak."
                            }

                            Text(
                                text = promptText,
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    color = appColors.textMuted,
                                    fontSize = 24.sp,
                                    lineHeight = 34.sp
                                )
                            )
                        } else {
                            // Unfinished note indicator for a restored draft while not listening
                            if (isRestoredDraft && !isListening) {
                                // Shown only for a restored draft with words while not listening.
                                // While listening, the status line shows "Listening..." in its
                                // place.
                                Text(
                                    text = "Unfinished note — still here",
                                    modifier = Modifier
                                        .padding(bottom = 12.dp)
                                        .testTag("unfinished_note_banner"),
                                    style = MaterialTheme.typography.titleLarge.copy(
                                        color = TerracottaTalk,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                            }
                            // Render transcribed text in a high-legibility box once any words exist
                            Text(
                                text = transcript,
                                modifier = Modifier.testTag("voice_transcript_text"),
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    color = appColors.textPrimary,
                                    fontSize = 28.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 38.sp
                                )
                            )
                        }

                        // Errors show under the transcript only once words exist. Without words
                        // they appear in the prompt text above, so the two never show together.
                        AnimatedVisibility(
                            visible = errorMessage != null && hasWords
                        ) {
                            // AnimatedVisibility can keep drawing this content while it fades out
                            // after errorMessage turns null. The empty-string fallback keeps Text
                            // non-null in that state.
                            Text(
                                text = errorMessage ?: "",
                                modifier = Modifier.padding(top = 12.dp),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = appColors.textMuted,
                                    fontSize = 18.sp
                                )
                            )
                        }
                    }

                    // How-to note below the text once words exist and listening has stopped
                    if (hasWords && !isListening) {
                        Text(
                            text = "Tap ADD MORE to keep going",
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .testTag("tap_add_more_prompt"),
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = TerracottaTalk,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 30.sp
                            )
                        )
                    }
                }
            }

            // Bottom actions column: Save at the top in green, then Add more and Start Over, or Try again.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Save button — always present, enabled once words exist.
                Button(
                    onClick = {
                        val cleanedText = VoiceRecognitionManager.stripTrailingStopWord(transcript)
                        voiceManager.stopListening()
                        if (cleanedText.isNotBlank()) {
                            // The transcript is processed by stripTrailingStopWord before
                            // listening stops. If the result is blank, listening still stops but
                            // onSave is not called and the screen stays open with its words.
                            currentOnSave(cleanedText)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .testTag("voice_save_button"),
                    enabled = hasWords,
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SaveGreen,
                        contentColor = Color.White,
                        disabledContainerColor = appColors.border,
                        disabledContentColor = appColors.textMuted
                    )
                ) {
                    // Save is enabled by hasWords, not by the processed text, so it can be pressed
                    // when processing would leave nothing to save.
                    Text(
                        text = "SAVE NOTE",
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.Bold
                        )
                    )
                }

                // Exactly one action set is shown below Save: Add more with Start over when words
                // exist, or Try again when none do.
                if (hasWords) {
                    // 1) ADD MORE — primary terracotta
                    Button(
                        onClick = {
                            if (hasPermission) {
                                // Taken only when permission was already granted. Otherwise the
                                // request below runs, and its grant callback calls addMore.
                                voiceManager.addMore()
                            } else {
                                // Launching the request does not start listening by itself;
                                // listening begins only from the launcher's result callback and
                                // the LaunchedEffect once hasPermission becomes true.
                                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                            .testTag("voice_add_more_button"),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = TerracottaTalk,
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = "ADD MORE WORDS",
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }

                    // 2) START OVER — brown outline, opens confirmation dialog
                    OutlinedButton(
                        onClick = { showStartOverDialog = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(58.dp)
                            .testTag("voice_start_over_button"),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = TryAgainBrown
                        ),
                        border = BorderStroke(2.dp, TryAgainBrown)
                    ) {
                        Text(
                            text = "START OVER",
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                } else {
                    // Try again only while no words exist
                    OutlinedButton(
                        onClick = {
                            if (hasPermission) {
                                // Try again goes to tryAgain only with permission. Without it, a
                                // grant from the request below ends in addMore through the
                                // launcher callback.
                                voiceManager.tryAgain()
                            } else {
                                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                            .testTag("voice_try_again_button"),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = TryAgainBrown
                        ),
                        border = BorderStroke(2.dp, TryAgainBrown)
                    ) {
                        Text(
                            text = "TRY AGAIN",
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }
        }
    }

    // Confirmation dialog for starting over: keep the words or erase them.
    if (showStartOverDialog) {
        // Tapping outside the dialog or pressing back closes it the same way Keep my words does:
        // it only clears the flag and leaves the transcript and listening state alone.
        AlertDialog(
            onDismissRequest = { showStartOverDialog = false },
            title = {
                Text(
                    text = "Start Over?",
                    style = MaterialTheme.typography.headlineMedium.copy(
                        color = appColors.textPrimary,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            },
            text = {
                Text(
                    text = "Do you want to keep your words or erase them and start over?",
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = appColors.textPrimary,
                        fontSize = 22.sp,
                        lineHeight = 30.sp
                    )
                )
            },
            confirmButton = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Only hides the dialog; nothing is sent to the manager, so the transcript and
                    // any listening continue unchanged.
                    Button(
                        onClick = {
                            showStartOverDialog = false
                            // Keep the on-screen text; just close the dialog.
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .testTag("keep_my_words_button"),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = SaveGreen,
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = "KEEP MY WORDS",
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.Bold,
                                fontSize = 20.sp
                            )
                        )
                    }

                    // The flag is cleared before eraseAndStartOver is called, so the dialog is
                    // gone on the next recomposition whatever the manager does next. The screen
                    // then follows the manager's new transcript and listening state.
                    Button(
                        onClick = {
                            showStartOverDialog = false
                            voiceManager.eraseAndStartOver()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .testTag("erase_and_start_over_button"),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DeleteCrimson,
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = "ERASE AND START OVER",
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.Bold,
                                fontSize = 20.sp
                            )
                        )
                    }
                }
            },
            shape = RoundedCornerShape(22.dp),
            containerColor = appColors.surface,
            modifier = Modifier.testTag("start_over_confirm_dialog")
        )
    }
}
