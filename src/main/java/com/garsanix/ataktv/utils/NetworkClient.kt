/*
 * Holds one default OkHttpClient, created on the object's first access.
 */
package com.garsanix.ataktv.utils

import okhttp3.OkHttpClient

/**
 * The one shared client; the repositories and sources derive theirs from it with newBuilder(),
 * so they share its connection pool and dispatcher.
 */
object NetworkClient {
    val safeClient: OkHttpClient = OkHttpClient()
}
