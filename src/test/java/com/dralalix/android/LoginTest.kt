/*
 * Drives the login screen through its two fields and submit button. One test signs in and checks
 * the stored user; the other checks the messages for an empty password, wrong credentials and a
 * server that cannot be reached.
 */
package com.dralalix.android

import android.widget.EditText
import com.dralalix.android.config.apiConfig
import com.dralalix.android.config.store
import com.dralalix.android.opointapi.Server
import com.dralalix.android.screens.login.loginModel
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.android.views.HomeView
import com.dralalix.android.views.LoginView
import android.support.design.widget.TextInputLayout
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import rx.android.schedulers.AndroidSchedulers

@RunWith(AppTestRunner::class)
class LoginTest {
    private fun submit(activity: OpointActivity, name: String, password: String) {
        activity.findViewById<EditText>(R.id.loginUsername).setText(name)
        activity.findViewById<EditText>(R.id.loginPassword).setText(password)
        activity.findViewById<android.view.View>(R.id.loginSubmit).performClick()
    }

    @Test
    fun signingInStoresTheUserAndOpensHome() {
        val activity = start()
        submit(activity, "demo", "demo123")
        waitUntil { activity.screen is HomeView }
        assertEquals("demo", store.loadUser()!!.name)
    }

    @Test
    fun emptyFieldsWrongCredentialsAndNoServerAreShown() {
        val activity = start()
        val view = activity.screen as LoginView
        submit(activity, "demo", "")
        // An empty password is reported as the error of the password's TextInputLayout.
        waitUntil { activity.findViewById<TextInputLayout>(R.id.login_input_password).error != null }
        assertEquals(activity.getString(R.string.fill_password), activity.findViewById<TextInputLayout>(R.id.login_input_password).error)

        submit(activity, "demo", "wrong")
        waitUntil { activity.getString(R.string.username_pass_not_valid) in texts(activity.window.decorView) }
        // After a refused sign-in the login button is still shown, so the form can be sent again.
        assertTrue(activity.findViewById<android.view.View>(R.id.loginButton).isShown)

        // A second interpreter with the same store points at port 1 on localhost; a new loginModel
        // built on it is shown on the same view, so the next submit fails to connect and shows the
        // no-internet text.
        val unreachable = TaskInterpreter(apiConfig.copy(server = Server(HttpUrl.parse("http://127.0.0.1:1/")!!)), store, AndroidSchedulers.mainThread())
        view.show(loginModel(store, unreachable, view))
        submit(activity, "demo", "demo123")
        waitUntil { activity.getString(R.string.no_internet) in texts(activity.window.decorView) }
    }
}
