/*
 * Wraps the engine's media calls so the queue can walk a file by offset. prepare returns a Prep.
 * Each slice then asks for the rest of the file, capped at SLICE bytes. release frees the token.
 * Example: with size 614400 and offset 524288, the request is min(262144, 90112) = 90112 bytes.
 */
package io.github.galtetor.walmobile.engine

/**
 * The media queue's view of [WaEngineIngest]: prepare, then slices addressed by offset only,
 * then release. Each slice asks the page for at most [SLICE] bytes.
 */
class Downloader(private val api: WaEngineIngest) {

    suspend fun prepare(id: String, max: Long): Prep = api.prepare(id, max)

    /** Next slice of [ok] from [offset]; null when the page has none. */
    suspend fun slice(ok: Prep.Ok, offset: Long): ByteArray? =
        api.slice(ok.token, offset, minOf(SLICE.toLong(), ok.size - offset).toInt())

    suspend fun release(token: String) = api.release(token)

    companion object {
        const val SLICE = 256 * 1024
    }
}
