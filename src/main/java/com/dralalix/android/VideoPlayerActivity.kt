package com.dralalix.android

import android.content.Context
import android.content.Intent
import com.dralalix.android.model.MatcheWithPosition
import com.dralalix.utils.bg

val VIDEO_URL = "videoUrl"
val VIDEO_SEEK = "videoSeek"
val VIDEO_MATCHES = "videoMatches"

fun Context.startVideoActivity(videoUrl: String, videaSeek:Int, matches:List<MatcheWithPosition>){
    // Each match becomes "name|position", joined by commas, e.g. "a|10,b|25"; an empty list gives
    // an empty string.
    val matchesCoded = matches.map {
        "${it.name}|${it.videoPosition}"
    }.joinToString( separator = ","){it -> it}

    matchesCoded.bg("matches")

    // The seek value travels as an Int extra and the matches as one String extra.
    val serviceIntent = Intent(this, VideoPlayerActivity::class.java).putExtra(VIDEO_URL, videoUrl).putExtra(VIDEO_SEEK,videaSeek).putExtra(VIDEO_MATCHES,matchesCoded)

    startActivity(serviceIntent)

}
