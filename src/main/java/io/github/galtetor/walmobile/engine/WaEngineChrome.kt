/*
 * Refuses every page request for device permissions and file uploads.
 */
package io.github.galtetor.walmobile.engine

import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.net.Uri

class WaEngineChrome : WebChromeClient() {
  /**
   * Denied whatever resources are asked for.
   */
  override fun onPermissionRequest(request: PermissionRequest) = request.deny()

  override fun onShowFileChooser(
    webView: WebView,
    filePathCallback: ValueCallback<Array<Uri>>?,
    fileChooserParams: FileChooserParams,
  ): Boolean {
    // Answering null cancels the chooser, so the page can open another later.
    filePathCallback?.onReceiveValue(null)
    // True tells WebView this client handled the callback.
    return true
  }
}
