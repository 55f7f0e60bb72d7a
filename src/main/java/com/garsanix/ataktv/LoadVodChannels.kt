/*
 * Loads VOD channels from the repository and keeps the first component of the result; any thrown
 * exception yields an empty list.
 */
package com.garsanix.ataktv

import app.channels.Channel
import com.garsanix.ataktv.data.ChannelRepository

suspend fun loadVodChannels(repository: ChannelRepository): List<Channel> =
    try {
        repository.loadVodMedia(2).first
    } catch (_: Exception) {
        emptyList()
    }
