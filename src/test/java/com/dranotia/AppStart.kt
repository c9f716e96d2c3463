/*
 * Host-side Robolectric run that launches MainActivity, waits for Compose to settle, draws the
 * decor view into a bitmap and writes it as a PNG under target/. NATIVE graphics mode makes the
 * drawing produce real pixels.
 */
package com.dranotia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start command: starts MainActivity on the host and saves a picture of its window. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val picture = File("target/app-start.png")
        rule.waitForIdle()
        val window = rule.activity.window.decorView
        // The window size is read after waitForIdle, so layout has already given the decor view
        // its dimensions.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${picture.absolutePath}")
    }
}
