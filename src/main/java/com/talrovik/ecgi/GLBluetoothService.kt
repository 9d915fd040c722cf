package com.talrovik.ecgi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

class GLBluetoothService : Service() {
    
    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is not
     * redelivered.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        
        // 创建通知渠道
        val channel = NotificationChannel(
            "com.talrovik.ecgi.ble.service",
            "Bluetooth Service",
            NotificationManager.IMPORTANCE_LOW
        )
        // The channel must exist before startForeground posts to it. Re-creating an existing
        // channel is harmless.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        // 构建前台服务通知
        val notification = Notification.Builder(this, "com.talrovik.ecgi.ble.service")
            .setContentTitle("蓝牙服务")
            .setContentText("在后台保持蓝牙连接")
            .setSmallIcon(R.drawable.ic_launcher)
            .build()
        // This must run soon after startForegroundService, or the system stops the app.
        startForeground(1, notification)
    }
}
