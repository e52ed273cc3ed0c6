/*
 * Setup screen shown before the exam: it displays whether the ringer is quiet, DND is on and
 * Bluetooth is off, and it also shows root, developer mode and USB debugging flags. A single
 * button either runs the setup flow or, once isAllRequiredReadyBasic passes, starts MainActivity.
 * runOneButtonFlow stores an audio snapshot once per session, forces silent mode, then stops at
 * the first unmet requirement after opening a settings screen or a permission request, so the user
 * presses again after coming back. refreshUi runs on create, on resume and after the permission
 * result, so returning from settings re-evaluates the device and relabels the button.
 */
package id.sch.smkn1pangandaran.exambro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File

class PreparationActivity : AppCompatActivity() {

    private lateinit var tvStatus: TextView
    private lateinit var tvHint: TextView
    private lateinit var btnAgree: Button

    /**
     * Holds a "saved" flag plus the previous ringer mode, ring volume and notification volume, all
     * written by savePreExamRingerStateOncePerSession.
     */
    private val audioPrefs by lazy {
        getSharedPreferences("exam_audio_state", Context.MODE_PRIVATE)
    }

    /**
     * Must be registered as a field, before the activity starts. A denial only shows a toast;
     * refreshUi then shows the permission status and the button keeps its setup label, because the
     * Bluetooth check fails without the permission.
     */
    private val requestBtConnectPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(
                    this,
                    "Izin Bluetooth ditolak. Tidak bisa mengecek status Bluetooth.",
                    Toast.LENGTH_LONG
                ).show()
            }
            refreshUi()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preparation)

        tvStatus = findViewById(R.id.tvStatus)
        tvHint = findViewById(R.id.tvHint)
        btnAgree = findViewById(R.id.agreeButton)

        // Reset session audio saver supaya saat retry nanti bisa save lagi
        audioPrefs.edit().putBoolean("saved", false).apply()

        // onCreate clears "saved", so a new instance takes a fresh snapshot on its first press
        // while later presses keep the first one.
        btnAgree.setOnClickListener {
            // Kalau perangkat sudah siap, tombol jadi MULAI
            if (isAllRequiredReadyBasic()) {
                startExam()
                return@setOnClickListener
            }

            // Kalau belum siap, tombol tetap "SETUJU" untuk set device state (DND/Bluetooth/Silent)
            runOneButtonFlow()
        }

        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        // Picks up changes the user made in the settings screens the flow opened.
        refreshUi()
    }

    /**
     * Auto Setup:
     * - Snapshot audio sekali per sesi
     * - Paksa SILENT + volume 0 (best effort)
     * - DND: kalau terbaca belum aktif, buka settings dan berhenti
     * - Bluetooth: wajib mati -> perlu izin BLUETOOTH_CONNECT (Android 12+) -> kalau ON, buka settings
     *
     * TIDAK restore (tidak balikin volume/ringer)
     */
    private fun runOneButtonFlow() {
        // 1) snapshot audio (once per sesi)
        savePreExamRingerStateOncePerSession()

        // 2) paksa senyap (best effort)
        forceSilentMode()

        // 3) DND harus aktif (kalau device support)
        if (isDndSupported()) {
            // Only an explicit false stops the flow. An unreadable state (null) is let through,
            // the same way isAllRequiredReadyBasic treats it as OK.
            val active = ExamQuietMode.getDndActiveBestEffort(this)
            if (active == false) {
                tvHint.visibility = View.VISIBLE
                tvHint.text = "Mode Jangan Ganggu (DND) belum aktif.\nAktifkan DND lalu kembali ke aplikasi."
                ExamQuietMode.openDndSettings(this)
                // Refreshing before returning makes the status show the forced silent mode even
                // though the flow stopped.
                refreshUi()
                return
            }
        }

        // 4) Bluetooth wajib mati (Android 12+ perlu izin BLUETOOTH_CONNECT untuk cek aman)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            tvHint.visibility = View.VISIBLE
            tvHint.text = "Aplikasi butuh izin Bluetooth untuk memastikan Bluetooth mati."
            // The permission callback only refreshes the UI and does not resume this flow, so the
            // user must press again to reach the Bluetooth check.
            requestBtConnectPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }

        // False here means Bluetooth is on or its state could not be read.
        if (!isBluetoothOffBestEffort()) {
            tvHint.visibility = View.VISIBLE
            tvHint.text = "Bluetooth masih aktif.\nMatikan Bluetooth lalu kembali ke aplikasi."
            openBluetoothSettings()
            refreshUi()
            return
        }

        // 5) Kalau sudah siap semua
        refreshUi()
        // The toast appears only when all three checks pass. If silent mode could not be forced,
        // the button keeps its setup label.
        if (isAllRequiredReadyBasic()) {
            Toast.makeText(this, "Perangkat siap. Tekan MULAI", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Siap Basic untuk tombol MULAI:
     * - Silent/Vibrate atau Vol 0
     * - DND tidak terbaca "belum aktif" (kalau supported). Kalau tidak bisa dibaca, dianggap OK
     * - Bluetooth OFF (butuh izin di Android 12+ untuk bisa dibaca)
     */
    private fun isAllRequiredReadyBasic(): Boolean {
        // All three must hold. For example, a silent ringer, unreadable DND (null) and Bluetooth
        // off with permission gives true; the same device on Android 12 without BLUETOOTH_CONNECT
        // gives false.
        val quietOk = ExamQuietMode.isRingerSilentOrVibrate(this)

        // Devices below API 23 have no DND check and pass automatically.
        val dndOk: Boolean =
            if (!isDndSupported()) true
            else (ExamQuietMode.getDndActiveBestEffort(this) != false)

        val btOk = isBluetoothCheckPossibleAndOff()

        return quietOk && dndOk && btOk
    }

    private fun refreshUi() {
        val quietOk = ExamQuietMode.isRingerSilentOrVibrate(this)

        // DND status (AKTIF/BELUM)
        val dndText =
            if (!isDndSupported()) {
                "Tidak tersedia"
            } else {
                when (ExamQuietMode.getDndActiveBestEffort(this)) {
                    true -> "Aktif ✅"
                    false -> "Belum ❌"
                    null -> "Tidak dapat dideteksi"
                }
            }

        // Bluetooth status (MATI/MASIH ON/BUTUH IZIN)
        val btText = getBluetoothStatusTextBestEffort()

        // Info tambahan (CEK SAJA)
        val rooted = isDeviceRooted()
        // Root, developer options and USB debugging are only displayed; none of them affects
        // readiness or the MULAI button.
        val devOn = isDeveloperOptionsEnabled()
        val adbOn = isUsbDebuggingEnabled()

        tvStatus.text =
            "• Mode Senyap/Getar: ${if (quietOk) "Aktif ✅" else "Belum ❌"}\n" +
                    "• Mode Jangan Ganggu (DND): $dndText\n" +
                    "• Bluetooth: $btText\n" +
                    "• Root: ${if (rooted) "Terdeteksi ⚠️" else "Tidak terdeteksi"}\n" +
                    "• Developer Mode: ${if (devOn) "Aktif ⚠️" else "Nonaktif"}\n" +
                    "• USB Debugging: ${if (adbOn) "Aktif ⚠️" else "Nonaktif"}"

        // tombol jadi MULAI kalau perangkat sudah siap
        btnAgree.text = if (isAllRequiredReadyBasic()) "MULAI" else "SETUJU & ATUR PERANGKAT"
    }

    // ===== AUDIO SNAPSHOT (tanpa restore) =====

    private fun savePreExamRingerStateOncePerSession() {
        // Once "saved" is true, later calls keep the first snapshot. Because the flow calls this
        // before forceSilentMode, the stored values are the state before silencing.
        if (audioPrefs.getBoolean("saved", false)) return

        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioPrefs.edit()
            .putBoolean("saved", true)
            .putInt("prev_ringer_mode", am.ringerMode)
            .putInt("prev_ring_vol", am.getStreamVolume(AudioManager.STREAM_RING))
            .putInt("prev_notif_vol", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
            .apply()
    }

    private fun forceSilentMode() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            // The ringer mode is set first, then both volumes go to 0 with no UI flags. If any
            // call throws, the remaining calls are skipped without notice.
            am.ringerMode = AudioManager.RINGER_MODE_SILENT
            am.setStreamVolume(AudioManager.STREAM_RING, 0, 0)
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)
        } catch (_: Exception) {}
    }

    // ===== DND SUPPORT CHECK =====

    private fun isDndSupported(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    // ===== BLUETOOTH HELPERS =====

    private fun openBluetoothSettings() {
        // If the Bluetooth settings start throws, general settings is tried, and an exception from
        // that second start is not caught here.
        try {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        } catch (_: Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * returns true jika check bisa dilakukan & Bluetooth OFF.
     * - Android 12+ tanpa izin => false (tidak bisa verifikasi)
     */
    private fun isBluetoothCheckPossibleAndOff(): Boolean {
        // A device with no Bluetooth adapter counts as off, so it never blocks readiness.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return true // tidak ada BT => dianggap OFF

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
            // On Android 12+ without BLUETOOTH_CONNECT the adapter is not read and the result is
            // false, so readiness fails until the permission is granted.
            if (!granted) return false
        }

        return try {
            !adapter.isEnabled
        } catch (_: Exception) {
            false
        }
    }

    private fun isBluetoothOffBestEffort(): Boolean = isBluetoothCheckPossibleAndOff()

    private fun getBluetoothStatusTextBestEffort(): String {
        // Follows the same order of checks as isBluetoothCheckPossibleAndOff, mapped to status
        // text. A missing adapter shows "Tidak tersedia" here but counts as ready there.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return "Tidak tersedia"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return "Butuh izin cek status ❌"
        }

        return try {
            if (adapter.isEnabled) "Masih ON ❌" else "Mati ✅"
        } catch (_: Exception) {
            "Tidak dapat dideteksi"
        }
    }

    // ===== SECURITY CHECKS (CEK SAJA) =====

    private fun isDeviceRooted(): Boolean {
        val buildTags = Build.TAGS
        // Root is reported if the build tags contain "test-keys" or any of four fixed su or
        // Superuser paths exists; a file check that throws counts as absent.
        val hasTestKeys = buildTags != null && buildTags.contains("test-keys")
        val paths = arrayOf("/system/app/Superuser.apk", "/system/xbin/su", "/system/bin/su", "/sbin/su")
        val hasSu = paths.any { path ->
            try { File(path).exists() } catch (_: Exception) { false }
        }
        return hasTestKeys || hasSu
    }

    private fun isDeveloperOptionsEnabled(): Boolean {
        return try {
            // A missing setting defaults to 0 and reads as disabled, and so does a read that
            // throws.
            Settings.Global.getInt(
                contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                0
            ) == 1
        } catch (_: Exception) { false }
    }

    private fun isUsbDebuggingEnabled(): Boolean {
        return try {
            Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        } catch (_: Exception) { false }
    }

    // ===== START EXAM =====
    private fun startExam() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing keeps this screen from staying behind MainActivity in the task.
        finish()
    }
}
