/*
 * Runs the settings screen of a TV app, where each of three buttons opens a confirmation dialog
 * and, on confirmation, clears caches. Each confirmed action follows the same path: it disables
 * every button through setBusy, does its clearing on the IO dispatcher inside lifecycleScope, then
 * reports through showStatus. showStatus shares one main-thread handler that hides the message
 * after 3 s. The full clear also wipes the cache directory and restarts the app instead of
 * re-enabling the buttons. On open, the cache directory size is computed in the background, and
 * focus listeners make the buttons work with a D-pad.
 */
package com.garsanix.ataktv

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.garsanix.ataktv.data.ChannelRepository
import com.garsanix.ataktv.data.SeriesRepository
import com.garsanix.ataktv.utils.PreferencesManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    private lateinit var clearCacheButton: Button
    private lateinit var clearM3uCacheButton: Button
    private lateinit var reloadM3uButton: Button
    private lateinit var backButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var cacheSizeText: TextView
    private lateinit var statusText: TextView
    /**
     * This one handler is shared by every showStatus call, so a pending hide can be cancelled. It
     * is bound to the main looper, so hideStatus touches the view on the UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())

    private lateinit var preferencesManager: PreferencesManager

    /**
     * bindViews must run first, because every later step reads the lateinit view fields and would
     * throw UninitializedPropertyAccessException if they were unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        preferencesManager = PreferencesManager(this)

        bindViews()
        // Returns at once; the size label is filled in later, when the background calculation
        // finishes.
        loadCacheSize()

        bindClickListeners()
        setupFocus()
    }

    /**
     * Bind all view references from the layout.
     */
    private fun bindViews() {
        clearCacheButton = findViewById(R.id.btnClearCache)
        clearM3uCacheButton = findViewById(R.id.btnClearM3UCache)
        reloadM3uButton = findViewById(R.id.btnReloadM3U)
        backButton = findViewById(R.id.btnBack)
        progressBar = findViewById(R.id.progressBar)
        cacheSizeText = findViewById(R.id.tvCacheSize)
        statusText = findViewById(R.id.tvStatus)
    }

    /**
     * Wire click handlers for all actions on the screen.
     */
    private fun bindClickListeners() {
        clearCacheButton.setOnClickListener { onClearCacheClick(it) }
        clearM3uCacheButton.setOnClickListener { onClearM3uCacheClick(it) }
        reloadM3uButton.setOnClickListener { onReloadM3uClick(it) }
        backButton.setOnClickListener { onBackClick(it) }
    }

    private fun setupFocus() {
        // The list exists only so that one loop can attach the same focus behaviour to all four
        // buttons.
        val buttons = listOf(clearCacheButton, clearM3uCacheButton, reloadM3uButton, backButton)
        
        for (button in buttons) {
            button.isFocusable = true
            // Focus in touch mode lets the requestFocus call at the end give the first button
            // focus even when the device is in touch mode.
            button.isFocusableInTouchMode = true
            
            // Add focus change listener for visual feedback
            button.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Focused state - scale up with animation
                    button.animate()
                        .scaleX(1.05f)
                        .scaleY(1.05f)
                        .setDuration(150)
                        .start()
                    button.setBackgroundResource(R.drawable.tv_button_focus)
                } else {
                    // Unfocused state - scale down with animation
                    button.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                    button.setBackgroundResource(R.drawable.tv_button_bg)
                }
            }
        }
        
        // Set initial focus to first button
        clearCacheButton.requestFocus()
    }

    /**
     * The view argument is not read. These methods only bridge the listeners to the dialogs.
     */
    fun onClearCacheClick(view: View) {
        showClearCacheDialog()
    }

    fun onClearM3uCacheClick(view: View) {
        showClearM3uCacheDialog()
    }

    fun onReloadM3uClick(view: View) {
        showReloadM3uDialog()
    }

    fun onBackClick(view: View) {
        finish()
    }

    private fun showClearCacheDialog() {
        AlertDialog.Builder(this)
            .setTitle("Önbelleği Temizle")
            .setMessage("Tüm uygulama önbelleği temizlenecek ve uygulama yeniden başlatılacak. Devam etmek istiyor musunuz?")
            .setPositiveButton("Evet") { _, _ ->
                onClearCacheConfirmed()
            }
            .setNegativeButton("İptal", null)
            .show()
    }

    /**
     * The progress bar, disabled buttons and status text appear before the coroutine starts, so a
     * second tap can't start another clear while one is running.
     */
    private fun onClearCacheConfirmed() {
        setBusy(true)
        statusText.text = "Önbellek temizleniyor..."
        statusText.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                // The steps run in order. If any step throws, the later ones are skipped, and the
                // catch block re-enables the buttons and shows the exception message in red.
                withContext(Dispatchers.IO) {
                    // Clear app cache directory
                    cacheDir.deleteRecursively()

                    // Clear M3U cache
                    preferencesManager.clearM3UCache()

                    // Clear series cache
                    SeriesRepository(this@SettingsActivity).clearAllCache()

                    // Clear in-memory caches
                    ChannelRepository.clearAllCaches()
                    MainMenuActivity.clearFeaturedCache()
                }

                // On success the buttons stay disabled, because the screen is about to be replaced
                // by the restart.
                withContext(Dispatchers.Main) {
                    showStatus("✓ Önbellek temizlendi! Uygulama yeniden başlatılıyor...")

                    // The 1500 ms delay leaves the message on screen before the restart; the 3000
                    // ms auto-hide would not yet have fired. This handler is separate from
                    // statusHandler, so showStatus does not cancel it.
                    Handler(Looper.getMainLooper()).postDelayed({
                        restartApp()
                    }, 1500)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    setBusy(false)
                    showStatus("✗ Hata: ${e.message}", isSuccess = false)
                }
            }
        }
    }

    private fun showClearM3uCacheDialog() {
        AlertDialog.Builder(this)
            .setTitle("M3U Önbelleğini Temizle")
            .setMessage("Sadece M3U listelerinin önbelleği temizlenecek. Devam etmek istiyor musunuz?")
            .setPositiveButton("Evet") { _, _ ->
                onClearM3uCacheConfirmed()
            }
            .setNegativeButton("İptal", null)
            .show()
    }

    /**
     * Only the M3U preference cache and the in-memory caches are cleared. The cache directory and
     * the series cache are kept, so the app goes on running and the buttons are re-enabled.
     */
    private fun onClearM3uCacheConfirmed() {
        setBusy(true)
        statusText.text = "M3U önbelleği temizleniyor..."
        statusText.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    preferencesManager.clearM3UCache()
                    ChannelRepository.clearAllCaches()
                    MainMenuActivity.clearFeaturedCache()
                }

                withContext(Dispatchers.Main) {
                    setBusy(false)
                    showStatus("✓ M3U önbelleği temizlendi! Ana ekrana dönüp tekrar girin.")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    setBusy(false)
                    showStatus("✗ Hata: ${e.message}", isSuccess = false)
                }
            }
        }
    }

    private fun showReloadM3uDialog() {
        AlertDialog.Builder(this)
            .setTitle("M3U Listelerini Yenile")
            .setMessage("M3U listeleri yenilenecek. Devam etmek istiyor musunuz?")
            .setPositiveButton("Evet") { _, _ ->
                onReloadM3uConfirmed()
            }
            .setNegativeButton("İptal", null)
            .show()
    }

    /**
     * Runs the same three clearing calls as the M3U-cache action and fetches nothing itself; only
     * the status texts differ.
     */
    private fun onReloadM3uConfirmed() {
        setBusy(true)
        statusText.text = "M3U listeleri yenileniyor..."
        statusText.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    preferencesManager.clearM3UCache()
                    ChannelRepository.clearAllCaches()
                    MainMenuActivity.clearFeaturedCache()
                }

                withContext(Dispatchers.Main) {
                    setBusy(false)
                    showStatus("✓ M3U listeleri yenilendi! Ana ekrana dönüp tekrar girin.")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    setBusy(false)
                    showStatus("✗ Hata: ${e.message}", isSuccess = false)
                }
            }
        }
    }

    /**
     * Toggle busy UI state (progress bar visibility and button enabled state).
     */
    private fun setBusy(isBusy: Boolean) {
        // GONE rather than INVISIBLE, so the bar takes no layout space while idle.
        progressBar.visibility = if (isBusy) View.VISIBLE else View.GONE
        clearCacheButton.isEnabled = !isBusy
        clearM3uCacheButton.isEnabled = !isBusy
        reloadM3uButton.isEnabled = !isBusy
        backButton.isEnabled = !isBusy
    }

    private fun showStatus(message: String, isSuccess: Boolean = true) {
        statusText.text = message
        // Green is used for success and red for errors, chosen by isSuccess.
        statusText.setTextColor(
            if (isSuccess) android.graphics.Color.parseColor("#4CAF50")
            else android.graphics.Color.parseColor("#F44336")
        )
        statusText.visibility = View.VISIBLE

        // Every call restarts the 3 s timer, so an earlier one can't hide a newer status.
        statusHandler.removeCallbacksAndMessages(null)
        // After 3000 ms the status text is hidden; the removeCallbacksAndMessages call just above
        // resets this timer on each call.
        statusHandler.postDelayed({
            hideStatus()
        }, 3000)
    }

    private fun hideStatus() {
        statusText.visibility = View.GONE
    }

    /**
     * Runs once, from onCreate; the label is not updated after a clear.
     */
    private fun loadCacheSize() {
        lifecycleScope.launch {
            val size = withContext(Dispatchers.IO) {
                calculateCacheSize()
            }
            cacheSizeText.text = "Önbellek Boyutu: $size"
        }
    }

    /**
     * The function switches to IO itself, so the IO switch in loadCacheSize around it changes
     * nothing.
     */
    private suspend fun calculateCacheSize(): String {
        return withContext(Dispatchers.IO) {
            // Calculate app cache directory size
            fun directorySize(dir: File): Long {
                // Sizes are summed recursively. For example, a directory holding a 2048-byte file
                // and a subdirectory with a 512-byte file gives 2560.
                var dirSize = 0L
                if (dir.isDirectory) {
                    // listFiles returns null when the directory can't be read; such a directory
                    // then counts as 0 bytes.
                    dir.listFiles()?.forEach { file ->
                        dirSize += directorySize(file)
                    }
                } else {
                    // File.length returns 0 for a path that no longer exists, so a file deleted
                    // during the walk adds nothing.
                    dirSize = dir.length()
                }
                return dirSize
            }

            val size = directorySize(cacheDir)

            // Format size
            when {
                // Binary units are checked from the largest down: 1536 bytes gives "1.50 KB", 1023
                // gives "1023 B", and 3145728 gives "3.00 MB". format uses the default locale, so
                // the decimal separator may be a comma.
                size >= 1024 * 1024 * 1024 -> "%.2f GB".format(size / (1024.0 * 1024.0 * 1024.0))
                size >= 1024 * 1024 -> "%.2f MB".format(size / (1024.0 * 1024.0))
                size >= 1024 -> "%.2f KB".format(size / 1024.0)
                else -> "$size B"
            }
        }
    }

    /** Recursively delete a directory or file. */
    private fun File.deleteRecursively() {
        // Children are removed first, because File.delete does not remove a directory that still
        // has entries. The Boolean results are not checked, so an entry that can't be deleted does
        // not stop the rest.
        if (isDirectory) {
            listFiles()?.forEach { it.deleteRecursively() }
        }
        // The receiver is deleted last as well, so calling this on cacheDir removes the directory
        // itself.
        delete()
    }

    /** Restart the app by launching the start activity and finishing current ones. */
    private fun restartApp() {
        // Builds the launcher intent of this same package. CLEAR_TOP plus finishAffinity closes
        // this task's activities, so the app starts fresh from its entry screen.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finishAffinity() // Close all activities
    }

    // Back key closes the screen
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // The back key closes the screen directly. Every other key, including D-pad navigation
        // between the focusable buttons, goes to the default handling.
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> {
                finish()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
