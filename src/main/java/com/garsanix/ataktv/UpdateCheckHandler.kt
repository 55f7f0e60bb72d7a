/*
 * Routes update-check results to the activity: an available update opens its dialog, while no
 * update and errors do nothing.
 */
package com.garsanix.ataktv

import com.garsanix.ataktv.utils.UpdateManager

class UpdateCheckHandler(private val activity: MainMenuActivity) : UpdateManager.UpdateCheckListener {
    override fun onUpdateAvailable(updateInfo: UpdateManager.UpdateInfo) {
        activity.showUpdateDialog(updateInfo)
    }
    override fun onNoUpdate() { }
    override fun onError(error: String) { }
}
