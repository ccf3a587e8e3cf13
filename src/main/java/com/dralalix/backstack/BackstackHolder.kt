/*
 * Holds the current Backstack and one live subscription to the transition function: each emitted
 * Backstack replaces the current one, and a new subscription is started for it. create must run
 * first, because destroy and drop read transitionsSubscription, which throws until it is set.
 * State crosses recreation as JSON under a single bundle key.
 */
package com.dralalix.backstack

import android.os.Bundle

import com.google.gson.Gson
import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.drop

import kotlin.properties.Delegates

import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class BackstackHolder(private val gson: Gson,
                      private var backstack: Backstack,
                      private val transition: (Backstack) -> Single<Backstack>) {
    private val key = "backstack"
    var transitionsSubscription: Subscription by Delegates.notNull()

    fun create(state: Bundle?): Unit {
        // On restore, the saved JSON replaces the initial backstack passed to the constructor.
        state?.let { backstack = gson.fromJson(it.getString(key), BackstackJson::class.java).backstack }
        waitForTransition()
    }

    fun destroy(): Unit = transitionsSubscription.unsubscribe()
    fun save(bundle: Bundle): Unit = bundle.putString(key, gson.toJson(BackstackJson(backstack)))

    fun drop(): Unit {
        // Unsubscribing before the pop keeps a pending transition of the dropped screen from
        // overwriting the new top.
        transitionsSubscription.unsubscribe()
        backstack = backstack.drop()
        waitForTransition()
    }

    /**
     * An Item whose next is End is the last screen; an End backstack is empty and throws.
     */
    val isOnTop: Boolean
        get() = when (backstack) {
            is Backstack.End -> throw IllegalStateException("Empty backstack")
            is Backstack.Item -> (backstack as Backstack.Item).next is Backstack.End
        }

    private fun waitForTransition() {
        transitionsSubscription = transition(backstack).observeOn(AndroidSchedulers.mainThread()).
                subscribeOn(AndroidSchedulers.mainThread()).subscribe {
            backstack = it
            waitForTransition()
        }
    }
}
