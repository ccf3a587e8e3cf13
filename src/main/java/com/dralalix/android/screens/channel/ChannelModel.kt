/*
 * Wraps the merged channel results stream so the screen can subscribe to it through getChannels.
 */
package com.dralalix.android.screens.channel

import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import rx.Observable

class ChannelModel(private val channels: Observable<Result<OpointApiError, FiltersContainer.Channels>>) {
  fun getChannels() = channels
}
