/*
 * Implements UpdateManager's update-check listener with empty bodies, so update, no-update and
 * error results are ignored.
 */
package com.garsanix.ataktv

import com.garsanix.ataktv.utils.UpdateManager

/**
 * Güncelleme kontrolü için boş callback.
 */
class UpdateCheckCallback : UpdateManager.UpdateCheckListener {

    override fun onUpdateAvailable(info: UpdateManager.UpdateInfo) {
    }

    override fun onNoUpdate() {
    }

    override fun onError(error: String) {
    }
}
