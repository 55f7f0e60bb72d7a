// Stand-in for the app's native security library (not in the sources). It hides and decodes
// nothing: it returns plain placeholder values of the same kind, pointing at the stand-in server.
package com.garsanix.ataktv.utils

object SecurityHelper {

    /** The channel list URL that BoruTVSource fetches as is (served from the data folder). */
    fun getBoruEndpointFromNative(): String = "https://boru.example/?file=channels.json"

    /** Sent as the Authorization header; the stand-in server ignores it. */
    fun getBoruTokenFromNative(): String = "placeholder-token"

    /** AES-128 key: 16 ASCII characters. */
    fun getBoruAesKeyFromNative(): String = "placeholder-key0"

    /** AES-CBC IV: 16 ASCII characters. */
    fun getBoruAesIvFromNative(): String = "placeholder-iv00"
}
