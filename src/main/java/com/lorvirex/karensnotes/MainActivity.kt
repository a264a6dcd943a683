/*
 * Runs the whole app in one activity that switches between full-screen Compose screens through a
 * single state value, with no navigation library. onCreate picks the first screen from the
 * notification extra and the intro flag in shared preferences, and a saved bundle can override
 * that choice. The intro hands control to MAIN, MAIN opens the other screens, and they all return
 * to MAIN through their callbacks. One NoteViewModel supplies the theme preference and a critical
 * error message, which appears as a dialog over whatever screen is open.
 */
package com.lorvirex.karensnotes

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import com.lorvirex.karensnotes.notification.NotificationHelper
import com.lorvirex.karensnotes.ui.IntroVideoScreen
import com.lorvirex.karensnotes.ui.MainScreen
import com.lorvirex.karensnotes.ui.NoteViewModel
import com.lorvirex.karensnotes.ui.PictureNoteScreen
import com.lorvirex.karensnotes.ui.SettingsScreen
import com.lorvirex.karensnotes.ui.VoiceCaptureScreen
import com.lorvirex.karensnotes.ui.WriteNoteScreen
import com.lorvirex.karensnotes.ui.theme.KarensNotesTheme
import com.lorvirex.karensnotes.ui.theme.LocalAppColors
import com.lorvirex.karensnotes.ui.theme.TerracottaTalk

/**
 * The entry names are written to the saved bundle as strings and read back with valueOf. Renaming
 * or removing an entry makes a previously saved name fail to parse on restore.
 */
