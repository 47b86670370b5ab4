/*
 * Builds and posts a lasting notification whose custom layout holds play and stop buttons and
 * whose body reopens MainActivity. Each button fires a broadcast with the action and extra key
 * defined here, so the receiver must use these same constants. On API 26 and up, a notification
 * channel is created before the builder. initNotification both posts the notification under tag
 * "TAG" with id 1 and returns it, so calling it again replaces the one shown.
 */
package net.raltenix.soundfont_drum_machine.model

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import net.raltenix.soundfont_drum_machine.MainActivity
import net.raltenix.soundfont_drum_machine.R

internal object MainActivityViewModelNotificationUtils {
    /**
     * The action, extra key and action values make up the contract with whatever broadcast
     * receiver handles the buttons.
     */
    const val NOTIFICATION_BROADCAST_INTENT_ACTION = "notification_action"
    const val NOTIFICATION_BROADCAST_ACTION_ID = "notification_broadcast_action_id"
    const val NOTIFICATION_BROADCAST_ACTION_STOP = 0
    const val NOTIFICATION_BROADCAST_ACTION_PLAY = 1

    fun initNotification(context: Context, notificationManager: NotificationManagerCompat): Notification {
        RemoteViews(context.packageName, R.layout.notification).apply views@{
            // Request codes 0 and 1 keep the two broadcasts apart; Android does not compare extras
            // when matching PendingIntents, so equal codes would leave both buttons sharing one
            // intent.
            setOnClickPendingIntent(
                R.id.notificationStartImageButton,
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(NOTIFICATION_BROADCAST_INTENT_ACTION).apply {
                        putExtra(NOTIFICATION_BROADCAST_ACTION_ID, NOTIFICATION_BROADCAST_ACTION_PLAY)
                    }, PendingIntent.FLAG_IMMUTABLE
                )
            )
            setOnClickPendingIntent(
                R.id.notificationStopImageButton,
                PendingIntent.getBroadcast(
                    context,
                    1,
                    Intent(NOTIFICATION_BROADCAST_INTENT_ACTION).apply {
                        putExtra(NOTIFICATION_BROADCAST_ACTION_ID, NOTIFICATION_BROADCAST_ACTION_STOP)
                    }, PendingIntent.FLAG_IMMUTABLE
                )
            )
            // This return leaves initNotification itself from inside the inline apply block,
            // handing back the built and already posted notification.
            return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel(
                    "ID",
                    "Name",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).let {
                    notificationManager.createNotificationChannel(it)
                    NotificationCompat.Builder(context, it.id)
                }
            } else
                NotificationCompat.Builder(context))
                .apply {
                    setSmallIcon(R.drawable.icon_app_ffffff)
                    setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    // this@views is the RemoteViews that holds the two button handlers.
                    setCustomContentView(this@views)
                    setShowWhen(false)
                    // The notification stays after its body is tapped.
                    setAutoCancel(false)
                    Intent(context.applicationContext, MainActivity::class.java).let {
                        // These flags bring an existing MainActivity to the front instead of
                        // stacking a new one on top.
                        it.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        setContentIntent(
                            PendingIntent.getActivity(
                                context,
                                0,
                                it,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

                            )
                        )
                    }
                }.build().apply { notificationManager.notify("TAG", 1, this) }
        }
    }
}
