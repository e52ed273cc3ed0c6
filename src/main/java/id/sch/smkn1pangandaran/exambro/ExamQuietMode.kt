/*
 * Reads and changes how quiet the device is for an exam, covering ringer and stream volumes, the
 * Do Not Disturb interruption filter and the screen pinning setting, and opens the matching system
 * settings screens. Every check is best effort: exceptions from system services become false or
 * null instead of reaching the caller. Each settings opener passes an ordered list of candidate
 * intents to openFirstAvailable, which starts the first one the device can handle. The object
 * keeps no state, so its methods can be called in any order.
 */
package id.sch.smkn1pangandaran.exambro

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.provider.Settings

object ExamQuietMode {

    /**
     * Silent or vibrate ringer mode passes at once; otherwise both the ring and notification
     * stream volumes must be 0. For example, normal mode with ring 0 and notification 3 gives
     * false, and an exception while reading volumes also gives false.
     */
    fun isRingerSilentOrVibrate(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val modeOk = (
                am.ringerMode == AudioManager.RINGER_MODE_SILENT ||
                        am.ringerMode == AudioManager.RINGER_MODE_VIBRATE
                )
        if (modeOk) return true

        val volOk = try {
            val ring = am.getStreamVolume(AudioManager.STREAM_RING)
            val notif = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
            (ring == 0) && (notif == 0)
        } catch (_: Exception) {
            false
        }

        return volOk
    }

    fun isReadyForExamWithoutDndRequirement(ctx: Context): Boolean {
        return isRingerSilentOrVibrate(ctx)
    }

    fun isDndSupported(ctx: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    /**
     * Returns null below API 23 or when reading the filter throws. Any filter other than
     * INTERRUPTION_FILTER_ALL (priority, alarms or none) counts as active, so true means some
     * interruptions are being held back.
     */
    fun getDndActiveBestEffort(ctx: Context): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return try {
            nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        } catch (_: Exception) {
            null
        }
    }

    // ===== DND: SELALU ADA FALLBACK =====
    fun openDndSettings(activity: Activity) {
        // Candidates run from the most specific DND screen to general and sound settings, and the
        // first that resolves wins; pre-M devices go straight to the sound settings chain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openFirstAvailable(
                activity,
                Intent("android.settings.ZEN_MODE_SETTINGS"),
                Intent("android.settings.NOTIFICATION_SETTINGS"),
                Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                Intent(Settings.ACTION_SETTINGS),
                Intent(Settings.ACTION_SOUND_SETTINGS)
            )
        } else {
            openSoundSettings(activity)
        }
    }

    // ===== Sound: fallback juga =====
    fun openSoundSettings(activity: Activity) {
        openFirstAvailable(
            activity,
            Intent(Settings.ACTION_SOUND_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )
    }

    // ===== SCREEN PINNING =====
    fun isScreenPinningSupported(): Boolean = true

    /**
     * Reads the "lock_to_app_enabled" system setting; a missing value defaults to 0 and reads as
     * false, and so does a read that throws.
     */
    fun isScreenPinningEnabledBestEffort(ctx: Context): Boolean {
        if (!isScreenPinningSupported()) return false
        return try {
            Settings.System.getInt(ctx.contentResolver, "lock_to_app_enabled", 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    fun openScreenPinningSettings(activity: Activity) {
        if (isScreenPinningSupported()) {
            openFirstAvailable(
                activity,
                Intent("android.settings.SCREEN_PINNING_SETTINGS"),
                Intent(Settings.ACTION_SECURITY_SETTINGS),
                Intent(Settings.ACTION_SETTINGS)
            )
        } else {
            openFirstAvailable(activity, Intent(Settings.ACTION_SETTINGS))
        }
    }

    // ===== helper fallback intent =====
    private fun openFirstAvailable(activity: Activity, vararg intents: Intent) {
        val pm = activity.packageManager
        // Intents are tried in the order given; one with no resolving activity, or whose start
        // throws, is skipped. If none works, nothing opens and no error reaches the caller.
        for (it in intents) {
            try {
                if (it.resolveActivity(pm) != null) {
                    activity.startActivity(it)
                    // Stopping after the first successful start ensures only one settings screen
                    // opens.
                    return
                }
            } catch (_: Exception) {}
        }
    }
}
