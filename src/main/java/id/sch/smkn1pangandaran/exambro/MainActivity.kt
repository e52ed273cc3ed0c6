/*
 * Runs a locked-down exam session in which a full-screen, screenshot-blocked WebView loads the
 * exam portal while the activity pins itself with lock task mode and watches for focus loss and
 * multi-window use. Lifecycle callbacks drive everything: onCreate builds the views and warning
 * player, onResume checks quiet-mode readiness through ExamQuietMode, re-pins and re-arms the
 * anti-cheat flag, and onStart/onStop attach and detach the battery receiver and network callback
 * that redraw the status icons. All timers share one main-looper handler, and the isExiting flag
 * lets each exit path run at most once per instance. Status icons are painted into bitmaps in
 * code; signal icons are cached per level, while battery icons are redrawn on every update.
 */
package id.sch.smkn1pangandaran.exambro

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {

    private lateinit var ivSignal: ImageView
    private lateinit var ivBattery: ImageView

    /**
     * Charging animation state: the battery receiver writes the percent and charging flag, and the
     * animation runnable reads them each frame; chargingPhase is the 0..1 fraction of the inner
     * battery width that the glow spans.
     */
    private var isChargingNow: Boolean = false
    private var chargingPhase: Float = 0f
    private var lastBatteryPercent: Int = 0
    private var chargingRunnable: Runnable? = null

    private lateinit var connectivityManager: ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Caches indexed by signal level 0..4, hence five slots; filled lazily by
     * setSignalIconWifi/Cell so each level is drawn at most once per activity instance.
     */
    private val cachedWifi = arrayOfNulls<Bitmap>(5)
    private val cachedCell = arrayOfNulls<Bitmap>(5)
    private var cachedOffline: Bitmap? = null

    companion object {
        private const val EXAM_URL = "https://exam-portal.example"

        /**
         * A second back press within 2000 ms of the first opens the exit dialog.
         */
        private const val BACK_PRESS_THRESHOLD = 2000L
        /**
         * Focus must stay lost this long before onWindowFocusChanged's delayed check decides
         * anything.
         */
        private const val FOCUS_LOSS_DEBOUNCE_MS = 1500L
        /**
         * Arming polls for pinning every 200 ms and gives up after 15 s, which is roughly 75
         * checks.
         */
        private const val ARM_TIMEOUT_MS = 15_000L
        private const val ARM_CHECK_INTERVAL_MS = 200L
    }

    /**
     * Holds the ringer and notification volumes under "saved", "prev_ring_vol" and
     * "prev_notif_vol"; restoreRingerToNormalBestEffort reads them and then clears the flag.
     */
    private val audioPrefs: SharedPreferences by lazy {
        getSharedPreferences("exam_audio_state", Context.MODE_PRIVATE)
    }

    private lateinit var webView: WebView

    private val handler = Handler(Looper.getMainLooper())

    private var backPressTime: Long = 0

    private var focusLossRunnable: Runnable? = null

    /**
     * Stays false until lock task mode has held for 1.2 s after a resume; while it is false, focus
     * loss and multi-window never end the exam.
     */
    private var antiCheatArmed: Boolean = false
    private var armRequestedAt: Long = 0L

    /**
     * Elapsed-realtime stamps that onWindowFocusChanged uses to ignore focus loss within 2.5 s of
     * resuming and within 1.5 s of pinning being seen.
     */
    private var resumeAt: Long = 0L
    private var pinnedStableAt: Long = 0L

    private var warningPlayer: MediaPlayer? = null
    /**
     * isExiting blocks repeated exits and stops pending checks; once exitAfterSound is set, it
     * stays set for this instance.
     */
    private var isExiting: Boolean = false
    private var exitAfterSound: Boolean = false

    /**
     * Monotonic clock, so the debounce and arming windows are not shifted by wall-clock changes.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    private fun isInLockTaskModeNow(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // From API 23 the state is checked against NONE, so both pinned and locked task modes
        // count as pinned; older devices use the deprecated boolean.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        } else {
            @Suppress("DEPRECATION")
            am.isInLockTaskMode
        }
    }

    private fun restoreRingerToNormalBestEffort() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        val hasSaved = audioPrefs.getBoolean("saved", false)

        // The fallback is half the stream maximum, at least 1; for example, a maximum of 7 gives 3
        // through integer division.
        val ringDefault = (am.getStreamMaxVolume(AudioManager.STREAM_RING) / 2).coerceAtLeast(1)
        val notifDefault = (am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2).coerceAtLeast(1)
        val ringVol = if (hasSaved) audioPrefs.getInt("prev_ring_vol", ringDefault) else ringDefault
        val notifVol = if (hasSaved) audioPrefs.getInt("prev_notif_vol", notifDefault) else notifDefault

        // Changing the ringer mode can throw on some device states; the exception is swallowed so
        // the exit still finishes.
        try {
            am.ringerMode = AudioManager.RINGER_MODE_NORMAL
            // coerceAtLeast(1) keeps the ring audible even when a saved volume was 0.
            am.setStreamVolume(AudioManager.STREAM_RING, ringVol.coerceAtLeast(1), 0)
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifVol.coerceAtLeast(1), 0)
        } catch (_: Exception) {
        }

        // Clearing the flag means any later call falls back to the half-maximum defaults.
        if (hasSaved) audioPrefs.edit().putBoolean("saved", false).apply()
    }

    /**
     * Exit path used by the confirmation dialog: unpins, restores the ringer, opens the DND or
     * sound settings with a hint, and finishes the task 250 ms later.
     */
    private fun exitExamAndGuideUserToDisableDnd() {
        if (isExiting) return
        isExiting = true

        stopExamLockTaskSafe()
        restoreRingerToNormalBestEffort()

        // The DND hint is shown only when ExamQuietMode reports support; otherwise the user is
        // sent to the general sound settings.
        if (ExamQuietMode.isDndSupported(this)) {
            Toast.makeText(this, "Matikan DND / Jangan Ganggu agar kembali normal.", Toast.LENGTH_LONG).show()
            try { ExamQuietMode.openDndSettings(this) } catch (_: Exception) {}
        } else {
            Toast.makeText(this, "Perangkat tidak mendukung DND. Silakan atur suara ke normal.", Toast.LENGTH_LONG).show()
            try { ExamQuietMode.openSoundSettings(this) } catch (_: Exception) {}
        }

        // Runs after the settings intent is sent; clearCache(true) also removes disk cache files,
        // so history, cache and form data are all gone before the task is removed.
        handler.postDelayed({
            try {
                webView.clearHistory()
                webView.clearCache(true)
                webView.clearFormData()
            } catch (_: Exception) {}
            finishAndRemoveTask()
        }, 250L)
    }

    /**
     * Shorter exit with the same unpinning and ringer restore but no settings guidance and no
     * WebView clearing; used after a finishing warning sound and when onResume finds the device
     * not ready.
     */
    private fun forceExitImmediately() {
        if (isExiting) return
        isExiting = true

        stopExamLockTaskSafe()
        restoreRingerToNormalBestEffort()
        finishAndRemoveTask()
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // ACTION_BATTERY_CHANGED is sticky, so a broadcast can arrive as soon as onStart
            // registers; this guard covers a view that is not yet bound.
            if (!::ivBattery.isInitialized) return

            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

            // Missing extras default to -1, and a zero scale would divide by zero, so those
            // broadcasts are ignored.
            if (level <= -1 || scale <= 0) return

            // Example: level 37 on a scale of 50 gives 74.0, which rounds to 74 percent.
            val percent = ((level * 100f) / scale).roundToInt().coerceIn(0, 100)
            // A FULL status is treated as charging too, so the glow animation keeps running at 100
            // percent.
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL

            lastBatteryPercent = percent
            isChargingNow = charging

            if (charging) {
                startChargingAnimation()
            } else {
                stopChargingAnimation()
                ivBattery.setImageBitmap(drawBatteryIcon(percent, false))
            }
        }
    }

    private fun startChargingAnimation() {
        // Removing the previous runnable means only one loop runs; without it, repeated broadcasts
        // would stack loops and speed up the phase.
        chargingRunnable?.let { handler.removeCallbacks(it) }

        chargingRunnable = object : Runnable {
            override fun run() {
                // Advancing 0.06 per 35 ms frame, the phase reaches 0.96 after 16 frames and
                // passes 1 on the 17th, where it resets, so one sweep takes about 0.6 s.
                chargingPhase += 0.06f
                if (chargingPhase > 1f) chargingPhase = 0f

                ivBattery.setImageBitmap(
                    drawBatteryIcon(lastBatteryPercent, true)
                )

                // The loop reschedules only while charging; stopChargingAnimation also removes any
                // pending frame directly.
                if (isChargingNow) {
                    handler.postDelayed(this, 35L)
                }
            }
        }
        handler.post(chargingRunnable!!)
    }

    private fun stopChargingAnimation() {
        chargingRunnable?.let { handler.removeCallbacks(it) }
        chargingRunnable = null
        // Resetting the phase makes the next animation start its glow from empty.
        chargingPhase = 0f
    }

    @SuppressLint("SourceLockedOrientationActivity", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        applyImmersiveMode()

        // initWebView also calls setContentView and binds the icon views, so it must run before
        // anything that touches ivSignal or ivBattery.
        initWebView()
        initWarningPlayer()
        setMaxMediaVolume()

        // Must be assigned here because onStart, which runs after onCreate, uses it immediately.
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun onStart() {
        super.onStart()
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        registerNetworkCallbackBestEffort()
        // Draws the current network state right away instead of waiting for a posted callback.
        updateNetworkNow()
    }

    override fun onStop() {
        super.onStop()
        try { unregisterReceiver(batteryReceiver) } catch (_: Exception) {}
        unregisterNetworkCallbackSafe()
        // The sticky battery broadcast starts it again in onStart.
        stopChargingAnimation()
    }

    override fun onResume() {
        super.onResume()
        resumeAt = now()

        // When the device is not in silent or vibrate mode, the warning plays without ending the
        // exam, the preparation screen opens, and this activity exits; setting isExiting makes the
        // pending arm and focus checks stop.
        if (!ExamQuietMode.isReadyForExamWithoutDndRequirement(this)) {
            triggerCheatWarning(
                "Aktifkan Mode Senyap/Getar dulu. Kembali ke persiapan.",
                true,
                finishAfterSound = false
            )
            startActivity(Intent(this, PreparationActivity::class.java))
            forceExitImmediately()
            return
        }

        applyImmersiveMode()
        setMaxMediaVolume()
        // Pinning is requested on every resume, and arming then starts again from false.
        startExamLockTaskBestEffort()

        armAntiCheatAfterPinned()
    }

    override fun onDestroy() {
        // Cancels a pending focus check so it cannot run against a destroyed activity.
        focusLossRunnable?.let { handler.removeCallbacks(it) }
        focusLossRunnable = null

        stopExamLockTaskSafe()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        warningPlayer?.release()
        warningPlayer = null

        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the immersive flags because a configuration change can bring the system bars
        // back.
        applyImmersiveMode()
    }

    /**
     * Resets arming on each resume so a fresh pinning must be observed before the checks go live.
     */
    private fun armAntiCheatAfterPinned() {
        antiCheatArmed = false
        armRequestedAt = now()
        armAntiCheatAfterPinnedCheck()
    }

    /**
     * Polls every 200 ms; once pinned, it stamps pinnedStableAt and arms 1.2 s later only if still
     * pinned. After 15 s without pinning it shows a toast and stops polling, so the anti-cheat
     * stays unarmed until the next resume.
     */
    private fun armAntiCheatAfterPinnedCheck() {
        if (isFinishing || isExiting) return

        if (isInLockTaskModeNow()) {
            pinnedStableAt = now()
            handler.postDelayed({
                if (isInLockTaskModeNow()) antiCheatArmed = true
            }, 1_200L)
            return
        }

        val elapsedArm = now() - armRequestedAt
        if (elapsedArm > ARM_TIMEOUT_MS) {
            Toast.makeText(
                this,
                "Screen Pinning belum aktif.\nAktifkan lalu buka ulang aplikasi.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        handler.postDelayed({ armAntiCheatAfterPinnedCheck() }, ARM_CHECK_INTERVAL_MS)
    }

    /**
     * Uses the deprecated flag API; sticky immersive mode lets a swipe show the bars briefly
     * before they hide again. Reapplied on resume, focus gain and configuration change.
     */
    private fun applyImmersiveMode() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }

    private fun initWebView() {
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)

        ivSignal = findViewById(R.id.ivSignal)
        ivBattery = findViewById(R.id.ivBattery)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Excludes the WebView and its children from autofill services from API 26 onward.
            webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }

        val ws = webView.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.setSupportZoom(false)
        // Together with the onCreateWindow override below, window.open and target links never
        // create a second window.
        ws.javaScriptCanOpenWindowsAutomatically = false
        ws.setSupportMultipleWindows(false)

        ws.allowFileAccess = false
        ws.allowContentAccess = false

        ws.saveFormData = false
        ws.savePassword = false
        webView.clearFormData()

        // Consuming long clicks prevents text selection and the context menu.
        webView.isLongClickable = false
        webView.setOnLongClickListener { true }

        webView.webViewClient = object : WebViewClient() {

            // This overload is called from API 24 onward and the deprecated one below on older
            // devices; both go through handleUrl.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return handleUrl(request.url?.toString().orEmpty())
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                return handleUrl(url)
            }

            // Returning true stops the WebView from loading. http and https load in place; any
            // other scheme, such as tel: or intent:, is blocked with a warning that does not end
            // the exam. An unparseable URL is blocked silently.
            private fun handleUrl(url: String): Boolean {
                val uri: Uri? = try { Uri.parse(url) } catch (_: Throwable) { null }
                if (uri == null) return true

                // A URL without a scheme gives an empty string, so it is also blocked with the
                // warning.
                val scheme = (uri.scheme ?: "").lowercase()

                return if (scheme == "http" || scheme == "https") {
                    false
                } else {
                    triggerCheatWarning(
                        "Tautan ke aplikasi lain diblokir selama ujian.",
                        true,
                        false
                    )
                    true
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Returning false means no new window is created for the page's request.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean = false
        }

        webView.loadUrl(EXAM_URL)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Every focus change cancels the pending check, so regaining focus within 1.5 s makes a
        // brief focus loss harmless.
        focusLossRunnable?.let { handler.removeCallbacks(it) }
        focusLossRunnable = null

        if (hasFocus) {
            applyImmersiveMode()
            return
        }

        if (isFinishing || isExiting) return
        if (now() - resumeAt < 2_500L) return
        if (now() - pinnedStableAt < 1_500L) return
        if (!antiCheatArmed) return

        // After the debounce, if focus is still gone but pinning holds, only the immersive flags
        // are reapplied. If both focus and pinning are gone, the warning plays and the exam ends
        // when the sound completes. If focus has returned, nothing happens.
        focusLossRunnable = Runnable {
            if (isFinishing || isExiting) return@Runnable
            val focusedNow = hasWindowFocus()
            val pinnedNow = isInLockTaskModeNow()

            if (!focusedNow && pinnedNow) {
                applyImmersiveMode()
                return@Runnable
            }

            if (!focusedNow && !pinnedNow) {
                triggerCheatWarning(
                    "Terdeteksi keluar dari mode ujian. Ujian dihentikan.",
                    true,
                    finishAfterSound = true
                )
                return@Runnable
            }
        }

        handler.postDelayed(focusLossRunnable!!, FOCUS_LOSS_DEBOUNCE_MS)
    }

    override fun onMultiWindowModeChanged(
        isInMultiWindowMode: Boolean,
        newConfig: Configuration
    ) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)

        // Only entering multi-window counts, and only once armed; leaving it is ignored.
        if (!isInMultiWindowMode) return
        if (!antiCheatArmed) return
        if (isExiting) return

        triggerCheatWarning(
            "Mode split screen / multi-window terdeteksi. Ujian dihentikan.",
            true,
            finishAfterSound = true
        )
    }

    private fun registerNetworkCallbackBestEffort() {
        // The guard prevents a second registration if onStart runs again before onStop.
        if (networkCallback != null) return

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Called on a system thread; the icon and caches are only touched on the main thread.
            override fun onAvailable(network: Network) { handler.post { updateNetworkNow() } }
            override fun onLost(network: Network) { handler.post { updateNetworkNow() } }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                handler.post { updateFromCapabilities(networkCapabilities) }
            }
        }

        try {
            // From API 24 only the default network is followed; older devices listen to every
            // network matching an empty request, so the icon reflects whichever callback arrived
            // last.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
            } else {
                val req = NetworkRequest.Builder().build()
                connectivityManager.registerNetworkCallback(req, networkCallback!!)
            }
        } catch (_: Exception) {
            // biar aman, jangan bikin crash
        }
    }

    private fun unregisterNetworkCallbackSafe() {
        val cb = networkCallback ?: return
        try {
            connectivityManager.unregisterNetworkCallback(cb)
        } catch (_: Exception) {}
        // Clearing the field lets the next onStart register again.
        networkCallback = null
    }

    private fun updateNetworkNow() {
        if (!::ivSignal.isInitialized) return

        // Before API 23 there is no bandwidth estimate, so any connected network shows the full
        // four levels, and non-Wi-Fi types use the cellular icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val active = connectivityManager.activeNetwork
            val caps = if (active != null) connectivityManager.getNetworkCapabilities(active) else null
            updateFromCapabilities(caps)
        } else {
            @Suppress("DEPRECATION")
            val ni = connectivityManager.activeNetworkInfo
            val isOnline = ni?.isConnected == true
            val isWifi = ni != null && ni.type == ConnectivityManager.TYPE_WIFI
            val isCell = ni != null && ni.type == ConnectivityManager.TYPE_MOBILE

            if (!isOnline) {
                setSignalIconOffline()
                return
            }
            if (isWifi) setSignalIconWifi(4) else if (isCell) setSignalIconCell(4) else setSignalIconCell(4)
        }
    }

    private fun updateFromCapabilities(caps: NetworkCapabilities?) {
        if (!::ivSignal.isInitialized) return

        if (caps == null) {
            setSignalIconOffline()
            return
        }

        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Requiring VALIDATED shows the offline icon for networks that are connected but have no
        // verified internet access.
        val validated = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else true

        if (!hasInternet || !validated) {
            setSignalIconOffline()
            return
        }

        val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val isCell = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

        // Maps the link's downstream bandwidth estimate to a level; for example, 3500 kbps gives
        // 2, and 0 or an unknown value gives 1, so a working network never shows level 0.
        val downKbps = caps.linkDownstreamBandwidthKbps
        val level = when {
            downKbps <= 0 -> 1
            downKbps < 1_000 -> 1
            downKbps < 5_000 -> 2
            downKbps < 20_000 -> 3
            else -> 4
        }

        when {
            isWifi -> setSignalIconWifi(level)
            isCell -> setSignalIconCell(level)
            else -> setSignalIconCell(level)
        }
    }

    private fun setSignalIconOffline() {
        if (cachedOffline == null) cachedOffline = drawOfflineIcon()
        ivSignal.setImageBitmap(cachedOffline)
    }

    private fun setSignalIconWifi(level: Int) {
        // Clamping keeps the index inside the five-slot cache.
        val lv = level.coerceIn(0, 4)
        val bmp = cachedWifi[lv] ?: drawWifiIcon(lv).also { cachedWifi[lv] = it }
        ivSignal.setImageBitmap(bmp)
    }

    private fun setSignalIconCell(level: Int) {
        val lv = level.coerceIn(0, 4)
        val bmp = cachedCell[lv] ?: drawCellularIcon(lv).also { cachedCell[lv] = it }
        ivSignal.setImageBitmap(bmp)
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    // ICON: Signal -> 4 bar (selaras tema)
    private fun drawCellularIcon(level: Int): Bitmap {
        // The canvas is 20×12 dp. Bars start at i × 4.4 dp, so the fourth ends at 15.6 dp.
        val w = dp(20f).toInt().coerceAtLeast(1)
        val h = dp(12f).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val onPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        val offPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.argb(64, 255, 255, 255)
        }

        val gap = dp(2f)
        val barW = dp(2.4f)
        val totalH = h.toFloat()

        for (i in 0 until 4) {
            // Bar heights are 22.5, 45, 67.5 and 90 percent of the icon height.
            val barH = totalH * ((i + 1) / 4f) * 0.90f
            val left = i * (barW + gap)
            val rect = RectF(left, totalH - barH, left + barW, totalH)
            // Bars with an index below the level are lit; level 2 lights the two shortest bars.
            canvas.drawRoundRect(rect, dp(1.2f), dp(1.2f), if (i < level) onPaint else offPaint)
        }

        return bmp
    }

    private fun drawWifiIcon(level: Int): Bitmap {
        val w = dp(20f).toInt().coerceAtLeast(1)
        val h = dp(12f).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        val stroke = dp(1.8f)
        val onPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
            color = Color.WHITE
        }
        val offPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
            color = Color.argb(64, 255, 255, 255)
        }

        // Dot (tengah-bawah)
        val onDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        val offDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.argb(64, 255, 255, 255)
        }

        // All arcs share a center 1.5 dp above the bottom edge, with radii of 3.5, 6 and 8.5 dp.
        val cx = w / 2f
        val cy = h - dp(1.5f)

        val gap = dp(2.5f)
        val r1 = dp(3.5f)
        val r2 = r1 + gap
        val r3 = r2 + gap

        // Arc 120°, terbuka ke atas (start 210 sweep 120)
        val startAngle = 210f
        val sweep = 120f

        fun arcRect(r: Float) = RectF(cx - r, cy - r, cx + r, cy + r)

        // The dot lights from level 1 and each arc from levels 2, 3 and 4, so a slow link at level
        // 1 shows only the dot.
        val lv = level.coerceIn(0, 4)

        c.drawArc(arcRect(r1), startAngle, sweep, false, if (lv >= 2) onPaint else offPaint)
        c.drawArc(arcRect(r2), startAngle, sweep, false, if (lv >= 3) onPaint else offPaint)
        c.drawArc(arcRect(r3), startAngle, sweep, false, if (lv >= 4) onPaint else offPaint)

        val dotR = dp(1.4f)
        c.drawCircle(cx, cy, dotR, if (lv >= 1) onDot else offDot)

        return bmp
    }

    private fun drawOfflineIcon(): Bitmap {
        val w = dp(20f).toInt().coerceAtLeast(1)
        val h = dp(12f).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(1.8f)
            strokeCap = Paint.Cap.ROUND
            color = Color.WHITE
        }

        // Draws an X inset 3 dp from each edge.
        val pad = dp(3f)
        c.drawLine(pad, pad, w - pad, h - pad, p)
        c.drawLine(w - pad, pad, pad, h - pad, p)

        return bmp
    }

    private fun drawBatteryIcon(percent: Int, charging: Boolean): Bitmap {
        val w = dp(28f).toInt().coerceAtLeast(1)
        val h = dp(12f).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        val p = percent.coerceIn(0, 100)
        // Below 20 percent the fill turns red; exactly 20 stays white.
        val isLow = p < 20

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(1.4f)
            color = Color.WHITE
        }

        // The same fill paint draws the tip, so the tip turns red along with the level bar.
        val fillColor = if (isLow) Color.rgb(0xFF, 0x3B, 0x30) else Color.WHITE
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = fillColor
        }

        // The body is shortened on the right by the tip width, leaving room for the tip outside
        // it.
        val tipW = dp(2.5f)
        val bodyRect = RectF(
            dp(1.5f),
            dp(1.5f),
            w - tipW - dp(1.5f),
            h - dp(1.5f)
        )

        c.drawRoundRect(bodyRect, dp(3f), dp(3f), stroke)

        val tipRect = RectF(
            bodyRect.right + dp(0.5f),
            h * 0.32f,
            bodyRect.right + tipW,
            h * 0.68f
        )
        c.drawRoundRect(tipRect, dp(1f), dp(1f), fill)

        val pad = dp(2f)
        val inner = RectF(
            bodyRect.left + pad,
            bodyRect.top + pad,
            bodyRect.right - pad,
            bodyRect.bottom - pad
        )

        val ratio = p / 100f
        // Example: at 74 percent the fill ends 0.74 of the inner width from its left edge.
        val fillRight = inner.left + (inner.width() * ratio)

        // At 0 percent nothing is drawn inside, not even the charging glow.
        if (ratio > 0f) {
            if (charging) {
                // The translucent glow is drawn under the solid fill, so it shows only where the
                // phase runs past the level; at 74 percent it is visible only while the phase is
                // between 0.74 and 1.
                val animRight = inner.left + (inner.width() * chargingPhase)
                val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = Color.argb(0x66, 0x00, 0xFF, 0x00)
                }
                val glowRect = RectF(inner.left, inner.top, animRight, inner.bottom)
                c.drawRoundRect(glowRect, dp(2f), dp(2f), glow)
            }

            val fillRect = RectF(inner.left, inner.top, fillRight, inner.bottom)
            c.drawRoundRect(fillRect, dp(2f), dp(2f), fill)
        }

        return bmp
    }

    private fun initWarningPlayer() {
        // MediaPlayer.create returns null when it fails, which leaves warningPlayer null;
        // playWarningSound then tries to create it again.
        warningPlayer = MediaPlayer.create(this, R.raw.warning_sound).apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            isLooping = false
            // Rewinding on completion lets the next start() play the sound from the beginning.
            setOnCompletionListener { mp ->
                try { mp.seekTo(0) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Raises the music stream to its maximum because the warning plays on that stream; this runs
     * on create, on resume and before each warning.
     */
    private fun setMaxMediaVolume() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
    }

    /**
     * Plays the sound first, then shows the toast; when finishAfterSound is true, the exam ends
     * once playback completes.
     */
    private fun triggerCheatWarning(
        message: String = "Anda mencoba melakukan hal di luar aturan",
        isLong: Boolean = false,
        finishAfterSound: Boolean = false
    ) {
        playWarningSound(finishAfterSound)
        Toast.makeText(
            this,
            message,
            if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        ).show()
    }

    private fun playWarningSound(finishAfterSound: Boolean = false) {
        setMaxMediaVolume()
        if (warningPlayer == null) initWarningPlayer()
        val mp = warningPlayer ?: return
        try {
            if (finishAfterSound) {
                // Once a call asks for it, the end of playback ends the exam; later warnings that
                // don't end it keep that listener.
                exitAfterSound = true
                mp.setOnCompletionListener {
                    try { it.seekTo(0) } catch (_: Exception) {}
                    if (!isFinishing && !isExiting) forceExitImmediately()
                }
            } else if (!exitAfterSound) {
                mp.setOnCompletionListener {
                    try { it.seekTo(0) } catch (_: Exception) {}
                }
            }

            // A warning during playback restarts the sound from the beginning instead of playing a
            // second copy on top.
            if (mp.isPlaying) {
                mp.seekTo(0)
            } else {
                mp.start()
            }
        } catch (_: Exception) {
        }
    }

    private fun startExamLockTaskBestEffort() {
        // For an app that is not allowlisted, this asks the user to confirm screen pinning;
        // armAntiCheatAfterPinnedCheck polls until pinning takes effect.
        try { startLockTask() } catch (_: Exception) {}
    }

    private fun stopExamLockTaskSafe() {
        try { stopLockTask() } catch (_: Exception) {}
    }

    private fun showExitConfirmationDialog() {
        // Does nothing once an exit has begun; the dialog cannot be cancelled by back or an
        // outside tap.
        if (isFinishing || isExiting) return

        val dialog = AlertDialog.Builder(this)
            .setTitle("Keluar Ujian")
            .setMessage("Apakah Anda yakin ingin keluar dari Asesmen?")
            .setCancelable(false)
            .setPositiveButton("Ya, Keluar") { _, _ ->
                exitExamAndGuideUserToDisableDnd()
            }
            .setNegativeButton("Batal") { d, _ -> d.dismiss() }
            .create()

        dialog.show()

        // The dialog has its own window, so the activity's immersive flags do not cover it; they
        // are applied after show().
        @Suppress("DEPRECATION")
        dialog.window?.decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: the first press finds a large difference, shows the hint and stamps the
            // time; a second press within 2000 ms opens the dialog.
            val diff = System.currentTimeMillis() - backPressTime

            if (diff < BACK_PRESS_THRESHOLD) {
                showExitConfirmationDialog()
            } else {
                Toast.makeText(this, "Tekan kembali sekali lagi untuk keluar", Toast.LENGTH_SHORT).show()
                backPressTime = System.currentTimeMillis()
            }
            // Back is always consumed, so it never finishes the activity on its own.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
