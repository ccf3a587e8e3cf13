/*
 * Binds one match row: the name, and videoPosition read as seconds and formatted as elapsed time,
 * so 125 shows as "02:05".
 */
package com.dralalix.android.views

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import com.dralalix.android.R
import com.dralalix.android.model.MatcheWithPosition

internal class RadioMatchesHolder(v: View) {
    val name: TextView = v.findViewById(R.id.matchName)
    val time: TextView = v.findViewById(R.id.matchTime)

    fun setMatche(match: MatcheWithPosition) {
        name.text = match.name
        time.text = DateUtils.formatElapsedTime(match.videoPosition.toLong())
    }



}
