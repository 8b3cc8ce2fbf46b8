package io.github.galtetor.walmobile.engine

import android.graphics.Bitmap
import android.content.Intent
import android.net.ConnectivityManager
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class WaEngineClient(
  private val gen: Int,
  private val engine: WaEngine,
) : WebViewClient() {

  override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? = null

  /** Only https://web.whatsapp.com loads in the view; everything else is blocked here. */
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    val uri = request.url
    val allow = uri.scheme == "https" && uri.host == "web.whatsapp.com"
    if (!allow) {
      // While borrowed, a tapped http(s) link opens in an external app instead.
      if (engine._borrowed.value && request.hasGesture() &&
        (uri.scheme == "https" || uri.scheme == "http")
      ) {
        // A missing handler app or other start failure is swallowed; the navigation stays blocked
        // either way.
        runCatching {
          engine.context.startActivity(
            Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          )
        }
      }
    }
    return !allow
  }

  override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
    // Callbacks from an older generation are ignored so they cannot alter current engine state.
    if (gen != engine.generation) return // stale generation
    if (url?.contains("post_logout=1") == true) engine.loggedOut = true
  }

  override fun onReceivedError(
    view: WebView,
    request: WebResourceRequest,
    error: WebResourceError,
  ) {
    // Subresource errors are ignored; only a failed main-frame load fails pending bridge calls and
    // schedules a reload.
    if (gen != engine.generation || !request.isForMainFrame) return
    engine.bridge.proxy = null
    engine.bridge.failAll("page failed to load")
    // Assume a network is present if the check itself fails.
    val online = runCatching {
      engine.context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork != null
    }.getOrDefault(true)
    val msg = if (online) "Cannot load WhatsApp Web" else "No internet connection"
    engine.scheduleReload(gen, msg)
  }

  /** Disposes the dead WebView; if it was the current one, the page is reloaded. */
  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    if (view !== engine.web) {
      // Not the current WebView any more — dispose only.
      runCatching {
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
      }
      return true
    }
    engine.audit("wa_page_lost", if (detail.didCrash()) "crash" else "killed")
    engine.bridge.proxy = null
    engine.bridge.failAll("renderer gone")
    // Clearing web here means later callbacks from this dead view take the dispose-only path
    // above.
    engine.web = null
    runCatching {
      (view.parent as? ViewGroup)?.removeView(view)
      view.destroy()
    }
    engine._borrowed.value = false
    engine.scheduleReload(gen, "WhatsApp Web stopped")
    // Returning true marks the loss as handled; false would let WebView kill the app process.
    return true
  }
}
