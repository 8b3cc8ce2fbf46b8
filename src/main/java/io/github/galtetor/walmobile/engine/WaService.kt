/*
 * Runs the logger as a foreground service that keeps the engine alive in the background. On
 * creation it registers three notification channels and enters the foreground at once. It then
 * loads the vault and starts the engine only when a writer exists. Coroutines in one shared scope
 * keep the status notification and a partial wake lock in step with the engine status and the
 * keep-awake preference, and post or clear an unlinked alert from server events. Top-level helpers
 * build each notification, and a tap on any of them opens MainActivity through openIntent.
 */
package io.github.galtetor.walmobile.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import io.github.galtetor.walmobile.MainActivity
import io.github.galtetor.walmobile.WaLoggerApp
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.core.WaStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class WaService : Service() {

    /**
     * SupervisorJob keeps one failing collector from cancelling the others. onDestroy cancels the
     * scope, which stops all three launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Non-null only while the keep-awake preference is on. setWakeLock checks it so that a lock is
     * never created twice.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        if (nm != null) {
            nm.createNotificationChannel(
                NotificationChannel("status", "Logging status", NotificationManager.IMPORTANCE_MIN).apply {
                    description = "Shown while wa_logger keeps WhatsApp Web running in the background."
                    setShowBadge(false)
                },
            )
            nm.createNotificationChannel(
                NotificationChannel("alerts", "Connection problems", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "When WhatsApp is unlinked and messages are no longer logged."
                },
            )
            nm.createNotificationChannel(
                NotificationChannel("deleted", "Deleted messages", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "When someone deletes a message for everyone (the logged copy stays in the app)."
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                },
            )
        }
        // Enter the foreground right away, before any coroutine or await; special-use type on 34+.
        val note = statusNotification(this, null)
        // Each branch uses foreground id 1, the same id the status collector later notifies on, so
        // updates replace this notification instead of adding a new one. API 34+ passes the
        // special-use type, Q to 33 passes type 0, and older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1,
                note,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                1,
                note,
                0,
            )
        } else {
            startForeground(1, note)
        }

        val graph = (application as WaLoggerApp).graph
        scope.launch {
            // The vault must finish loading before its writer is checked, so the engine is never
            // started before the vault is ready.
            graph.vault.load()
            if (graph.vault.writer == null) {
                stopSelf() // locked (no password) — the screen will drive it; don't run headless
                return@launch
            }
            graph.engine.start()
        }
        // Status notification + wakelock follow the engine state.
        scope.launch {
            // combine emits only after both flows have produced a value. After that, every change
            // to either one reposts notification 1 and reapplies the wake lock setting.
            graph.engine.status
                .combine(graph.prefs.keepAwake) { st, awake -> st to awake }
                .collect { (st, awake) ->
                    getSystemService(NotificationManager::class.java)?.notify(1, statusNotification(this@WaService, st))
                    setWakeLock(awake)
                }
        }
        // Alert when the linked account is unlinked; the alert goes once it is linked again.
        scope.launch {
            // Every other event is ignored. Cancelling on Ready is harmless when no alert was
            // posted.
            graph.events.flow.collect { e ->
                if (e is ServerEvent.SessionRevoked) {
                    getSystemService(NotificationManager::class.java)?.notify(ALERT_ID, unlinkedNotification(this@WaService))
                } else if (e is ServerEvent.WaStateChanged && e.status.state == WaState.Ready) {
                    getSystemService(NotificationManager::class.java)?.cancel(ALERT_ID)
                }
            }
        }
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed. onCreate then repeats
     * the whole startup sequence.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // The wake lock is released before the scope is cancelled, so nothing stays held once the
        // service ends.
        setWakeLock(false)
        scope.cancel()
        super.onDestroy()
    }

    fun setWakeLock(on: Boolean) {
        if (on && wakeLock == null) {
            wakeLock = getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "walm:logger")
                ?.apply {
                    // With reference counting off, one release frees the lock however many times
                    // acquire ran. acquire has no timeout, so the lock stays held until
                    // setWakeLock(false).
                    setReferenceCounted(false)
                    acquire()
                }
        } else if (!on) {
            wakeLock?.release()
            wakeLock = null
        }
    }

    companion object {
        /**
         * Ids 2 and 3 differ from the foreground id 1, so alerts never replace the ongoing status
         * notification.
         */
        private const val ALERT_ID = 2
        private const val DELETED_ID = 3

        /** Starts the logging service in the foreground; a running one is left as it is. */
        fun start(context: Context) {
            // The started service has to call startForeground soon, which is why onCreate does so
            // before any other work.
            ContextCompat.startForegroundService(context, Intent(context, WaService::class.java))
        }

        /** Posts the "deleted" notification for message [messageId], deleted for everyone by [who]. */
        fun notifyDeleted(context: Context, messageId: String, who: String) {
            // Each post uses messageId as its tag together with DELETED_ID. Different messages
            // therefore get separate notifications, and the same message replaces its own.
            val note = Notification.Builder(context, "deleted")
                .setSmallIcon(android.R.drawable.ic_menu_delete)
                .setContentTitle("$who deleted a message")
                .setContentText("Deleted for everyone. The logged copy stays in wa_logger.")
                .setAutoCancel(true)
                .setContentIntent(openIntent(context, "deleted"))
                .build()
            // Without the notification permission nothing is shown; logging goes on.
            runCatching { context.getSystemService(NotificationManager::class.java)?.notify(messageId, DELETED_ID, note) }
        }
    }
}

/** Opens the app, at [target] ("deleted", "whatsapp") when given. */
private fun openIntent(context: Context, target: String?): PendingIntent {
    val intent = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    if (target != null) intent.putExtra("open", target)
    // PendingIntent matching ignores extras, so the request code comes from the target's hashCode,
    // with 0 when no target is given. Because of this, FLAG_UPDATE_CURRENT on "whatsapp" does not
    // overwrite the "open" extra of a pending "deleted" intent.
    return PendingIntent.getActivity(
        context, target?.hashCode() ?: 0, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}

/** The ongoing notification of the service, telling what the engine is doing; null = starting. */
fun statusNotification(context: Context, status: WaStatus?): Notification {
    val state = status?.state
    // A null status, which onCreate passes before the engine reports anything, maps to the
    // starting text. Error shows the engine's own message when there is one.
    val text = when (state) {
        null, WaState.Idle, WaState.Starting -> "Starting WhatsApp Web…"
        WaState.Qr -> "WhatsApp is not linked — new messages are not being logged."
        WaState.Authenticating -> "Linking WhatsApp…"
        WaState.Syncing -> "Syncing chats…"
        WaState.Ready -> "Logging messages."
        WaState.Disconnected -> "WhatsApp is offline — waiting for it to reconnect."
        WaState.Error -> status.message ?: "WhatsApp Web stopped — retrying."
    }
    return Notification.Builder(context, "status")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("wa_logger")
        .setContentText(text)
        .setOngoing(true)
        .setShowWhen(false)
        .setContentIntent(openIntent(context, if (state == WaState.Qr) "whatsapp" else null))
        .build()
}

/** Alert that the account was unlinked and nothing is logged until it is linked again. */
private fun unlinkedNotification(context: Context): Notification =
    Notification.Builder(context, "alerts")
        .setSmallIcon(android.R.drawable.stat_notify_error)
        .setContentTitle("WhatsApp was unlinked")
        .setContentText("New messages are not being logged. Open WA Web to link again.")
        .setAutoCancel(true)
        .setContentIntent(openIntent(context, "whatsapp"))
        .build()
