package io.github.galtetor.walmobile.media

import coil3.ImageLoader
import coil3.Uri
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Buffer

/** Loads `walm://media/{id}` for Coil: the stored file, decrypted into memory. */
class WalmFetcher(
    private val id: Long,
    private val access: MediaAccess,
    private val options: Options,
) : Fetcher {

    override suspend fun fetch(): FetchResult = withContext(Dispatchers.IO) {
        val opened = access.open(id)
        val buffer = Buffer()
        opened.reader.use { reader ->
            val chunk = ByteArray(64 * 1024)
            var pos = 0L
            while (true) {
                val n = reader.read(pos, chunk, 0, chunk.size)
                if (n < 0) break
                buffer.write(chunk, 0, n)
                pos += n
            }
            chunk.fill(0)
        }
        SourceFetchResult(
            source = ImageSource(buffer, options.fileSystem),
            mimeType = opened.mime,
            dataSource = DataSource.DISK,
        )
    }

    /** Takes the URIs that [MediaAccess.idOf] accepts and leaves every other one to Coil. */
    class Factory(private val access: MediaAccess) : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            val id = MediaAccess.idOf(data.toString()) ?: return null
            return WalmFetcher(id, access, options)
        }
    }
}
