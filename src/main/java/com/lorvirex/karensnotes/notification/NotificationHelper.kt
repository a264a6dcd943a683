package com.lorvirex.karensnotes.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.lorvirex.karensnotes.MainActivity
import com.lorvirex.karensnotes.R

object NotificationHelper {

    private const val CHANNEL_ID = "quick_note"

    // One fixed id, so posting again replaces the notification instead of adding another.
    private const val NOTIFICATION_ID = 1

    /** Posts the ongoing notification that opens the app straight into voice capture. */
    fun postQuickNoteNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Quick note", NotificationManager.IMPORTANCE_LOW)
        )

        val intent = Intent(context, MainActivity::class.java)
            .putExtra("extra_start_voice", true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Karen's Notes")
            .setContentText("Tap to talk a new note")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()

        manager.notify(NOTIFICATION_ID, notification)
    }
}
