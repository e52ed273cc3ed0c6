/*
 * Shows the splash layout, then after 1500 ms on the main thread opens PreparationActivity and
 * finishes itself so the splash is not left in the task.
 */
package id.sch.smkn1pangandaran.exambro

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen)
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(this, PreparationActivity::class.java)
            startActivity(intent)
            finish()
        }, 1500) // 1500 ms = durasi splash
    }
}
