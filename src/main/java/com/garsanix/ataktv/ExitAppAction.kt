package com.garsanix.ataktv

import android.os.Process

/**
 * Uygulamada çıkış işlemini gerçekleştirir.
 */
internal fun ExitAppAction(activity: MainActivity): () -> Unit = {
    activity.finishAffinity()
    Process.killProcess(Process.myPid())
}
