// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: a crash reporting
// service. It keeps the kits it is started with and reports nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    val kits = mutableListOf<Any>()

    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
        this.kits.addAll(kits)
    }
}
