package com.dralalix.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import com.dralalix.android.config.interpreter
import com.dralalix.android.model.UserCredentials
import android.support.v7.widget.RecyclerView
import com.dralalix.android.tasks.Task
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.Result
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Runs the app's tests under Robolectric with the API stand-in started once for the whole JVM and
 * the app's server setting pointing at it, before any test builds the app.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            val server = ApiServer().start()
            System.setProperty("api.server", server.url)
            System.getProperties()["api.stand-in"] = server
        }
    }

    // The stand-in's classes are shared with the tests, so that a test can set its clock.
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("apiserver").build()
}

/** The stand-in that the app's setting points at. */
val standIn: ApiServer get() = System.getProperties()["api.stand-in"] as ApiServer

/** Runs the main looper until the condition holds, while the io threads answer. */
fun waitUntil(timeoutMillis: Long = 10_000, seen: () -> Any? = { null }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting; seen: ${seen()}" }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

/** The texts shown in the view and its children. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Starts the app's activity. Robolectric creates the manifest's content providers only when they
 * are asked for, so Picasso's is created first, as the system would at start.
 */
fun start(): OpointActivity {
    forgetRunningTasks()
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dralalix.android.com.squareup.picasso")
    return Robolectric.buildActivity(OpointActivity::class.java).setup().get()
}

/** The screen's root view: the one child of the content view. */
val OpointActivity.screen: View get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/** Signs in through the task layer, so that the app starts on Home. */
fun signIn(name: String = "demo", password: String = "demo123") {
    forgetRunningTasks()
    var login: Result<*, *> = Result.Loading
    interpreter(Task.Login(UserCredentials(name, password))).subscribe { login = it }
    waitUntil { login !is Result.Loading }
}

/** Clicks the nearest clickable view that holds the given text. */
fun OpointActivity.clickText(text: String) {
    ShadowLooper.idleMainLooper()
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    var target: View = checkNotNull(find(window.decorView)) { "No view shows $text" }
    while (!target.isClickable) target = target.parent as View
    target.performClick()
    ShadowLooper.idleMainLooper()
}

/**
 * Robolectric clears the main looper after each test, so a task that a test left running never
 * ends; the shared interpreter would hand it to the next test that runs the same task.
 */
private fun forgetRunningTasks() {
    val field = TaskInterpreter::class.java.getDeclaredField("runningTasks").apply { isAccessible = true }
    (field.get(interpreter) as MutableMap<*, *>).clear()
}

/** Signs in and starts the app on Home, once its list has loaded. */
fun home(name: String = "demo", password: String = "demo123"): OpointActivity {
    signIn(name, password)
    val activity = start()
    waitUntil { (activity.findViewById<RecyclerView>(R.id.mainList)?.adapter?.itemCount ?: 0) > 0 }
    return activity
}
