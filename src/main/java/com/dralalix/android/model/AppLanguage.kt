/*
 * Pairs each app language's locale code with the server's locale string.
 */
package com.dralalix.android.model

enum class AppLanguage(val locale:String, val serverLocale:String){
    Danish("da","da_DK"),
    English("en","en_GB"),
    Norwegian("nb", "nb_NO"),
    Swedish("sv","sv_SE"),
    Estonian("et", "et_EE"),
    Finnish("fi","fi_FI")
}
