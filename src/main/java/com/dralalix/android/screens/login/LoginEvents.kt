/*
 * Login screen inputs: submitted credentials and the request to go home.
 */
package com.dralalix.android.screens.login

import com.dralalix.android.model.UserCredentials
import rx.Observable

interface LoginEvents {
    val submitted: Observable<UserCredentials>

    val goToHome: Observable<Unit>
}
