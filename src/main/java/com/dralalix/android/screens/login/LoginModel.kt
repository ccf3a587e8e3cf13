/*
 * Holds the login result stream, each result either an API error or Unit.
 */
package com.dralalix.android.screens.login

import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import rx.Observable

class LoginModel(val loginResult: Observable<Result<OpointApiError, Unit>>)
