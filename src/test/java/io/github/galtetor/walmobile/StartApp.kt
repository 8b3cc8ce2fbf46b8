/*
 * Boots MainActivity under Robolectric with native graphics, lets queued main-thread work run,
 * then draws the window's decor view into a bitmap and saves it as a PNG. The qualifiers fix the
 * screen, so at xhdpi (2 px per dp) the picture is 720 × 1280 pixels.
 */
package io.github.galtetor.walmobile

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): Robolectric is the Android host. It boots the app from its manifest
 * (WaLoggerApp, then MainActivity), lets the first screen settle and writes it to target/start.png.
 * Not a test: surefire leaves it out unless named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each of the twenty rounds runs the main looper and then sleeps 100 ms. That gives work
        // posted from other threads about two seconds to reach the main looper before drawing.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start.png")
    }
}
