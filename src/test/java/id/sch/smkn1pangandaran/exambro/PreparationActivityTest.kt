/*
 * Checks PreparationActivity, the screen before the exam: its status list of silent mode, DND,
 * Bluetooth, root, developer mode and USB debugging, and its one button, which either prepares the
 * phone or starts the exam. Each test calls phone() before start(), so the phone's state is set
 * before the activity is set up. A press while the phone is not ready saves the audio state to the
 * exam_audio_state preferences, which MainActivityTest restores on exit. It then forces silence
 * and either asks for the Bluetooth permission or sends the user to DND or Bluetooth settings.
 * Once the phone is ready the button reads MULAI and opens MainActivity.
 */
package id.sch.smkn1pangandaran.exambro

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PreparationActivityTest {

    private lateinit var app: Application
    private lateinit var audio: AudioManager

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The phone's Settings app is the host's: its screens resolve.
        for (action in listOf("android.settings.ZEN_MODE_SETTINGS", Settings.ACTION_BLUETOOTH_SETTINGS)) {
            val settings = ComponentName("com.android.settings", action)
            shadowOf(app.packageManager).addActivityIfNotPresent(settings)
            shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
    }

    /**
     * ringing gives normal ringer mode with ring volume 5 and notification volume 4, and otherwise
     * silent mode with both at 0. dnd picks the PRIORITY interruption filter over ALL. The
     * Bluetooth permission is granted or denied and the default adapter switched on or off.
     */
    private fun phone(ringing: Boolean, dnd: Boolean, btPermission: Boolean, btOn: Boolean) {
        audio.ringerMode = if (ringing) AudioManager.RINGER_MODE_NORMAL else AudioManager.RINGER_MODE_SILENT
        audio.setStreamVolume(AudioManager.STREAM_RING, if (ringing) 5 else 0, 0)
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, if (ringing) 4 else 0, 0)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.setInterruptionFilter(
            if (dnd) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL
        )
        if (btPermission) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        else shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(btOn)
    }

    /**
     * Builds and fully sets up a new activity on each call and returns it.
     */
    private fun start() = Robolectric.buildActivity(PreparationActivity::class.java).setup().get()

    private fun PreparationActivity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()
    private fun PreparationActivity.hint() = findViewById<TextView>(R.id.tvHint)
    private fun PreparationActivity.button() = findViewById<Button>(R.id.agreeButton)

    @Test
    fun statusListsEachCheckAndButtonReadsMulaiWhenReady() {
        phone(ringing = false, dnd = true, btPermission = true, btOn = false)
        // Developer options and ADB set to 1 show with a warning mark, yet the button still reads
        // MULAI, so neither blocks readiness.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)

        val activity = start()

        val lines = activity.status().lines()
        assertEquals("• Mode Senyap/Getar: Aktif ✅", lines[0])
        assertEquals("• Mode Jangan Ganggu (DND): Aktif ✅", lines[1])
        assertEquals("• Bluetooth: Mati ✅", lines[2])
        // Only the prefix of the root line is checked, since phone() does not set what that line
        // reports.
        assertTrue(lines[3].startsWith("• Root: "))
        assertEquals("• Developer Mode: Aktif ⚠️", lines[4])
        assertEquals("• USB Debugging: Aktif ⚠️", lines[5])
        assertEquals("MULAI", activity.button().text.toString())
        assertEquals(View.GONE, activity.hint().visibility)
    }

    @Test
    fun setupSnapshotsAudioForcesSilentAndSendsToDndSettings() {
        phone(ringing = true, dnd = false, btPermission = true, btOn = false)
        val activity = start()

        // Ringing and DND off, so this press runs the setup path instead of starting the exam.
        activity.button().performClick()

        // The snapshot holds the ringer mode and both volumes from before silencing: normal, 5 and
        // 4.
        val prefs = app.getSharedPreferences("exam_audio_state", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("saved", false))
        assertEquals(AudioManager.RINGER_MODE_NORMAL, prefs.getInt("prev_ringer_mode", -1))
        assertEquals(5, prefs.getInt("prev_ring_vol", -1))
        assertEquals(4, prefs.getInt("prev_notif_vol", -1))
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))

        // DND is still missing, so the hint names it and the DND settings screen is started.
        assertEquals(View.VISIBLE, activity.hint().visibility)
        assertTrue(activity.hint().text.startsWith("Mode Jangan Ganggu (DND) belum aktif."))
        assertEquals("android.settings.ZEN_MODE_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        // A second press in the same session keeps the first snapshot.
        activity.button().performClick()
        assertEquals(AudioManager.RINGER_MODE_NORMAL, prefs.getInt("prev_ringer_mode", -1))
        assertEquals(5, prefs.getInt("prev_ring_vol", -1))
    }

    /** A NotificationManager whose interruption filter cannot be read. */
    @Implements(NotificationManager::class)
    class UnreadableDndNotificationManager {
        /**
         * Replaces getCurrentInterruptionFilter so that every read of the DND state throws
         * SecurityException.
         */
        @Implementation
        fun getCurrentInterruptionFilter(): Int = throw SecurityException("no access")
    }

    @Test
    @Config(shadows = [UnreadableDndNotificationManager::class])
    fun unreadableDndCountsAsReady() {
        phone(ringing = false, dnd = false, btPermission = true, btOn = false)
        val activity = start()
        // A DND state that throws on read is shown as undetectable and still lets the button read
        // MULAI.
        assertEquals("• Mode Jangan Ganggu (DND): Tidak dapat dideteksi", activity.status().lines()[1])
        assertEquals("MULAI", activity.button().text.toString())
    }

    @Test
    fun setupAsksForBluetoothPermissionAndToastsOnDenial() {
        phone(ringing = true, dnd = true, btPermission = false, btOn = false)
        val activity = start()
        // Bluetooth that cannot be read does not count as off.
        assertEquals("• Bluetooth: Butuh izin cek status ❌", activity.status().lines()[2])

        // With the permission denied, the press asks for BLUETOOTH_CONNECT alone.
        activity.button().performClick()

        assertEquals("Aplikasi butuh izin Bluetooth untuk memastikan Bluetooth mati.", activity.hint().text.toString())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())

        // Passing a denial back with the same request code brings a toast and leaves the button in
        // its setup state.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Izin Bluetooth ditolak. Tidak bisa mengecek status Bluetooth.", ShadowToast.getTextOfLatestToast())
        assertEquals("SETUJU & ATUR PERANGKAT", activity.button().text.toString())
    }

    @Test
    fun setupSendsToBluetoothSettingsWhileBluetoothIsOn() {
        phone(ringing = true, dnd = true, btPermission = true, btOn = true)
        val activity = start()

        // Silence and DND are already met but Bluetooth is on, so the press sends the user to
        // Bluetooth settings.
        activity.button().performClick()

        assertTrue(activity.hint().text.startsWith("Bluetooth masih aktif."))
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun setupThatMakesThePhoneReadySaysSoAndTurnsButtonToMulai() {
        phone(ringing = true, dnd = true, btPermission = true, btOn = false)
        val activity = start()

        // The press itself silences the ringer, which meets the last check, so no Settings screen
        // is started and the activity stays open with MULAI.
        activity.button().performClick()

        assertEquals("Perangkat siap. Tekan MULAI", ShadowToast.getTextOfLatestToast())
        assertEquals("MULAI", activity.button().text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun mulaiOpensTheExamAndClosesPreparation() {
        phone(ringing = false, dnd = true, btPermission = true, btOn = false)
        val activity = start()

        // The phone is already ready, so the press starts MainActivity and finishes this screen.
        activity.button().performClick()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
