/*
 * Runs a caller-supplied block action when a debugger is attached or a file exists at one of a
 * fixed set of su paths. checkAndBlock logs and calls onBlocked in that case, and does nothing
 * otherwise.
 */
package com.garsanix.ataktv.utils

import android.app.Activity
import android.content.Context
import android.os.Debug
import android.util.Log
import java.io.File

/**
 * Device security check: a device counts as compromised when a debugger is attached or an su
 * binary sits in one of the usual places.
 */
object SecurityManager {

    /**
     * Only File.exists is checked, so any file at one of these paths counts.
     */
    private val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su")

    fun isRuntimeSecurityCompromised(context: Context): Boolean =
        Debug.isDebuggerConnected() || suPaths.any { File(it).exists() }

    fun checkAndBlock(activity: Activity, onBlocked: () -> Unit) {
        if (isRuntimeSecurityCompromised(activity)) {
            Log.e("SecurityManager", "Güvenlik ihlali: ${activity.javaClass.simpleName} engellendi")
            onBlocked()
        }
    }
}
