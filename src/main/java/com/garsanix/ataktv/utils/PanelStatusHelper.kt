/*
 * Checks a PIN against a remote panel over HTTP and keeps a local lockout in shared preferences.
 * checkPanelPin first refuses locally while a stored ban time is in the future, otherwise it sends
 * the PIN as query parameters asynchronously and posts the result to the main thread. A success
 * stores the PIN and resets the counters, while five wrong manual entries set a 15-minute ban.
 * getSavedPin and clearSavedPin read and drop the PIN stored by a successful check.
 */
package com.garsanix.ataktv.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.math.ceil

object PanelStatusHelper {

    private const val PREFS_NAME = "atak_security_prefs"
    private const val KEY_ATTEMPTS = "remaining_attempts"
    private const val KEY_BAN_TIME = "ban_timestamp"
    private const val KEY_SAVED_PIN = "saved_pin"

    private const val BASE_URL = "https://pin-panel.example/"

    /**
     * One client is shared by every call, so its connection pool and threads are reused.
     */
    private val client = OkHttpClient()

    fun checkPanelPin(
        context: Context,
        pin: String,
        isAutoCheck: Boolean = false,
        callback: PinCheckCallback
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val banTime = prefs.getLong(KEY_BAN_TIME, 0)
        val currentTime = System.currentTimeMillis()

        // A ban time of 0, the default and the value written on success, is always in the past, so
        // there is no ban.
        if (banTime > currentTime) {
            // Partial minutes round up: 61,000 ms left gives 1.02, reported as 2 minutes.
            val remainingMinutes = ceil((banTime - currentTime) / (1000.0 * 60)).toInt()
            callback.onBanned(remainingMinutes)
            return
        }

        // toHttpUrlOrNull returns null when the base cannot be parsed, which leaves url null and
        // ends in onError.
        val urlBuilder = BASE_URL.toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("action", "check_pin")
            ?.addQueryParameter("pin", pin)

        val url = urlBuilder?.build()
        if (url == null) {
            callback.onError("Geçersiz URL adresi.")
            return
        }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "AtakTV-AndroidClient")
            .build()

        // enqueue returns at once; the outcome arrives on an OkHttp worker thread and is posted to
        // the main looper.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post {
                    callback.onError("Sunucu bağlantısı başarısız.")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read and trimmed on the worker thread before posting, so a trailing
                // newline does not break the exact comparisons below.
                val bodyString = response.body?.string()?.trim() ?: ""

                Handler(Looper.getMainLooper()).post {
                    if (!response.isSuccessful) {
                        callback.onError("Hata Kodu: ${response.code}")
                        return@post
                    }

                    if (bodyString.startsWith("SUCCESS:")) {
                        // Self-Healing: Panel başarılıysa hem ban hem hata sayaçlarını TAMAMEN temizle
                        prefs.edit()
                            .putString(KEY_SAVED_PIN, pin)
                            .putInt(KEY_ATTEMPTS, 5)
                            .putLong(KEY_BAN_TIME, 0)
                            .apply()

                        // Everything after the prefix is the version, so a body of just "SUCCESS:"
                        // gives an empty version.
                        val version = bodyString.substringAfter("SUCCESS:")
                        callback.onSuccess(version)
                    } else if (bodyString == "WRONG_PIN") {
                        if (isAutoCheck) {
                            // OTOMATİK KONTROLDÜR.
                            // Şifreyi unut, deneme hakkı düşürme.
                            clearSavedPin(context)
                            // Manual wrong entries always report at least 1, so -1 can only come
                            // from the automatic path.
                            callback.onWrongPassword(-1) // -1 özel bir anlama gelecek
                        } else {
                            // MANUEL GİRİŞTİR. Deneme hakkı düşülür, bitince engel konur.
                            val remainingAttempts = prefs.getInt(KEY_ATTEMPTS, 5) - 1
                            if (remainingAttempts <= 0) {
                                // 15 minutes is 900,000 ms; the counter goes back to 5 so the user
                                // gets five tries again once the ban ends.
                                val banExpireTime = System.currentTimeMillis() + (15 * 60 * 1000)
                                prefs.edit()
                                    .putLong(KEY_BAN_TIME, banExpireTime)
                                    .putInt(KEY_ATTEMPTS, 5)
                                    .apply()
                                callback.onBanned(15)
                            } else {
                                prefs.edit().putInt(KEY_ATTEMPTS, remainingAttempts).apply()
                                callback.onWrongPassword(remainingAttempts)
                            }
                        }
                    } else if (bodyString == "PANEL_CLOSED") {
                        callback.onError("Girişler geçici olarak kapatılmıştır.")
                    } else {
                        callback.onError("Sunucudan bilinmeyen bir yanıt geldi.")
                    }
                }
            }
        })
    }

    /**
     * Network outcomes arrive on the main thread, but the ban and invalid-URL paths call back
     * synchronously on the caller's thread.
     */
    interface PinCheckCallback {
        fun onSuccess(version: String)
        fun onWrongPassword(remainingAttempts: Int)
        fun onBanned(minutesRemaining: Int)
        fun onError(errorMsg: String)
    }

    // --- Kayıtlı Şifreyi Temizle ---
    // Sessiz doğrulama (silent check) başarısız olduğunda çağrılır.
    fun clearSavedPin(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_SAVED_PIN).apply()
    }

    fun getSavedPin(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SAVED_PIN, null)
    }
}
