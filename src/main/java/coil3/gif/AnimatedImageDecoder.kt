package coil3.gif

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import coil3.asImage
import coil3.decode.DecodeResult
import coil3.decode.Decoder
import coil3.decode.FileImageSource
import coil3.getExtra
import coil3.gif.internal.animatable2CallbackOf
import coil3.request.Options
import coil3.size.ScaleDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * A [Decoder] that decodes animated images and configures the resulting [AnimatedImageDrawable].
 */
class AnimatedImageDecoder(
    val source: FileImageSource,
    val options: Options,
    val enforceMinimumFrameDelay: Boolean,
) : Decoder {

    override suspend fun decode(): DecodeResult? {
        var isSampled = false
        // Decoding blocks, so runInterruptible lets coroutine cancellation interrupt the decoding
        // thread.
        val drawable = runInterruptible {
            // Records whether decoding was sampled so the result reports it.
            decodeDrawable { info, _ ->
                isSampled = info.isSampled
            }
        }
        val image = wrapDrawable(drawable).asImage()
        return DecodeResult(image, isSampled = isSampled)
    }

    suspend fun wrapDrawable(drawable: Drawable): Drawable {
        // Non-animated drawables are returned as is, without repeat count, callbacks or scale
        // wrapping.
        if (drawable !is AnimatedImageDrawable) {
            return drawable
        }

        // Configure the drawable; a repeat count of -2 keeps the drawable's own value.
        val repeatCount = options.getExtra(repeatCountKey)
        if (repeatCount != -2) {
            drawable.repeatCount = repeatCount
        }

        val onStart = options.getExtra(animationStartCallbackKey)
        val onEnd = options.getExtra(animationEndCallbackKey)
        // Only switch to the main thread when a callback is supplied.
        if (onStart != null || onEnd != null) {
            // Registration runs on the main thread; immediate skips the dispatch if already there.
            withContext(Dispatchers.Main.immediate) {
                drawable.registerAnimationCallback(
                    animatable2CallbackOf(onStart, onEnd),
                )
            }
        }

        return ScaleDrawable(drawable, options.scale)
    }
}
