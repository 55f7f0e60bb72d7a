/*
 * Loads media channels from the repository and keeps only the first component of the result; any
 * exception yields an empty list.
 */
package com.garsanix.ataktv

import app.channels.Channel
import com.garsanix.ataktv.data.ChannelRepository

suspend fun loadMediaChannels(repository: ChannelRepository): List<Channel> =
    try {
        repository.loadMedia(1).first
    } catch (_: Exception) {
        emptyList()
    }
