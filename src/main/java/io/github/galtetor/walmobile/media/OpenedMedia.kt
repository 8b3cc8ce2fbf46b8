package io.github.galtetor.walmobile.media

import io.github.galtetor.walmobile.core.crypto.MediaCrypto

/** A stored media file opened for reading: its decrypting [reader] and its mime type, if known. */
class OpenedMedia(@JvmField val reader: MediaCrypto.Reader, @JvmField val mime: String?)
