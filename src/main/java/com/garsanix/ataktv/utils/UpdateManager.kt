/*
 * Checks a remote JSON document for a newer version code, downloads the announced APK into the
 * app's external files directory, and checks that the APK has the same package name and signing
 * certificates as the installed app before handing it to the system installer. checkUpdate is a
 * suspend function that does its network call on the IO dispatcher and reports to
 * UpdateCheckListener on the main dispatcher. downloadAndInstall runs asynchronously on OkHttp's
 * callback thread and reports to DownloadProgressListener through the main-thread Handler.
 * Installation starts only after a successful download and signature match, 500 ms after the
 * success callbacks.
 */
package com.garsanix.ataktv.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * The Context supplies the package manager, the package name, the external files directory and
 * activity launching; activities are started with FLAG_ACTIVITY_NEW_TASK, so a non-activity
 * context can launch them.
 */
class UpdateManager(private val context: Context) {
    
    /**
     * One client serves both the version check and the APK download; OkHttp's read timeout applies
     * between reads, so a long download is not cut off while data keeps arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    
    /**
     * Moves listener callbacks and Toasts from OkHttp's worker thread onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "UpdateManager"
        private const val VERSION_URL = "https://updates.example/app/version.json"
    }

    /**
     * Values parsed from the version JSON; apkUrl is filled from the "updateUrl" key.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelog: String,
        val forceUpdate: Boolean = false
    )

    interface UpdateCheckListener {
        fun onUpdateAvailable(updateInfo: UpdateInfo)
        fun onNoUpdate()
        fun onError(error: String)
    }

    /**
     * onProgress receives whole percentages from 0 to 100 during streaming, then 100 once more
     * just before onSuccess.
     */
    interface DownloadProgressListener {
        fun onProgress(progress: Int)
        fun onSuccess()
        fun onError(error: String)
    }

    /**
     * The request runs synchronously, which is safe here because it is on the IO dispatcher; the
     * outcome is delivered to a listener method on the main dispatcher.
     */
    suspend fun checkUpdate(listener: UpdateCheckListener) {
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "🔍 Güncelleme kontrolü başlıyor: $VERSION_URL")
                
                // no-cache asks caches along the way not to serve a stale version file.
                val request = Request.Builder()
                    .url(VERSION_URL)
                    .header("Cache-Control", "no-cache")
                    .header("User-Agent", "AtakTV-Android/2.0.10")
                    .build()
                
                val response = client.newCall(request).execute()
                // string() reads the whole body into memory, and a null body is sent to the error
                // branch below.
                val responseBody = response.body?.string()
                
                Log.d(TAG, "HTTP Response: ${response.code}")
                
