/*
 * Starts the app with and without a stored sign-in and checks which screen opens. For home, it
 * also checks that profiles and tags are shown. report lays out the window, draws it to a bitmap
 * and prints the screen's class and texts; native graphics mode makes that Canvas draw real
 * pixels.
 */
package com.dralalix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.dralalix.android.views.HomeView
import com.dralalix.android.views.LoginView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start job, as the host starts the app: App from the manifest, then OpointActivity. Each test
 * prints the screen that opened with its texts and saves a picture of it in target/screens/.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private fun report(activity: OpointActivity, name: String): View {
        val screen = activity.screen
        val decor = activity.window.decorView
        // The decor view is measured at exactly 1080 by 1920 px, the same size as the bitmap it is
        // drawn into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Creates target/screens when it is missing, so the first picture can be written.
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality of 100 has no effect on the file.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen opened: ${screen.javaClass.simpleName}; it shows: ${texts(screen)}; picture: ${file.absolutePath}")
        return screen
    }

    @Test
    fun withoutAStoredTokenLoginOpens() {
        val screen = report(start(), "start-login")
        assertTrue(screen is LoginView)
    }

    @Test
    fun withAStoredTokenHomeOpensWithProfilesAndTags() {
        signIn()
        val activity = start()
        // Home's main list must have rows before the picture is taken, so the profiles and tags
        // are on it.
        waitUntil { (activity.findViewById<RecyclerView>(R.id.mainList)?.adapter?.itemCount ?: 0) > 0 }
        val screen = report(activity, "start-home")
        assertTrue(screen is HomeView)
        assertTrue(texts(screen).containsAll(listOf("Energy", "Wind power", "Important")))
    }
}
