/*
 * Derives a salt string from the current five-minute period, shifted by a server clock offset in
 * seconds.
 */
package com.dralalix.android.model

import com.dralalix.android.opointapi.log
import common.toBase64
import org.intelligentsia.hirondelle.date4j.DateTime

data class AccessToken(val fullValue: String, val expiration: DateTime) {

    fun salt(serverSecondsScrew: Long): String {

        // number of 5-minute periods since the epoch, in server time
        val periods = Math.floor((System.currentTimeMillis() / 1000 + serverSecondsScrew) / 300.0)
        val t = (periods
                .rem(16147561)
                .times(13 * periods + 31)
                .rem(16147561)
                .rem(16147561)).log("t").toLong()

        // At 1200 seconds there are 4 periods, so t = 4 × 83 = 332, and the last part is the
        // character with code 332 rem 256 = 76.
        return (t.shrAndMod(16, 256).toString() + t.shrAndMod(8, 256) + t.rem(256).toChar()).toBase64


    }
}
