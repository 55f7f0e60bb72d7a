package com.garsanix.ataktv.data

import okhttp3.Interceptor
import okhttp3.Response

// ==================== INTERCEPTOR (HEADER EKLER) ====================

class AuthHeaderInterceptor(private val atomSource: AtomSource) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val (token, timestamp) = atomSource.generateAuthToken()

        val newRequest = request.newBuilder()
            .header("User-Agent", "okhttp/4.12.0")
            .header("X-Auth-Token", token)
            .header("X-Timestamp", timestamp)
            .build()

        android.util.Log.d("AtomSource", "📤 Token gönderiliyor")
        return chain.proceed(newRequest)
    }

}
