/*
 * Shows a full-screen intro video from a raw app resource and calls onFinish when the viewer is
 * done. Several routes lead to onFinish: a back press, a tap on the black backdrop, a touch on the
 * video, the end of playback, a playback error, or the skip button. Playback starts as soon as the
 * VideoView is created, with no separate start step.
 */
package com.lorvirex.karensnotes.ui

import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorvirex.karensnotes.R

@Composable
fun IntroVideoScreen(
    onFinish: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A back press ends the intro instead of leaving the screen.
    BackHandler { onFinish() }

    val context  = LocalContext.current
    // remember parses the URI once, not on every recomposition; it points at the raw resource by
    // package name and resource id.
    val videoUri = remember {
        Uri.parse("android.resource://${context.packageName}/${R.raw.karens_notes_intro}")
    }

    Box(
        modifier         = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { onFinish() }
            .testTag("intro_video_screen"),
        contentAlignment = Alignment.Center
    ) {
        // The factory runs only when the view is first created, so the URI is set and playback
        // starts once, and recompositions don't restart the video.
        AndroidView(
            factory  = { ctx ->
                VideoView(ctx).apply {
                    setVideoURI(videoUri)
                    // Touching, finishing or failing playback all end the intro
                    setOnTouchListener { _, _ -> onFinish(); true }
                    setOnCompletionListener { onFinish() }
                    // Returning true marks the error as handled by this listener, which ends the
                    // intro instead.
                    setOnErrorListener { _, _, _ -> onFinish(); true }
                    start()
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Declared after the video so it draws on top.
        Button(
            onClick  = onFinish,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(20.dp)
                .testTag("skip_intro_button"),
            shape  = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Black.copy(alpha = 0.65f),
                contentColor   = Color.White
            )
        ) {
            Text(text = "SKIP", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}
