package com.garsanix.ataktv

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener

class PlayButtonListener(private val activity: VodPlayerActivity, private val button: ImageButton) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) activity.runOnUiThread { updatePlayPauseIcon(button, activity) } }
    companion object { fun updatePlayPauseIcon(button: ImageButton?, activity: VodPlayerActivity) { if (button != null) button.setImageResource(if (activity.player?.isPlaying == true) R.drawable.ic_pause else R.drawable.ic_play) } }
}

// Vidlop isteklerine tarayıcı başlıklarını ekleyen DataSource
@OptIn(UnstableApi::class)
class HeaderDataSource(private val source: DefaultHttpDataSource, private val activity: VodPlayerActivity) : DataSource {

    @OptIn(UnstableApi::class)
    override fun open(dataSpec: DataSpec): Long {
        val urlString = dataSpec.uri.toString()
        val builder = dataSpec.buildUpon()

        // EĞER linkte 'vidlop.com' veya '/m3/' geçiyorsa
        if (urlString.contains("vidlop.com") || urlString.contains("/m3/")) {
            val headers = HashMap<String, String>()
            headers["User-Agent"] = activity.userAgent
            headers["Origin"] = "https://vidlop.com"
            headers["Referer"] = "https://vidlop.com/"
            headers["Accept"] = "*/*"

            // Başlıkları isteğe ekle
            builder.setHttpRequestHeaders(headers)
        }
        val newDataSpec = builder.build()

        return source.open(newDataSpec)
    }

    @UnstableApi
    override fun addTransferListener(transferListener: TransferListener) {
        source.addTransferListener(transferListener)
    }

    @UnstableApi
    override fun close() {
        source.close()
    }

    @UnstableApi
    override fun getUri(): Uri? {
        return source.uri
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return source.read(buffer, offset, length)
    }
}

class SourceWebViewClient(private val activity: VodPlayerActivity, private val webView: WebView, private val positionMs: Long, private val targetUrl: String) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) { super.onPageFinished(view, url); Handler(Looper.getMainLooper()).postDelayed({ scanPage(activity, webView, positionMs, targetUrl) }, 2500) }
    companion object { fun scanPage(activity: VodPlayerActivity, webView: WebView, positionMs: Long, targetUrl: String) { if (activity.sourceResolved) return; webView.evaluateJavascript("(function() { return document.getElementsByTagName('html')[0].innerHTML; })();") { htmlContent -> analyzeSource(activity, positionMs, targetUrl, htmlContent) } } private fun analyzeSource(activity: VodPlayerActivity, positionMs: Long, targetUrl: String, html: String?) { if (html.isNullOrEmpty()) return; android.util.Log.d("SourceEngine", "Sayfa kaynak kodu başarıyla çekildi. Analiz ediliyor..."); activity.extractFromHtml(html, positionMs, targetUrl) } }
}
