/*
 * Launches the splash screen against the stub server and follows each activity the app starts
 * until none comes within eight seconds. It then prints the screen reached and its visible texts,
 * and saves its picture as a PNG under target/.
 */
package com.map.avlview

import android.app.Activity
import android.graphics.Bitmap
import com.map.avlview.screens.SplashScreen
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: plays the host's part. It launches the LAUNCHER activity against
 * the stub server, lets the timers run, follows each activity started until the screens settle,
 * then prints the screen reached with its visible texts and saves its picture under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : StubTest() {
    @Test
    fun start() {
        var screen: Activity = launch(SplashScreen::class.java)
        while (true) {
            // follow throws AssertionError when no new activity is started within eight seconds,
            // which ends the loop, so screen holds the last activity started.
            screen = try { follow(screen, 8) } catch (e: AssertionError) { break }
        }
        val view = screen.window.decorView
        // Both sizes are raised to at least 1 because createBitmap rejects a zero width or height,
        // as on a view that was never laid out.
        val picture = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(picture))
        val file = File("target/start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + screen.javaClass.simpleName)
        texts(view).forEach { println("  " + it) }
        println("Picture: " + file.absolutePath)
    }
}
