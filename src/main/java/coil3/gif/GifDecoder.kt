package coil3.gif

import coil3.decode.Decoder
import coil3.decode.FileImageSource
import coil3.request.Options
import kotlinx.coroutines.runInterruptible

class GifDecoder(
    val source: FileImageSource,
    val options: Options,
) : Decoder {

    /**
     * Decoding blocks, so cancellation interrupts the decoding thread.
     */
    override suspend fun decode() = runInterruptible {
        decodeGif(source.okioSource(), options.size)
    }
}
