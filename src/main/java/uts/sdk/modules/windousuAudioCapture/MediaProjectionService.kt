/*
 * Turns a stored capture grant into a MediaProjection from inside a foreground service of
 * media-projection type. setPendingResult must run before the service starts, because
 * onStartCommand reads the stored data. onStartCommand then creates the channel, goes foreground
 * and only after that calls getMediaProjection. Success runs the granted callback, while a null
 * result or an exception sends a message to the denied callback and stops the service. Both paths
 * clear the stored callbacks.
 */
package uts.sdk.modules.windousuAudioCapture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

/**
 * MediaProjection 前台服务
 *
 * 以 mediaProjection 类型进入前台后，
 * 使用暂存的授权结果获取 MediaProjection 对象。
 */
public open class MediaProjectionService : Service() {

    /**
     * The companion state is shared between setPendingResult's caller and whatever service
     * instance the system creates. It holds only one pending grant, so a second setPendingResult
     * call overwrites the first.
     */
    companion object {
        private var pendingResultCode: Int = 0
        private var pendingResultData: Intent? = null
        private var grantedCallback: (() -> Unit)? = null
        private var deniedCallback: ((String) -> Unit)? = null

        public fun setPendingResult(resultCode: Int, data: Intent, onGranted: (() -> Unit)?, onDenied: ((String) -> Unit)?) {
            pendingResultCode = resultCode
            pendingResultData = data
            grantedCallback = onGranted
            deniedCallback = onDenied
        }

        /**
         * pendingResultCode is left untouched. With the data set to null, a later acquire reports
         * a denial instead of reusing the old grant.
         */
        public fun clearCallbacks() {
            grantedCallback = null
            deniedCallback = null
            pendingResultData = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        console.log(TAG, "MediaProjectionService onCreate")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        console.log(TAG, "MediaProjectionService onStartCommand")

        // The channel has to exist before startForeground posts a notification built on its ID.
        createNotificationChannel()

        val notification = buildForegroundNotification()

        // Android 10+ 需要指定 foregroundServiceType
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification)
        }
        console.log(TAG, "startForeground调用完成, foregroundServiceType=mediaProjection")

        // 前台服务已建立，现在可以调用 getMediaProjection
        acquireMediaProjection()

        // START_STICKY lets the system restart the service. If the stored data has already been
        // cleared, that restart ends in the null-data branch and calls stopSelf.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "音频采集",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "系统音频采集服务通知"
        channel.setShowBadge(false)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        console.log(TAG, "通知渠道创建成功")
    }

    private fun buildForegroundNotification(): Notification {
        val builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
        builder.setContentTitle("音频采集")
        builder.setContentText("正在采集系统音频")

        // 获取应用图标作为 smallIcon
        var appIcon = applicationInfo.icon
        // When the app has no icon, the framework's ic_media_play drawable is used instead. If
        // that lookup also returns 0, no small icon is set.
        if (appIcon == 0) {
            // 使用系统 fallback 图标
            appIcon = resources.getIdentifier("ic_media_play", "drawable", "android")
        }
        if (appIcon != 0) {
            builder.setSmallIcon(appIcon)
        }

        builder.setOngoing(true)
        builder.setPriority(Notification.PRIORITY_LOW)

        return builder.build()
    }

    private fun acquireMediaProjection() {
        val ctx = UTSAndroid.getAppContext()
        val mediaProjectionManager = ctx!!.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        val data = pendingResultData
        if (data == null) {
            Log.e(TAG, "无法获取MediaProjectionManager或授权数据为空")
            notifyDenied("无法获取MediaProjectionManager")
            stopSelf()
            return
        }

        try {
            val projection = mediaProjectionManager.getMediaProjection(pendingResultCode, data)
            // mediaProjection is assigned even when the result is null, so a failed acquire
            // replaces any earlier projection.
            mediaProjection = projection

            if (projection != null) {
                console.log(TAG, "MediaProjection获取成功（通过前台服务）")
                grantedCallback?.invoke()
                clearCallbacks()
            } else {
                Log.e(TAG, "getMediaProjection返回null")
                notifyDenied("获取MediaProjection失败：返回null")
                stopSelf()
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取MediaProjection异常: " + e.message)
            notifyDenied("获取MediaProjection失败: " + e.message)
            stopSelf()
        }
    }

    /**
     * Every failure path goes through here, so the denied callback fires once and the stored grant
     * is dropped before stopSelf.
     */
    private fun notifyDenied(errMsg: String) {
        deniedCallback?.invoke(errMsg)
        clearCallbacks()
    }

    /**
     * Drops the callbacks so they are not kept beyond the service's lifetime.
     */
    override fun onDestroy() {
        console.log(TAG, "MediaProjectionService onDestroy")
        clearCallbacks()
        super.onDestroy()
    }
}
