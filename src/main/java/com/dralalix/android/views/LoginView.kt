/*
 * Login form view that turns user input into credentials and renders the login result stream.
 * Button clicks and the keyboard Done action both emit credentials on submitted, read fresh from
 * the fields by tryLogin. show subscribes to the model's loginResult and maps Loading, Success and
 * Failure onto the button, progress wheel, field errors and snackbars, emitting goToHome on
 * success. The widget getters look up views on every access, so they work only after inflation.
 */
package com.dralalix.android.views

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.UserCredentials
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.opointapi.isStatus400
import com.dralalix.android.screens.login.LoginEvents
import com.dralalix.android.screens.login.LoginModel
import com.dralalix.extensions.textview.string
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.onClick
import com.dralalix.extensions.view.snackbar
import com.dralalix.functional.Result
import com.dralalix.functional.invoke
import com.dralalix.http.HttpError
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.pnikosis.materialishprogress.ProgressWheel
import rx.Subscription
import rx.subjects.PublishSubject

class LoginView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), LoginEvents {
    /**
     * Hot subjects exposed as the LoginEvents outputs; values emitted before anyone subscribes are
     * not replayed.
     */
    override val submitted: PublishSubject<UserCredentials> = PublishSubject.create<UserCredentials>()
    override val goToHome: PublishSubject<Unit> = PublishSubject.create<Unit>()

    private val login_input_password: TextInputLayout get() = findViewById(R.id.login_input_password) as TextInputLayout
    private val login_input_name: TextInputLayout get() = findViewById(R.id.login_input_name) as TextInputLayout
    private val loginUsername: EditText get() = findViewById(R.id.loginUsername) as EditText
    private val loginPassword: EditText get() = findViewById(R.id.loginPassword) as EditText
    private val loginSubmit: Button get() = findViewById(R.id.loginSubmit) as Button
    private val loginButton: FrameLayout get() = findViewById(R.id.loginButton) as FrameLayout
    private val progress_wheel: ProgressWheel get() = findViewById(R.id.progress_wheel) as ProgressWheel

    /**
     * Clears only the password error, hides the keyboard for both fields, and snapshots the
     * current text; the name error is cleared later by the Loading branch.
     */
    private fun tryLogin(): UserCredentials {
        login_input_password.error = null
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(loginUsername.windowToken, 0)
        inputManager.hideSoftInputFromWindow(loginPassword.windowToken, 0)
        return UserCredentials(loginUsername.string, loginPassword.string)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        if ("statoil" == "statoil") activity.window.setBackgroundDrawableResource(R.drawable.statoil_background)
        if (Build.VERSION.SDK_INT >= 21 && "statoil" == "opoint") {
            activity.window.statusBarColor = Color.BLACK
        }
        loginSubmit.onClick {
            submitted.invoke(tryLogin())
        }
        // The trailing false is the lambda's result for every action, so the editor event is never
        // reported as consumed.
        loginPassword.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) submitted.invoke(tryLogin()); false
        }
    }

    /**
     * Returns the Subscription from bind so the caller can end it.
     */
    fun show(model: LoginModel): Subscription =
        this.bind(model.loginResult) { it ->
            tracker.setScreenName("Login View")
            tracker.send(HitBuilders.ScreenViewBuilder().build())
            when (it) {
                is Result.Success -> goToHome.invoke()
                is Result.Failure -> {
                    // Restored up front so every failure, even an unhandled error type, leaves the
                    // button usable again.
                    loginButton.visibility = View.VISIBLE
                    progress_wheel.visibility = View.INVISIBLE
                    when (it.error) {
                        is OpointApiError.NetworkFail -> {
                            // When isStatus400 holds, the fields are checked in order: an empty
                            // username gets the name error, otherwise an empty password gets the
                            // password error, otherwise the snackbar reports bad credentials. For
                            // example, name "a" with an empty password yields only the password
                            // error. return@bind then skips the second when.
                            if (it.error.cause.isStatus400()) {
                                if (loginUsername.string.isEmpty()) login_input_name.error = context.getString(R.string.fill_username)
                                else if (loginPassword.string.isEmpty()) login_input_password.error = context.getString(R.string.fill_password)
                                else snackbar(context.getString(R.string.username_pass_not_valid))
                                progress_wheel.visibility = View.INVISIBLE
                                loginButton.visibility = View.VISIBLE
                                return@bind
                            }
                        }
                        else -> {}
                    }
                    // Reached for all failures except the 400 case; only parsing failures and
                    // connection problems get a message, and other errors just show the button
                    // again.
                    when (it.error) {
                        is OpointApiError.ParsingFail -> {
                            snackbar(context.getString(R.string.parsing_error))
                            progress_wheel.visibility = View.INVISIBLE
                            loginButton.visibility = View.VISIBLE
                        }
                        is OpointApiError.NetworkFail -> {
                            when (it.error.cause) {
                                is HttpError.ConnectionProblem -> {
                                    snackbar(context.getString(R.string.no_internet))
                                    progress_wheel.visibility = View.INVISIBLE
                                    loginButton.visibility = View.VISIBLE
                                }
                                else -> {}
                            }
                        }
                        else -> {}
                    }
                }
                is Result.Loading -> {
                    // Clears both field errors from an earlier attempt and swaps the button for
                    // the wheel until a result arrives.
                    login_input_password.error = null
                    login_input_name.error = null
                    loginButton.visibility = View.INVISIBLE
                    progress_wheel.visibility = View.VISIBLE
                }
            }
        }

}
