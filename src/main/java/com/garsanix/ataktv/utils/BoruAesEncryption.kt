/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding, using a key and IV taken as
 * strings from SecurityHelper on first use and then reused. Any failure is logged and turned into
 * an empty string, so callers cannot tell a failed decryption from empty plaintext.
 */
package com.garsanix.ataktv.utils

import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object BoruAesEncryption {

    private const val TAG = "BoruAesEncryption"

    private val aesKey: String by lazy {
        SecurityHelper.getBoruAesKeyFromNative()
    }

    private val aesIv: String by lazy {
        SecurityHelper.getBoruAesIvFromNative()
    }

    fun decrypt(encryptedData: String): String {
        return try {
            // The key and IV are the UTF-8 bytes of those strings, so AES needs them to encode to
            // 16, 24 or 32 key bytes and 16 IV bytes, or init throws and the catch returns an
            // empty string.
            val secretKey = SecretKeySpec(aesKey.toByteArray(Charsets.UTF_8), "AES")
            val ivSpec = IvParameterSpec(aesIv.toByteArray(Charsets.UTF_8))

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

            val decodedBytes = Base64.decode(encryptedData, Base64.DEFAULT)
            val decryptedObj = cipher.doFinal(decodedBytes)
            String(decryptedObj, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Boru AES çözme hatası: ${e.message}")
            ""
        }
    }
}