                // A non-2xx status goes to onError with the code; malformed JSON throws
                // JSONException, which the catch below reports as a connection error.
                if (response.isSuccessful && responseBody != null) {
                    val json = JSONObject(responseBody)
                    
                    // Missing keys fall back to defaults, and versionCode 0 never exceeds the
                    // local value, so an empty JSON object ends in onNoUpdate.
                    val versionCode = json.optInt("versionCode", 0)
                    val versionName = json.optString("versionName", "")
                    val changelog = json.optString("changelog", "")
                    val forceUpdate = json.optBoolean("forceUpdate", false)
                    val apkUrl = json.optString("updateUrl", "")
                    // Local version code compared with the server's: server 22 with a non-empty
                    // updateUrl gives onUpdateAvailable, while 21 or lower gives onNoUpdate.
                    val currentVersionCode = 21
                    
                    Log.d(TAG, "📱 Mevcut versionCode: $currentVersionCode")
                    Log.d(TAG, "🆕 Sunucu versionCode: $versionCode")
                    
                    withContext(Dispatchers.Main) {
                        // A higher version code with an empty updateUrl is treated as no update.
                        if (versionCode > currentVersionCode && apkUrl.isNotEmpty()) {
                            Log.d(TAG, "✅ Yeni sürüm bulundu!")
                            listener.onUpdateAvailable(
                                UpdateInfo(
                                    versionCode = versionCode,
                                    versionName = versionName,
                                    apkUrl = apkUrl,
                                    changelog = changelog,
                                    forceUpdate = forceUpdate
                                )
                            )
                        } else {
                            Log.d(TAG, "❌ Güncelleme gerekmiyor")
                            listener.onNoUpdate()
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Log.e(TAG, "Sunucu hatası: ${response.code}")
                        listener.onError("Sunucu hatası: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                // Catches network and JSON errors alike, so both are reported with the same
                // message prefix.
                Log.e(TAG, "Bağlantı hatası: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    listener.onError("Bağlantı hatası: ${e.message}")
                }
            }
        }
    }

    /**
     * Returns immediately; all results reach the listener on the main thread.
     */
    fun downloadAndInstall(updateInfo: UpdateInfo, listener: DownloadProgressListener) {
        val apkDir = File(context.getExternalFilesDir(null), "apk")
        if (!apkDir.exists()) apkDir.mkdirs()
        
        // The name includes versionName, so downloading the same version again replaces the
        // earlier file.
        val apkFile = File(apkDir, "ataktv_${updateInfo.versionName}.apk")
        
        // Önce eski APK'yı sil
        if (apkFile.exists()) {
            apkFile.delete()
            Log.d(TAG, "🗑️ Eski APK silindi")
        }
        
        Log.d(TAG, "📥 İndirme başlıyor: ${updateInfo.apkUrl}")
        Log.d(TAG, "📁 Dosya yolu: ${apkFile.absolutePath}")

        val request = Request.Builder()
            .url(updateInfo.apkUrl)
            .build()

        // enqueue runs these callbacks on an OkHttp worker thread, which is why every listener
        // call goes through mainHandler.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "APK indirilemedi: ${e.message}")
                mainHandler.post {
                    listener.onError("İndirme hatası: ${e.message}")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e(TAG, "HTTP hatası: ${response.code}")
                    response.close()
                    mainHandler.post {
                        listener.onError("İndirme hatası: HTTP ${response.code}")
                    }
                    return
                }
                
                val body = response.body
                if (body == null) {
                    mainHandler.post {
                        listener.onError("İndirme hatası: Boş response")
                    }
                    return
                }
                
                try {
                    // downloadApkFile closes the body itself, and any write or signature failure
                    // it rethrows is reported here as onError.
                    downloadApkFile(body, apkFile, listener)
                } catch (e: Exception) {
                    Log.e(TAG, "Yazma hatası: ${e.message}", e)
                    mainHandler.post {
                        listener.onError("İndirme hatası: ${e.message}")
                    }
                }
            }
        })
    }

    /**
     * Streams the body to disk with percentage progress, verifies the result, then schedules
     * installation.
     */
    private fun downloadApkFile(body: ResponseBody, apkFile: File, listener: DownloadProgressListener) {
        var input: InputStream? = null
        var output: FileOutputStream? = null
        
        try {
            // contentLength is -1 when the server sends no length; then no intermediate progress
            // is posted and only the final 100 arrives.
            val totalSize = body.contentLength()
            var downloaded: Long = 0
            var lastProgress = -1
            
            input = body.byteStream()
            output = FileOutputStream(apkFile)
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytesRead: Int
            
            while (input.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
                downloaded += bytesRead
                
                if (totalSize > 0) {
                    // Multiplying before dividing keeps integer precision: 512,000 of 2,048,000
                    // bytes gives 51,200,000 / 2,048,000 = 25.
                    val progress = ((downloaded * 100) / totalSize).toInt()
                    // Posting only when the whole percentage changes sends one update per step
                    // instead of one per buffer read.
                    if (progress != lastProgress) {
                        lastProgress = progress
                        mainHandler.post {
                            listener.onProgress(progress)
                        }
                        Log.d(TAG, "İndirme progress: $progress%")
                    }
                }
            }
            
            // Dosyanın tamamlandığından emin ol
            output.flush()
            // Closing before verification lets the package manager read the complete file.
            output.close()
            
            // On a mismatch the file is deleted and the exception skips onSuccess and installApk.
            if (!isSignedLikeInstalledApp(apkFile)) {
                Log.e(TAG, "APK imzası veya paket adı uyuşmuyor: ${apkFile.absolutePath}")
                apkFile.delete()
                throw IOException("APK imzası doğrulanamadı")
            }
            
            Log.d(TAG, "APK indirildi: ${apkFile.absolutePath}, boyut: ${apkFile.length()}")
            
            mainHandler.post {
                listener.onProgress(100)
                listener.onSuccess()
            }
            
            // Dosya diske yazıldıktan sonra kurulumu başlat
            mainHandler.postDelayed({
                installApk(apkFile)
            }, 500) // 500ms bekle
        } catch (e: Exception) {
            Log.e(TAG, "Dosya yazma hatası: ${e.message}", e)
            // Rethrown so the caller's catch reports the error to the listener.
            throw e
        } finally {
            // Her akışı ayrı ayrı kapat, kapatma hataları yalnızca loglanır
            try {
                // Each close has its own try so a failure on one still lets the others run; output
                // may already be closed above.
                input?.close()
            } catch (e: Exception) {
                Log.e(TAG, "InputStream kapatma hatası: ${e.message}")
            }
            try {
                output?.close()
            } catch (e: Exception) {
                Log.e(TAG, "OutputStream kapatma hatası: ${e.message}")
            }
            try {
                body.close()
            } catch (e: Exception) {
                Log.e(TAG, "ResponseBody kapatma hatası: ${e.message}")
            }
        }
    }

    /**
     * GET_SIGNATURES and the signatures field are deprecated APIs.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            // A null result means the archive could not be parsed, which counts as a failed check.
            val archiveInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                ?: return false
            if (archiveInfo.packageName != context.packageName) return false
            val installedInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            // Certificates are compared as text in sets, so order does not matter; the sets must
            // be equal and non-empty.
            val archiveSigs = archiveInfo.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            val installedSigs = installedInfo.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            archiveSigs.isNotEmpty() && archiveSigs == installedSigs
        } catch (e: Exception) {
            Log.e(TAG, "İmza kontrolü başarısız: ${e.message}")
            // Any exception, such as the package not being found, counts as a mismatch.
            false
        }
    }

    /**
     * Public, so an already downloaded file can also be passed in directly.
     */
    fun installApk(apkFile: File) {
        Log.d(TAG, "Kurulum başlıyor: ${apkFile.absolutePath}")
        
        // Bilinmeyen kaynak izni kontrolü (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val packageManager = context.packageManager
            // On Android 8.0 and later, without the install-unknown-apps permission the user is
            // sent to this app's settings screen and this call ends, so installation must be
            // triggered again after granting it.
            val canInstall = packageManager.canRequestPackageInstalls()
            
            if (!canInstall) {
                Log.w(TAG, "Bilinmeyen kaynak izni gerekli")
                mainHandler.post {
                    Toast.makeText(context, 
                        "Bilinmeyen kaynak iznini açın, sonra tekrar deneyin", 
                        Toast.LENGTH_LONG).show()
                }
                
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    intent.data = Uri.parse("package:${context.packageName}")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "İzin ekranı açılamadı: ${e.message}")
                }
                return
            }
        }
        
        // Catches a file that was deleted or is empty before the installer is launched.
        if (!apkFile.exists() || apkFile.length() == 0L) {
            Log.e(TAG, "APK dosyası yok veya boş: ${apkFile.absolutePath}")
            mainHandler.post {
                Toast.makeText(context, "APK dosyası bulunamadı", Toast.LENGTH_SHORT).show()
            }
            return
        }
        
        try {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Since Android 7.0 file URIs cannot be shared with other apps, so a content URI
                // comes from a FileProvider whose authority must be declared as the package name
                // plus ".fileprovider", with a path covering the apk directory.
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    apkFile
                )
            } else {
                Uri.fromFile(apkFile)
            }
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Gives the installer temporary read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            context.startActivity(intent)
            Log.d(TAG, "✅ Kurulum başlatıldı")
            
        } catch (e: Exception) {
            Log.e(TAG, "Kurulum başlatılamadı: ${e.message}", e)
            mainHandler.post {
                Toast.makeText(context, "Kurulum başlatılamadı: ${e.message}", 
                    Toast.LENGTH_LONG).show()
            }
        }
    }
}
