/*
 * Drives MainActivity under Robolectric and checks the exam lockdown from outside: window flags
 * and WebView settings, blocking of non-web links with a toast and warning sound, battery and
 * signal icons drawn as bitmaps, the silent-mode check on resume, ending the exam when pinning or
 * single-window use is lost, and the two-press Back exit. setUp registers the warning sound's
 * media info and a Settings activity for the ZEN_MODE_SETTINGS intent, so the app's playback and
 * Settings launch both resolve; then each test calls start(). Time moves only through idle(),
 * which advances the paused main looper, so delayed work in the activity runs only when a test
 * idles past its delay. battery() and network() feed system events in by a sticky broadcast and by
 * the registered network callback.
 */
package id.sch.smkn1pangandaran.exambro

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import android.net.NetworkCapabilities as Caps

/**
 * NATIVE graphics mode makes bitmaps hold real pixels, which pixel() reads to check what the app
 * drew on its icons.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private lateinit var app: Application
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Holds the last MediaPlayer the app created, recorded by the create listener in setUp; it
     * stays null until the app makes one, and warningPlaying() reads its shadow state.
     */
    private var warningPlayer: MediaPlayer? = null

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The host's part: the warning sound's length, and the Settings screens the app opens.
        val sound = Uri.parse("android.resource://${app.packageName}/${R.raw.warning_sound}")
        // Gives the raw warning_sound a 500 ms length with no preparation delay, so the shadow
        // player can prepare and play it; 500 ms is also the wait the exit tests use before the
        // activity finishes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(500, 0))
        // Each MediaPlayer created after this point overwrites warningPlayer, so warningPlaying()
        // looks at the most recent one.
        ShadowMediaPlayer.setCreateListener { player, _ -> warningPlayer = player }
        val settings = ComponentName("com.android.settings", "ZenModeSettings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        // The DEFAULT category lets an implicit ZEN_MODE_SETTINGS intent resolve to this
        // component, so the intent the app starts when leaving the exam has a target.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            settings,
            IntentFilter("android.settings.ZEN_MODE_SETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT) }
        )
    }

    private fun start() {
        // setup() runs create, start, postCreate, resume and visible, so the page is loaded and
        // the resume-time checks have run before a test looks at the activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Runs the main-looper tasks that fall due within ms of fake time; idle(0) runs only what is
     * already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun webView() = activity.findViewById<WebView>(R.id.webView)

    private fun warningPlaying() = shadowOf(warningPlayer).state == ShadowMediaPlayer.State.STARTED

    /**
     * Makes the ActivityManager report no lock task, as happens when the user leaves screen
     * pinning.
     */
    private fun unpin() = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)

    /**
     * Reads one pixel of the bitmap the app set on the ImageView; the cast fails if the icon is
     * not a BitmapDrawable.
     */
    private fun pixel(id: Int, x: Int, y: Int) =
        (activity.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.getPixel(x, y)

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED broadcast; a null level leaves EXTRA_LEVEL out, which
     * models a broadcast that lacks it. idle(0) lets the activity's receiver handle it before the
     * caller checks the icon.
     */
    private fun battery(level: Int?, scale: Int, status: Int = BatteryManager.BATTERY_STATUS_DISCHARGING) {
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_SCALE, scale)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
        if (level != null) intent.putExtra(BatteryManager.EXTRA_LEVEL, level)
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(intent)
        idle(0)
    }

    /**
     * Feeds a network event to the activity's only network callback; single() fails if there is
     * none or more than one. A null transport models loss, with networks and active info cleared
     * first so the app finds nothing if it queries during onLost. Otherwise the capabilities carry
     * INTERNET, VALIDATED unless validated is false, and downKbps as downstream bandwidth.
     */
    private fun network(transport: Int?, validated: Boolean = true, downKbps: Int = 0) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        if (transport == null) {
            shadowOf(cm).clearAllNetworks()
            shadowOf(cm).setActiveNetworkInfo(null)
            onNetworkThread { callback.onLost(network) }
            return
        }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(Caps.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(Caps.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).setLinkDownstreamBandwidthKbps(downKbps)
        onNetworkThread { callback.onCapabilitiesChanged(network, caps) }
    }

    /** The system calls network callbacks on a thread of its own; the icon may change only on the main thread. */
    private fun onNetworkThread(call: () -> Unit) {
        val icon = activity.findViewById<ImageView>(R.id.ivSignal)
        val drawn = icon.drawable
        // Runs the callback on a new thread and waits for it. The assertSame that follows checks
        // that the icon did not change on that thread, so the app must post its update to the main
        // looper, where idle(0) then runs it.
        Thread(call).apply { start(); join() }
        assertSame(drawn, icon.drawable)
        idle(0)
    }

    @Test
    fun examPageIsSecureLockedDownAndBlocksOtherSchemes() {
        start()
        // FLAG_SECURE keeps the screen out of screenshots and recordings, and FLAG_KEEP_SCREEN_ON
        // keeps the display awake during the exam.
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        val web = webView()
        assertEquals("https://exam-portal.example", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertFalse(web.settings.allowFileAccess)
        assertFalse(web.settings.allowContentAccess)

        // Returning false lets the WebView load a page of the portal itself, while returning true
        // swallows another scheme; only the blocked link starts the warning sound.
        val client = shadowOf(web).webViewClient
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(web, "https://exam-portal.example/soal/2"))
        assertFalse(warningPlaying())
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=jawaban"))
        assertEquals("Tautan ke aplikasi lain diblokir selama ujian.", ShadowToast.getTextOfLatestToast())
        assertTrue(warningPlaying())

        // onCreateWindow returning false refuses new windows, so pop-ups cannot open outside the
        // locked page.
        assertFalse(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, null))
    }

    @Test
    fun batteryIconShowsLevelRedWhenLowAndAnimatesWhileCharging() {
        start()
        // 45 of a scale of 50 is 90 % and draws white at pixel (4, 5); 5 of 50 is 10 % and draws
        // that pixel in red rgb(255, 59, 48).
        battery(level = 45, scale = 50)
        assertEquals(Color.WHITE, pixel(R.id.ivBattery, 4, 5))
        battery(level = 5, scale = 50)
        assertEquals(Color.rgb(0xFF, 0x3B, 0x30), pixel(R.id.ivBattery, 4, 5))

        // While charging, the drawable is replaced within 35 ms, so the icon is animating frames.
        battery(level = 40, scale = 100, status = BatteryManager.BATTERY_STATUS_CHARGING)
        val icon = activity.findViewById<ImageView>(R.id.ivBattery)
        val frame = icon.drawable
        idle(35)
        assertNotSame(frame, icon.drawable)

        // Stopped while charging: the animation stops, and starts again with the screen.
        controller.pause().stop()
        val stopped = icon.drawable
        idle(100)
        assertSame(stopped, icon.drawable)
        controller.start()
        idle(35)
        assertNotSame(stopped, icon.drawable)

        // A discharging broadcast ends the animation: the drawable stays the same over 100 ms.
        battery(level = 40, scale = 100)
        val still = icon.drawable
        idle(100)
        assertSame(still, icon.drawable)
    }

    @Test
    fun batteryBroadcastWithoutLevelOrScaleIsIgnored() {
        start()
        battery(level = 45, scale = 50)
        val icon = activity.findViewById<ImageView>(R.id.ivBattery).drawable
        // Neither a broadcast without EXTRA_LEVEL nor one with scale 0 replaces the drawn icon.
        battery(level = null, scale = 50)
        battery(level = 45, scale = 0)
        assertSame(icon, activity.findViewById<ImageView>(R.id.ivBattery).drawable)
    }

    @Test
    fun signalIconDrawsBarsFromBandwidthAndOfflineWhenUnvalidated() {
        start()
        // A column counts as lit when its pixel on row 10 has alpha above 150; columns 1, 5, 9 and
        // 14 are read as the four bars.
        val lit = { x: Int -> Color.alpha(pixel(R.id.ivSignal, x, 10)) > 150 }

        // At 3,000 kbps two of the four bars light and at 25,000 kbps all four do, so the number
        // of bars rises with downstream bandwidth.
        network(Caps.TRANSPORT_CELLULAR, downKbps = 3_000)
        assertEquals(listOf(true, true, false, false), listOf(1, 5, 9, 14).map(lit))

        network(Caps.TRANSPORT_CELLULAR, downKbps = 25_000)
        assertEquals(listOf(true, true, true, true), listOf(1, 5, 9, 14).map(lit))

        // The X of the offline icon crosses where no bar is drawn.
        network(Caps.TRANSPORT_CELLULAR, validated = false, downKbps = 25_000)
        assertTrue(Color.alpha(pixel(R.id.ivSignal, 4, 3)) > 150)
    }

    @Test
    fun signalIconShowsWifiAndOfflineWithoutNetwork() {
        start()
        // One bar of Wi-Fi lights the dot in the middle, where a cell icon has a dim bar.
        network(Caps.TRANSPORT_WIFI, downKbps = 500)
        assertTrue(Color.alpha(pixel(R.id.ivSignal, 10, 10)) > 150)
        // The same 500 kbps on cellular leaves that pixel dim, so the transport type chooses the
        // icon's shape.
        network(Caps.TRANSPORT_CELLULAR, downKbps = 500)
        assertTrue(Color.alpha(pixel(R.id.ivSignal, 10, 10)) < 100)

        // With no network at all, the offline X lights the same pixel as for an unvalidated
        // network.
        network(null)
        assertTrue(Color.alpha(pixel(R.id.ivSignal, 4, 3)) > 150)
    }

    @Test
    fun resumingWithoutSilentModeSendsBackToPreparationAndEndsExam() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Normal ringer mode with non-zero ring and notification volumes is the state the app
        // treats as not silent.
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)

        // start() resumes the activity, so the silent-mode check runs at once: it sends the user
        // back to PreparationActivity and finishes.
        start()

        assertEquals("Aktifkan Mode Senyap/Getar dulu. Kembali ke persiapan.", ShadowToast.getTextOfLatestToast())
        assertEquals(PreparationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingThePinnedAppOnceArmedEndsTheExamAfterTheWarning() {
        start()
        // The activity pins itself into lock task mode on start.
        assertTrue(shadowOf(activity).isLockTask)
        // Idling past the 1.2 s check lets the activity arm while it is still pinned.
        idle(3_000)

        // Both unpinning and focus loss are needed; the next test shows that focus loss while
        // still pinned does nothing.
        unpin()
        controller.windowFocusChanged(false)
        // By 1.5 s the app has warned with a toast and the sound but has not finished; it finishes
        // only after a further 500 ms, the sound length set in setUp.
        idle(1_500)
        assertEquals("Terdeteksi keluar dari mode ujian. Ujian dihentikan.", ShadowToast.getTextOfLatestToast())
        assertTrue(warningPlaying())
        assertFalse(activity.isFinishing)

        // A lesser warning during the sound does not call the exit off.
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), "whatsapp://send"))

        idle(500)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun focusLossIsIgnoredWhileStillPinnedOrBeforeArming() {
        start()
        idle(3_000)
        // Still pinned, so this focus loss is ignored even though the activity is armed.
        controller.windowFocusChanged(false)
        idle(2_000)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // Pinning gone before the 1.2 s check: never armed.
        controller.windowFocusChanged(true)
        // Pausing and resuming starts a new arming period, and unpinning right after leaves
        // nothing pinned when the check runs.
        controller.pause().resume()
        unpin()
        idle(3_000)
        controller.windowFocusChanged(false)
        idle(2_000)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun multiWindowOnceArmedEndsTheExam() {
        start()
        // Before 1.2 s have passed the activity is not armed, so the first multi-window event is
        // ignored without a toast.
        activity.onMultiWindowModeChanged(true, activity.resources.configuration)
        assertNull(ShadowToast.getTextOfLatestToast())

        // Once 1.2 s have passed, the same event warns, and the activity finishes 500 ms later.
        idle(1_200)
        activity.onMultiWindowModeChanged(true, activity.resources.configuration)
        assertEquals("Mode split screen / multi-window terdeteksi. Ujian dihentikan.", ShadowToast.getTextOfLatestToast())
        idle(500)
        assertTrue(activity.isFinishing)
    }

    /**
     * Calls onKeyDown directly, so the activity's own handling of KEYCODE_BACK is what gets
     * tested.
     */
    private fun pressBack() = activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    /**
     * The first Back only shows a toast; the second, inside the 2 s window, opens a confirmation
     * dialog that cannot be cancelled, so an outside tap or another Back cannot dismiss it.
     * Returns that dialog so the caller can press one of its buttons.
     */
    private fun exitDialog(): AlertDialog {
        pressBack()
        assertEquals("Tekan kembali sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        pressBack()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Keluar Ujian", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertFalse(shadowOf(dialog).isCancelable)
        return dialog
    }

    @Test
    fun backTwiceAsksToLeaveAndLeavingRestoresRingerAndRemovesTask() {
        // Writes an audio snapshot before start so that the exit path has saved ring and
        // notification volumes to restore.
        app.getSharedPreferences("exam_audio_state", Context.MODE_PRIVATE).edit()
            .putBoolean("saved", true).putInt("prev_ring_vol", 4).putInt("prev_notif_vol", 0).apply()
        start()

        val dialog = exitDialog()
        // Leaving stops lock task, restores the ringer and opens DND settings at once; clearing
        // the WebView's history and cache and finishing come only after about 250 ms.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)

        assertFalse(shadowOf(activity).isLockTask)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING))
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
        assertEquals("android.settings.ZEN_MODE_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        assertFalse(activity.isFinishing)

        idle(250)
        assertTrue(shadowOf(webView()).wasClearHistoryCalled())
        assertTrue(shadowOf(webView()).wasClearCacheCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelKeepsTheExam() {
        start()
        val dialog = exitDialog()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancel closes the dialog and keeps both pinning and the exam.
        idle(500)
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
        assertTrue(shadowOf(activity).isLockTask)

        // The app times Back presses on the wall clock: presses more than 2 s apart only warn again.
        Thread.sleep(2_100)
        // After the long pause this press counts as a first press: it only warns, and the old
        // dialog stays closed with no new one.
        pressBack()
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertFalse(dialog.isShowing)
    }
}
