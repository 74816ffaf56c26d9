/*
 * Keeps a call alive as an unbound foreground service with a low-priority ongoing notification.
 * The start intent's "video" extra decides whether the camera is declared alongside the
 * microphone.
 */
package com.valrinix.app

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra counts as audio-only.
        val withVideo = intent?.getBooleanExtra("video", false) == true
        val n = NotificationCompat.Builder(this, "svc")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("تماس در جریان است").setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).build()
        // From API 30 the foreground type is passed explicitly: the microphone always, the camera
        // only for video calls.
        if (Build.VERSION.SDK_INT >= 30) {
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (withVideo) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            // The fixed id 2 means repeated starts replace the same notification rather than
            // adding one.
            startForeground(2, n, types)
        } else startForeground(2, n)
        // If the system kills the service, it is not recreated until a new start intent arrives.
        return START_NOT_STICKY
    }
}
