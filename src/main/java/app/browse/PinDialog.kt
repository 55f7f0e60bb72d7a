/*
 * Shows a dialog that collects a four-digit PIN from the on-screen keypad or from remote and
 * keyboard keys, checks it through PanelStatusHelper.checkPanelPin, and then calls onSuccess or
 * onCancel. On creation, a saved PIN is checked first with the keypad hidden, and each callback
 * decides whether to reveal the keypad. Typed PINs go through onSubmitClicked, which passes
 * results to PinResultHandler. enteredPin, focusIndex, digitViews and lockTimer are shared by
 * every path, and onKeyDown also reads the emoji in statusText to decide whether to handle keys.
 */
package app.browse

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.garsanix.ataktv.R
import com.garsanix.ataktv.utils.PanelStatusHelper

/**
 * onSuccess runs after a passing check, just before dismiss; onCancel runs from the cancel button
 * or back press.
 */
class PinDialog(
    context: Context,
    private val onSuccess: () -> Unit,
    private val onCancel: () -> Unit
) : Dialog(context) {

    // --- UI Elemanları ---
    private lateinit var pinDisplay: TextView
    private lateinit var statusText: TextView
    private lateinit var numpadLayout: LinearLayout
    /**
     * Only one lockout countdown runs at a time; it is cancelled before being replaced and when
     * the window detaches.
     */
    private var lockTimer: CountDownTimer? = null 

    /**
     * This is an index into digitViews. The focus listener updates it, and D-pad navigation reads
     * it.
     */
    private var focusIndex = 0
    private var enteredPin = ""
    private val maxPinLength = 4
    /**
     * Holds the keys in grid order: 1-9, Del, 0, Submit, three per row, so index 4 is button 5.
     * Only ids that are found get added, so a missing view would shift every later index.
     */
    private val digitViews = mutableListOf<TextView>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_pin)
        setCancelable(true)
        setCanceledOnTouchOutside(false)

        pinDisplay = findViewById(R.id.tvPinDisplay)
        statusText = findViewById(R.id.tvStatus)
        // Takes the grandparent of btn0, which assumes btn0 sits in a row inside the numpad
        // LinearLayout; the cast fails for any other nesting.
        numpadLayout = findViewById<TextView>(R.id.btn0).parent.parent as LinearLayout

        // This must run before any requestFocusAt, because requestFocusAt does nothing while
        // digitViews is empty.
        bindDigitViews()

        val savedPin = PanelStatusHelper.getSavedPin(context)

        // The keypad stays hidden while the saved PIN is checked, and the callbacks below reveal
        // it again, except when entry is closed.
        if (savedPin != null) {
            numpadLayout.visibility = View.GONE
            pinDisplay.text = "• • • •"
            statusText.text = "🔄 Oturum kontrol ediliyor..."

            PanelStatusHelper.checkPanelPin(context, savedPin, true, object : PanelStatusHelper.PinCheckCallback {
                override fun onBanned(minutes: Int) {
                    numpadLayout.visibility = View.VISIBLE
                    startLockout(minutes)
                }
                override fun onError(errorMsg: String) {
                    // An error containing "kapatılmıştır" or "CLOSED" keeps the keypad hidden and
                    // puts 🚫 in the status, so onKeyDown then passes every key to the default
                    // handling.
                    if (errorMsg.contains("kapatılmıştır") || errorMsg.contains("CLOSED")) {
                        numpadLayout.visibility = View.GONE
                        statusText.text = "🚫 Girişler geçici olarak kapatılmıştır!"
                        statusText.setTextColor(Color.parseColor("#EF9A9A"))
                        pinDisplay.text = "🔒 KİLİTLİ"
                    } else {
                        numpadLayout.visibility = View.VISIBLE
                        statusText.text = "⚠️ Hata: $errorMsg"
                        requestFocusAt(0)
                    }
                }
                // The saved-PIN path dismisses at once, unlike the typed path, which waits 500 ms.
                override fun onSuccess(version: String) {
                    this@PinDialog.onSuccess()
                    dismiss()
                }
                // Here a rejected saved PIN clears the entry and asks for a new PIN instead of
                // showing remaining attempts.
                override fun onWrongPassword(remainingAttempts: Int) {
                    numpadLayout.visibility = View.VISIBLE
                    statusText.text = "⚠️ Giriş şifresi güncellenmiş! Lütfen yeni şifreyi girin."
                    statusText.setTextColor(Color.parseColor("#EF9A9A"))
                    enteredPin = ""
                    updatePinDisplay()
                    requestFocusAt(0)
                }
            })
        } else {
            // Numpad Focus Yönlendirmesi (Layout çizilince çalıştır)
            numpadLayout.post { requestInitialFocus() }
        }

        // Listeners are bound on both paths, so a keypad revealed later by a callback already
        // works.
        bindKeypadListeners()
        findViewById<TextView>(R.id.btnCancel)?.setOnClickListener { onCancelClicked(it) }

        // On the saved-PIN path, the "• • • •" placeholder stays until a callback resets the
        // display.
        if (savedPin == null) {
            updatePinDisplay()
        }
    }

    /**
     * Stopping the timer here keeps onTick and onFinish from writing to views after the window is
     * gone.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lockTimer?.cancel() // Pencere kapandığında geri sayımı durdurur
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // During a lockout or closed state, the status holds 🚫 or 🔒, so D-pad and digit keys get
        // only the default handling.
        if (statusText.text.toString().contains("🚫")) return super.onKeyDown(keyCode, event) 
        if (statusText.text.toString().contains("🔒")) return super.onKeyDown(keyCode, event) 

        return when (keyCode) {
            // Up moves back one row and only works from the second row on; for example, index 4
            // (5) goes to 1 (2).
            KeyEvent.KEYCODE_DPAD_UP -> if (focusIndex >= 3) { requestFocusAt(focusIndex - 3); true } else super.onKeyDown(keyCode, event)
            // With 12 keys, any index below 9 moves down one row; for example, 7 (8) goes to 10
            // (0).
            KeyEvent.KEYCODE_DPAD_DOWN -> if (focusIndex < digitViews.size - 3) { requestFocusAt(focusIndex + 3); true } else super.onKeyDown(keyCode, event)
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left is refused in the first column, indexes 0, 3, 6 and 9.
                if (focusIndex > 0 && focusIndex != 0 && focusIndex != 3 && focusIndex != 6 && focusIndex != 9) { requestFocusAt(focusIndex - 1); true }
                else super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right is refused in the last column, indexes 2, 5, 8 and 11.
                if (focusIndex < digitViews.size - 1 && focusIndex != 2 && focusIndex != 5 && focusIndex != 8 && focusIndex != 11) { requestFocusAt(focusIndex + 1); true }
                else super.onKeyDown(keyCode, event)
            }
            else -> {
                val input = when (keyCode) {
                    KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> "0"
                    KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> "1"
                    KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> "2"
                    KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> "3"
                    KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> "4"
                    KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> "5"
                    KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> "6"
                    KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> "7"
                    KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> "8"
                    KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> "9"
                    else -> null
                }

                // Digits beyond four are consumed but ignored. The fourth digit clicks Submit
                // automatically, which the on-screen digit buttons do not do.
                if (input != null) {
                    if (enteredPin.length < maxPinLength) {
                        enteredPin += input
                        updatePinDisplay()
                        if (enteredPin.length == maxPinLength) findViewById<TextView>(R.id.btnSubmit)?.performClick()
                    }
                    true
                } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                    if (enteredPin.isNotEmpty()) {
                        enteredPin = enteredPin.dropLast(1)
                        updatePinDisplay()
                        true
                    } else super.onKeyDown(keyCode, event)
                } else super.onKeyDown(keyCode, event)
            }
        }
    }

    /**
     * onCancel is called before the dialog closes.
     */
    override fun onBackPressed() {
        onCancel()
        super.onBackPressed()
    }

    /**
     * Passing true to setDigitsEnabled disables the keys for the whole countdown.
     */
    private fun startLockout(minutes: Int) {
        setDigitsEnabled(true)
        lockTimer?.cancel()
        statusText.setTextColor(Color.parseColor("#EF9A9A"))
        
        // For example, minutes=2 gives 120000 ms, and with 75000 ms left a tick shows "1d 15s".
        // onFinish re-enables the keys, restores the prompt and clears the PIN.
        lockTimer = object : CountDownTimer(minutes * 60 * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                statusText.text = "🚫 Bekleyin: ${seconds / 60}d ${seconds % 60}s"
            }
            override fun onFinish() {
                setDigitsEnabled(false)
                statusText.text = "Lütfen Giriş Şifresini Yazın"
                statusText.setTextColor(Color.parseColor("#888888"))
                enteredPin = ""
                updatePinDisplay()
                requestFocusAt(0)
            }
        }.start()
    }

    /**
     * Handles results for typed PINs. As a nested class it can reach the dialog's private views
     * and state through the reference it holds.
     */
    private class PinResultHandler(private val dialog: PinDialog) : PanelStatusHelper.PinCheckCallback {
        override fun onBanned(minutes: Int) {
            dialog.startLockout(minutes)
        }

        override fun onError(errorMsg: String) {
            // The keys are re-enabled first; a closed-state error then disables them again and
            // hides the keypad.
            dialog.setDigitsEnabled(false)
            dialog.statusText.text = "⚠️ Hata: $errorMsg"
            dialog.statusText.setTextColor(Color.parseColor("#EF9A9A"))
            
            if (errorMsg.contains("kapatılmıştır") || errorMsg.contains("CLOSED")) {
                dialog.setDigitsEnabled(true)
                dialog.numpadLayout.visibility = View.GONE
                dialog.pinDisplay.text = "🔒 KİLİTLİ"
            } else {
                dialog.requestFocusAt(0)
            }
        }

        /**
         * A wrong PIN re-enables the keys, shows the remaining attempts, clears the entry and
         * moves focus to the first key.
         */
        override fun onWrongPassword(remainingAttempts: Int) {
            dialog.setDigitsEnabled(false)
            dialog.statusText.text = "❌ Hatalı! Kalan Hak: $remainingAttempts"
            dialog.statusText.setTextColor(Color.parseColor("#EF9A9A"))
            dialog.enteredPin = ""
            dialog.updatePinDisplay()
            dialog.requestFocusAt(0)
        }

        override fun onSuccess(version: String) {
            dialog.statusText.text = "✅ Başarılı!"
            dialog.statusText.setTextColor(Color.parseColor("#81C784"))
            // The 500 ms delay on the main looper lets the success text show before the dialog
            // closes.
            Handler(Looper.getMainLooper()).postDelayed({ completeSuccess(dialog) }, 500)
        }

        private fun completeSuccess(dialog: PinDialog) {
            dialog.onSuccess()
            dialog.dismiss()
        }
    }

    /**
     * For example, enteredPin "12" shows as "• • - -", because trim drops the trailing space.
     */
    private fun updatePinDisplay() {
        val sb = StringBuilder()
        for (i in 0 until maxPinLength) { if (i < enteredPin.length) sb.append("• ") else sb.append("- ") }
        pinDisplay.text = sb.toString().trim()
    }

    private fun onCancelClicked(view: View) { onCancel(); dismiss() }

    /**
     * Fewer than four digits only shows a warning. Otherwise the keys are disabled until
     * PinResultHandler answers; after success they stay disabled until dismiss.
     */
    private fun onSubmitClicked(view: View) {
        if (enteredPin.length < maxPinLength) {
            statusText.text = "⚠️ Şifre eksik!"
            statusText.setTextColor(Color.parseColor("#EF9A9A"))
            return
        }
        statusText.text = "🔄 Kontrol ediliyor..."
        statusText.setTextColor(Color.parseColor("#888888"))
        setDigitsEnabled(true)
        PanelStatusHelper.checkPanelPin(context, enteredPin, false, PinResultHandler(this))
    }

    /**
     * A click beyond four digits is ignored, and a full PIN is not submitted from here.
     */
    private fun onDigitClicked(digit: String, view: View) {
        if (enteredPin.length >= maxPinLength) {
            return
        }
        enteredPin += digit
        updatePinDisplay()
    }

    private fun onDigitFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            focusIndex = digitViews.indexOf(view)
        }
    }

    private fun onBackspaceClicked(view: View) {
        if (enteredPin.isEmpty()) {
            return
        }
        enteredPin = enteredPin.dropLast(1)
        updatePinDisplay()
    }

    // true: tuşları devre dışı bırakır ve odağı temizler, false: tuşları etkinleştirir
    private fun setDigitsEnabled(enabled: Boolean) {
        // Del and Submit are included, but btnCancel is not, so this method never disables the
        // cancel button.
        val digitIds = listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9, R.id.btnDel, R.id.btnSubmit)
        for (id in digitIds) {
            val btn = findViewById<TextView>(id) ?: continue
            btn.isEnabled = !enabled
        }
        // Clearing focus when disabling stops a disabled key from keeping D-pad focus.
        if (enabled) {
            for (btn in digitViews) {
                btn.clearFocus()
            }
        }
    }

    private fun bindDigitViews() {
        // This order sets the grid indexes used for navigation, and it differs from the digit
        // mapping in bindKeypadListeners.
        val ids = listOf(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9, R.id.btnDel, R.id.btn0, R.id.btnSubmit)
        for (id in ids) {
            val view = findViewById<TextView>(id) ?: continue
            digitViews.add(view)
            view.isFocusable = true
            view.isFocusableInTouchMode = true
        }
        for (view in digitViews) {
            // The listener keeps focusIndex correct when focus moves by touch or by the system
            // rather than by onKeyDown.
            view.onFocusChangeListener = android.view.View.OnFocusChangeListener { focusedView, hasFocus -> onDigitFocusChanged(focusedView, hasFocus) }
        }
    }

    /**
     * Posting lets the focus request run after pending layout and enable changes.
     */
    private fun requestFocusAt(index: Int) {
        if (digitViews.isEmpty() || index >= digitViews.size) {
            return
        }
        numpadLayout.post { focusDigitAt(index) }
    }

    private fun requestInitialFocus() {
        requestFocusAt(0)
    }

    /**
     * If the requested key is disabled, focus goes to the first enabled key; if no key is enabled,
     * nothing gets focus.
     */
    private fun focusDigitAt(index: Int) {
        val view = digitViews[index]
        if (view.isEnabled) {
            view.requestFocus()
            return
        }
        val firstEnabled = digitViews.firstOrNull { it.isEnabled }
        firstEnabled?.requestFocus()
    }

    /**
     * Maps each digit button to the digit it appends, while Del and Submit get their own handlers.
     */
    private fun bindKeypadListeners() {
        val digitButtons = listOf(
            R.id.btn0 to "0", R.id.btn1 to "1", R.id.btn2 to "2",
            R.id.btn3 to "3", R.id.btn4 to "4", R.id.btn5 to "5",
            R.id.btn6 to "6", R.id.btn7 to "7", R.id.btn8 to "8",
            R.id.btn9 to "9"
        )
        for (pair in digitButtons) {
            val view = findViewById<TextView>(pair.first) ?: continue
            view.setOnClickListener { onDigitClicked(pair.second, it) }
        }
        findViewById<TextView>(R.id.btnDel)?.setOnClickListener { onBackspaceClicked(it) }
        findViewById<TextView>(R.id.btnSubmit)?.setOnClickListener { onSubmitClicked(it) }
    }
}
