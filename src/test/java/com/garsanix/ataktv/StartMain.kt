/*
 * Runs the app's launcher activity once against the StandIn server serving stubs/data and records
 * what it shows. The launcher class comes from the package manager's launch intent rather than
 * from a fixed class name. The location permission result is sent as denied, and background loads
 * then get about six seconds of real time, with the main looper idled after each 100 ms sleep.
 * Finally every visible non-blank text in the window's view tree is printed, and the decor view is
 * drawn into a PNG; NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.garsanix.ataktv

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stand-in server on stubs/data, then the manifest's launcher activity as
 * the system launches it; prints the texts on screen and saves target/start.png.
 * Run with: mvn -B test -Dtest=StartMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartMain {

    @Test
    fun start() {
        // If a server already runs in this JVM, start returns its folder and stubs/data is not
        // used.
        StandIn.start(File("stubs/data"))
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // The location question is answered "deny", so the weather follows the IP city.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        // Sixty rounds of 100 ms give the app's background loads about six seconds.
        repeat(60) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val root = activity.window.decorView
        printTexts(root)
        // The bitmap takes the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Blank texts are left out, so empty labels print no lines.
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
