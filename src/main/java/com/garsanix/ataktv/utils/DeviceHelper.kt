/*
 * Returns a per-install identifier: the first call creates a random UUID string and stores it in
 * the private device_prefs file, and later calls read that same value back.
 */
package com.garsanix.ataktv.utils

import android.content.Context
import java.util.UUID

object DeviceHelper {

    private const val PREF_NAME = "device_prefs"
    private const val KEY_UUID = "device_uuid"

    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_UUID, null)
        if (id == null) {
            // UUID yoksa yeni bir tane oluştur ve kaydet
            id = UUID.randomUUID().toString()
            // apply writes to disk in the background, but the new value is already in memory for
            // the return and for later reads.
            prefs.edit().putString(KEY_UUID, id).apply()
        }
        return id
    }
}
