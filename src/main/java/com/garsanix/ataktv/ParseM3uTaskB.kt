/*
 * Suspending entry point that hands the playlist text directly to the owner's parseM3u.
 */
package com.garsanix.ataktv

suspend fun parseM3uTaskB(owner: PanelActivity, playlist: String) {
    owner.parseM3u(playlist)
}
