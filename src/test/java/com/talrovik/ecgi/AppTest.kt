/*
 * Drives the app through its method channels the way the Dart side would, with Robolectric playing
 * the device and the stub engine handing each call straight to the handler registered for that
 * channel. Each test starts from a freshly created activity, whose creation builds the engine and
 * attaches the ECG plugin. The tests check replies on the Bluetooth channel and the ECG channel,
 * the service and activity intents those calls launch, and the detachment that destroying the
 * activity causes.
 */
package com.talrovik.ecgi

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val BLE = "com.talrovik.ecgi/bluetooth_service"
private const val ECG = "ecg_algorithm"

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit makes a new AppTest instance for each test, so every test gets its own activity;
     * setup() runs onCreate, which creates the engine and registers the plugin.
     */
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val shadow = shadowOf(app.get())

    /** Plays the Dart side: sends a call over the app's engine and returns the reply. */
    private fun call(channel: String, method: String, arguments: Any? = null): Any? {
        // Stays as this marker if the handler has not answered by the time send returns, so a late
        // or missing reply fails the assertion instead of reading as null.
        var reply: Any? = "no reply"
        app.get().flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                // Only the code is kept so that an error can be compared with a plain string.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
                override fun notImplemented() { reply = "notImplemented" }
            })
        return reply
    }

    /** 10 s at 250 Hz on a wandering baseline, with a beat every 0.8 s (75 bpm) from sample 100. */
    private val beats = DoubleArray(12) { 100.0 + 200 * it }
    /**
     * Each beat adds a triangle of height 1 that falls to zero 5 samples away (the division is in
     * doubles because the beat positions are doubles); for example, sample 102 gets 1 - 2/5 = 0.6
     * from the beat at 100, on top of a slow sine of amplitude 0.3.
     */
    private val ecg = List(2500) { i ->
        0.3 * Math.sin(i / 160.0) + beats.maxOf { maxOf(0.0, 1 - Math.abs(i - it) / 5) }
    }

    @Test
    fun startsWithBothChannelsAnswering() {
        assertEquals("notImplemented", call(BLE, "unknown"))
        assertEquals("notImplemented", call(ECG, "unknown"))
        assertEquals("Android ${Build.VERSION.RELEASE}", call(ECG, "getPlatformVersioncc"))
        assertEquals("123123", call(ECG, "testCpp"))
    }

    @Test
    fun startsAndStopsTheBluetoothService() {
        // Stopping before anything is started must answer null and record no stopped service.
        assertNull(call(BLE, "stopBLEService"))
        assertNull(shadow.nextStoppedService)
        assertNull(call(BLE, "startBLEService"))
        assertEquals(GLBluetoothService::class.java.name, shadow.nextStartedService.component!!.className)
        assertNull(call(BLE, "stopBLEService"))
        assertEquals(GLBluetoothService::class.java.name, shadow.nextStoppedService.component!!.className)
    }

    @Test
    fun bluetoothServiceRunsInTheForeground() {
        call(BLE, "startBLEService")
        val intent = shadow.nextStartedService
        // create() runs the service's onCreate, which is where the foreground notification has to
        // be posted for the checks below to find it.
        val service = Robolectric.buildService(GLBluetoothService::class.java, intent).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("com.talrovik.ecgi.ble.service", notification.channelId)
        assertNotNull(service.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
        assertEquals(R.drawable.ic_launcher, notification.smallIcon.resId)
        // A null intent, as the system delivers when it restarts a sticky service, must still
        // answer START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertNull(service.onBind(intent))
    }

    @Test
    fun preprocessFindsTheBeatsAndTheMeanRate() {
        // The reply is a three-element list whose first element is ignored; the beat indices must
        // match exactly, with a tolerance of 0.
        val (_, qrs, mhr) = call(ECG, "smEcgPreprocess", ecg) as List<*>
        assertArrayEquals(beats, qrs as DoubleArray, 0.0)
        assertEquals(75.0, (mhr as DoubleArray)[0], 1e-9)
    }

    @Test
    fun preprocessFindsNoBeatsInAnEmptyOrFlatSignal() {
        // An empty signal and a constant one must both give no beats and a mean rate of 0.
        for (signal in listOf(emptyList(), List(500) { 0.5 })) {
            val (_, qrs, mhr) = call(ECG, "smEcgPreprocess", signal) as List<*>
            assertEquals(0, (qrs as DoubleArray).size)
            assertEquals(0.0, (mhr as DoubleArray)[0], 0.0)
        }
    }

    @Test
    fun quickDiagnoseTrimsEachListToItsLength() {
        val (filtered, rr, hrs, qrs) = call(ECG, "smQuickDiagnose", ecg) as List<*>
        assertEquals(ecg.size, (filtered as DoubleArray).size)
        // 12 beats give 11 intervals of 200 samples each; at 250 Hz that is 200 × 4 ms = 800 ms,
        // and 60000 / 800 = 75 bpm.
        assertArrayEquals(DoubleArray(11) { 800.0 }, rr as DoubleArray, 1e-9)
        assertArrayEquals(DoubleArray(11) { 75.0 }, hrs as DoubleArray, 1e-9)
        assertArrayEquals(beats, qrs as DoubleArray, 0.0)
    }

    @Test
    fun finalDiagnoseFillsTheResultBuffer() {
        // Eight lists go in as a single argument; the reply must be a 30-element buffer in which
        // only the first five values are set, since copyOf pads the rest with zeros.
        val result = call(ECG, "smMobileFinalDiagnose", listOf(
            listOf(0.1, 0.2), listOf(10.0, 210.0, 410.0), listOf(800.0, 800.0), listOf(70.0, 80.0),
            listOf(0, 1, 0, 2), listOf(0.9, 0.8, 0.7, 0.6), listOf(1, 4, 2), listOf(0.2, 0.9, 0.5)))
        assertArrayEquals(doubleArrayOf(75.0, 3.0, 4.0, 0.9, 2.0).copyOf(30), result as DoubleArray, 1e-9)
    }

    @Test
    fun moveToBackgroundStartsHome() {
        assertNull(call(ECG, "moveToBackground"))
        val home = shadowOf(app.get().application).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertEquals(setOf(Intent.CATEGORY_HOME), home.categories)
        // The flags must be exactly NEW_TASK, with no other bit set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.flags)
    }

    @Test
    fun pluginDetachesWithTheEngine() {
        // Destroying the activity destroys the engine, which detaches the plugin; once the plugin
        // clears its channel handler, the messenger falls back to notImplemented.
        app.destroy()
        assertEquals("notImplemented", call(ECG, "testCpp"))
    }
}