enum class AppScreen {
    MAIN, VOICE_CAPTURE, WRITE, PICTURE, INTRO, SETTINGS
}

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the ViewModel to this activity, so it survives configuration changes and
     * every screen below receives the same instance.
     */
    private val viewModel: NoteViewModel by viewModels()
    /**
     * This is a plain field holding Compose state. onSaveInstanceState keeps it, so a recreated
     * activity returns to the screen that was open; a new start builds it from the intent and prefs.
     */
    private var currentScreen by mutableStateOf(AppScreen.MAIN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ensure notification is posted
        NotificationHelper.postQuickNoteNotification(this)

        // Check if we should start in voice mode from notification
        val prefs = getSharedPreferences("karens_notes_prefs", MODE_PRIVATE)
        // The flag is only written in the INTRO onFinish callback, so the intro is chosen on each
        // normal start until the video has finished once.
        val hasPlayedIntro = prefs.getBoolean("has_played_intro_video", false)
        // A null intent or a missing extra both count as a normal start.
        val startFromNotification = intent?.getBooleanExtra("extra_start_voice", false) ?: false

        // The notification wins over the intro. For example, a first launch with the extra set
        // (hasPlayedIntro false, extra true) opens VOICE_CAPTURE, and the intro stays unplayed for
        // the next normal start.
        currentScreen = if (startFromNotification) {
            AppScreen.VOICE_CAPTURE
        } else if (!hasPlayedIntro) {
            AppScreen.INTRO
        } else {
            AppScreen.MAIN
        }
        // This runs after the choice above, so on recreation the restored screen replaces whatever
        // the intent and prefs picked. valueOf throws if the stored name matches no entry.
        savedInstanceState?.getString("current_screen")?.let { currentScreen = AppScreen.valueOf(it) }

        setContent {
            // collectAsState recomposes the tree whenever the ViewModel emits a new theme
            // preference or error message.
            val darkModePref by viewModel.darkModePref.collectAsState()
            val criticalErrorMessage by viewModel.criticalErrorMessage.collectAsState()
            KarensNotesTheme(darkModePreference = darkModePref){
            val appColors = LocalAppColors.current
                // Any callback that assigns currentScreen recomposes this block and swaps the
                // whole screen. There is no back stack, so every back action lands on MAIN.
                when (currentScreen) {
                    AppScreen.INTRO -> {
                        IntroVideoScreen(
                            onFinish = {
                                prefs.edit { putBoolean("has_played_intro_video", true) }
                                currentScreen = AppScreen.MAIN
                            }
                        )
                    }
                    AppScreen.MAIN -> {
                        MainScreen(
                            viewModel = viewModel,
                            onOpenVoice = { currentScreen = AppScreen.VOICE_CAPTURE },
                            onOpenWrite = { currentScreen = AppScreen.WRITE },
                            onOpenPicture = { currentScreen = AppScreen.PICTURE },
                            onOpenSettings = { currentScreen = AppScreen.SETTINGS }
                        )
                    }

                    AppScreen.VOICE_CAPTURE -> {
                        // The screen changes only when the ViewModel invokes the lambda passed to
                        // saveVoiceNote. Until then the capture screen stays open with its text.
                        VoiceCaptureScreen(
                            onSave = { text ->
                                viewModel.saveVoiceNote(text) {
                                    // Return to home screen after save successful
                                    currentScreen = AppScreen.MAIN
                                }
                            },
                            onBack = {
                                currentScreen = AppScreen.MAIN
                            }
                        )
                    }

                    AppScreen.WRITE -> {
                        // This works the same as voice capture: the return to MAIN waits for the
                        // ViewModel to run the completion lambda given to saveTypedNote.
                        WriteNoteScreen(
                            onSave = { text ->
                                viewModel.saveTypedNote(text) {
                                    // Return to home screen after save successful
                                    currentScreen = AppScreen.MAIN
                                }
                            },
                            onBack = {
                                currentScreen = AppScreen.MAIN
                            }
                        )
                    }

                    AppScreen.PICTURE -> {
                        // This screen gets the ViewModel and performs its own save, then reports
                        // through onSaveSuccess instead of handing text back here.
                        PictureNoteScreen(
                            viewModel = viewModel,
                            onBack = {
                                currentScreen = AppScreen.MAIN
                            },
                            onSaveSuccess = {
                                // Return to home screen after save
                                currentScreen = AppScreen.MAIN
                            }
                        )
                    }

                    AppScreen.SETTINGS -> {
                        // Settings work directly on the shared ViewModel, so a change there, such
                        // as the dark mode preference read above, reaches this activity through
                        // the collected state.
                        SettingsScreen(
                            viewModel = viewModel,
                            onBack = {
                                currentScreen = AppScreen.MAIN
                            }
                        )
                    }

                }

                // The dialog is emitted after the when block, so it draws over the active screen.
                // It stays until criticalErrorMessage becomes null, which both dismissing and OK
                // request via clearCriticalError.
                criticalErrorMessage?.let { message ->
                    AlertDialog(
                        onDismissRequest = { viewModel.clearCriticalError() },
                        modifier = Modifier.testTag("critical_error_dialog"),
                        shape = RoundedCornerShape(22.dp),
                        containerColor = appColors.surface,
                        title = {
                            Text(text = "Error")
                        },
                        text = {
                            Text(
                                text = message,
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    color = appColors.textPrimary,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 30.sp
                                )
                            )
                        },
                        confirmButton = {
                            Button(
                                modifier = Modifier
                                    .height(56.dp)
                                    .testTag("error_dialog_ok_button"),
                                onClick = { viewModel.clearCriticalError() },
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = TerracottaTalk,
                                    contentColor = Color.White
                                )
                            ) {
                                Text(text = "OK")
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * When the running activity receives a new intent, onCreate is not called, so the notification
     * extra has to be checked here as well.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of intent see this one and not the
        // launch intent.
        setIntent(intent)

        val startFromNotification = intent.getBooleanExtra("extra_start_voice", false)
        // The screen only changes when the extra is true; any other intent leaves the current
        // screen as it is.
        if (startFromNotification) {
            currentScreen = AppScreen.VOICE_CAPTURE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the enum name under the key that onCreate reads back, so recreation reopens the
        // same screen.
        outState.putString("current_screen", currentScreen.name)
    }

    /**
     * onResume also runs on every return to the foreground, so the notification is posted again
     * and the backup check is refreshed each time, not only at creation.
     */
    override fun onResume() {
        super.onResume()
        // Ensure notification is posted whenever user opens the app
        NotificationHelper.postQuickNoteNotification(this)
        // Check backup availability whenever the app resumes
        viewModel.checkBackupAvailability()
    }


}
