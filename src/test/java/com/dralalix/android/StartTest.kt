package com.dralalix.android

import android.view.ViewGroup
import com.dralalix.android.views.LoginView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

@RunWith(AppTestRunner::class)
class StartTest {
    @Test
    fun withoutTokenLoginOpens() {
        val activity = Robolectric.buildActivity(OpointActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(content.getChildAt(0) is LoginView)
    }
}
