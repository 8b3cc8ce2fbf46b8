/*
 * Gives the WebView a download listener that does nothing, so started downloads get no handling.
 */
package io.github.galtetor.walmobile.engine

import android.webkit.DownloadListener

/** Ignores every download the WebView starts. */
class NoOpDownloadListener : DownloadListener {
  /**
   * All arguments are ignored.
   */
  override fun onDownloadStart(
    url: String?,
    userAgent: String?,
    contentDisposition: String?,
    mimetype: String?,
    contentLength: Long,
  ) = Unit
}
