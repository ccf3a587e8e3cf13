/*
 * Small extensions used across the app: a chainable debug logger, text sharing through a chooser,
 * a lambda-based animator listener, and a pass-through log. The default path of shareText sends
 * one plain-text intent to the system chooser. The swedishPrint path queries the activities that
 * accept plain text, builds an explicit intent for each, skips the Facebook ones from the social
 * list, and offers them as the chooser's initial targets.
 */
package com.dralalix.utils

import android.animation.Animator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.view.ViewPropertyAnimator
import com.dralalix.android.R
import timber.log.Timber

/**
 * Logs the receiver's toString followed by message at debug level and returns the receiver
 * unchanged, so it can sit inside an expression.
 */
fun <T> T.bg(message: String = ""): T {
    // A Timber tag set this way applies only to the next log call on this thread, which is the one
    // below.
    Timber.tag("BAGALOG")
    timber.log.Timber.d(this.toString() + message)
    return this
}

fun Context.shareText(subject: String, shareBody: String, swedishPrint: Boolean = false) {
    if (swedishPrint) {
        //news:share:swedish-print
        val appDataList = mutableListOf<Intent>()
        val printIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
        }
        val pm = packageManager
        val activityList = pm.queryIntentActivities(printIntent, PackageManager.MATCH_DEFAULT_ONLY)
        // If no activity handles plain text, nothing is shown and nothing is logged.
        if (!activityList.isEmpty()) {
            for (info in activityList) {
                val packageName = info.activityInfo.packageName

                // among the listed social apps, only the Facebook ones are left out
                if (excludedSocialApps.contains(packageName)) {
                    if (packageName.toLowerCase().contains("facebook")) continue
                }

                val intent = Intent().apply {
                    component = ComponentName(packageName, info.activityInfo.name)
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_TEXT, shareBody)
                    type = "text/plain"
                    setPackage(packageName)
                }
                appDataList += intent
            }

            if (!appDataList.isEmpty()) {
                // The first explicit intent becomes the chooser's base, and the full list,
                // including that first intent again, is passed as extra initial targets.
                var chooserIntent = Intent.createChooser(appDataList[0], resources.getString(R.string.share))
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, appDataList.toTypedArray())
                startActivity(chooserIntent)
            } else {
                Log.e("Error", "No Apps can perform your task")
            }
        }

    } else {
        //news:share:any-print
        if (!swedishPrint) {
            val shareIntent = Intent(android.content.Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share)))
        }
    }
}

private val excludedSocialApps = listOf("com.twitter.android",
        "com.facebook.katana",
        "com.instagram.android",
        "com.tumblr",
        "com.yahoo.mobile.client.android.flickr",
        "kr.infli",
        "com.google.android.youtube",
        "com.pinterest",
        "com.snapchat.android",
        "com.linkedin.android")

/**
 * Replaces any listener already set on the animator with one that forwards each callback to its
 * lambda. Callbacks left out do nothing, and the animator is returned for chaining.
 */
fun ViewPropertyAnimator.listeners(
        onRepeat: () -> Unit = {},
        onEnd: () -> Unit = {},
        onCancel: () -> Unit = {},
        onStart: () -> Unit = {}
): ViewPropertyAnimator {

    setListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {
            onRepeat()
        }

        override fun onAnimationEnd(animation: Animator?) {
            onEnd()
        }

        override fun onAnimationCancel(animation: Animator?) {
            onCancel()
        }

        override fun onAnimationStart(animation: Animator?) {
            onStart()
        }

    })

    return this
}

/**
 * Returns the receiver as is, without logging anything under tag.
 */
fun <A> A.log(tag: String): A {
    return this
}
