/*
 * An abstract activity that hosts a screen backstack: subclasses supply the Gson, the starting
 * Backstack and a transition function, and a lazily built BackstackHolder runs the transitions.
 * onCreate calls the holder's create, which must happen before any back step, save or destroy
 * reaches the holder. The system back button and the toolbar home button share one replaceable
 * back behavior. Registered pause callbacks run on each onPause until a default back step clears
 * them.
 */
package com.dralalix.backstack

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.dralalix.android.R
import com.dralalix.android.screens.Backstack
import com.dralalix.utils.Actions
import com.dralalix.utils.Navigation
import com.dralalix.utils.ToolbarDelegate

import io.fabric.sdk.android.Fabric

import rx.Single

abstract class BackstackActivity : AppCompatActivity() {

    val toolbarDelegate = ToolbarDelegate(this)
    private var actions = Actions.empty
    /**
     * Called from setupToolbar; code outside this class assigns it to put its own title on the
     * toolbar.
     */
    var setToolbarTitle: Function0<Unit> = {}
    /**
     * Lazy, so the abstract gson() and initialState() are first called on first use in onCreate,
     * not while the subclass is still being constructed.
     */
    private val backstack: BackstackHolder by lazy {
        BackstackHolder(gson(), initialState()) {
            transition(it)
        }
    }
    var isCreated: Boolean = false
    protected val rootView: ViewGroup by lazy { findViewById<View>(android.R.id.content) as ViewGroup }
    /**
     * On the last screen this leaves through the platform back handling; otherwise it pops one
     * screen. The qualified super call avoids re-entering this class's onBackPressed, which would
     * call backBehavior again.
     */
    private var backBehavior: Function0<Unit> = {
        if (backstack.isOnTop) super@BackstackActivity.onBackPressed() else backstack.drop()
        pauseBehaviours.clear()
    }
    private var pauseBehaviours: ArrayList<Function0<Unit>> = arrayListOf()

    abstract fun gson(): Gson
    abstract fun initialState(): Backstack
    abstract fun transition(current: Backstack): Single<Backstack>

    fun setToolbarActions(actions: Actions) {
        this.actions = actions
        invalidateOptionsMenu()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_main)
        Fabric.with(this, Crashlytics())
        // The restored screen reads the title that the screen before it left.
        state?.getString("toolbarTitle")?.let { toolbarDelegate.titleString = it }
        // Restores the saved backstack, if any, and starts listening for transitions.
        backstack.create(state)
    }

    fun setupToolbar(navigation: Navigation = Navigation.UP) {
        val toolbar = findViewById<View>(R.id.toolBar) as Toolbar
        setSupportActionBar(toolbar)
        when (navigation) {
            Navigation.UP -> supportActionBar?.setDisplayHomeAsUpEnabled(true)
            Navigation.NONE -> supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
        // Applied only after the action bar is installed, so the title lands on this toolbar.
        setToolbarTitle()
        isCreated = true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        actions.applyTo(menu, menuInflater)
        return true
    }

    /**
     * The home/up button runs the same back behavior as the system back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            if (item.itemId == android.R.id.home) {
                backBehavior()
                true
            } else {
                super.onOptionsItemSelected(item)
            }

    override fun onDestroy() {
        super.onDestroy()
        backstack.destroy()
        pauseBehaviours.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        backstack.save(outState)
        // Read back in onCreate so the title survives recreation.
        outState.putString("toolbarTitle", toolbarDelegate.titleString)
    }

    fun setDefaultBackBehavior() {
        // Resets to the same logic as the initial default, and also drops any pause callbacks
        // right away.
        backBehavior = {
            if (backstack.isOnTop)
                super.onBackPressed()
            else backstack.drop()
            pauseBehaviours.clear()
        }
        pauseBehaviours.clear()
    }

    /**
     * Infix, so callers can write `activity overrideBackBehavior { ... }`; the replacement does
     * not clear pause callbacks unless it does so itself.
     */
    infix fun overrideBackBehavior(action: Function0<Unit>) {
        backBehavior = action
    }

    fun addPauseBehaviour(action: Function0<Unit>) {
        pauseBehaviours.add(action)
    }

    fun removePauseBehaviour(action: Function0<Unit>) {
        // Removal matches by equality, which for lambdas is identity, so the same instance passed
        // to addPauseBehaviour must be given here.
        pauseBehaviours.remove(action)
    }

    override fun onPause() {
        // Callbacks run before the platform pause handling.
        pauseBehaviours.forEach { it() }
        super.onPause()
    }

    override fun onBackPressed() = backBehavior()
}
