/*
 * Suspending entry point that passes the playlist text unchanged to the owner's parseM3u.
 */
package com.garsanix.ataktv

suspend fun parseM3uTaskA(owner: PanelActivity, playlist: String) {
    owner.parseM3u(playlist)
}
