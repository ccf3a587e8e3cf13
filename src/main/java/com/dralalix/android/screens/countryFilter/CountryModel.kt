/*
 * Wraps the merged country results stream so the screen can subscribe to it through getCountries.
 */
package com.dralalix.android.screens.countryFilter

import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import rx.Observable

class CountryModel(private val countries: Observable<Result<OpointApiError, FiltersContainer.Countries>>) {
  fun getCountries() = countries
}
