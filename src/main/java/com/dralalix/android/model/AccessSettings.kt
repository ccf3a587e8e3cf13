/*
 * Maps a list of module settings to access levels. Each named accessor looks up one module by name
 * and translates its one-letter value into an AccessPermission, falling back to UNKNOWN.
 */
package com.dralalix.android.model

import com.dralalix.android.opointapi.log

data class AccessSettings(val array:List<SettingsModule>)
{
    fun statisticsPermission():AccessPermission {
        return getPermissionValue("STATISTICS_MODULE")

    }

    fun profilePermission():AccessPermission {
        return getPermissionValue("PROFILE_MODULE")
    }

    fun tagPermission():AccessPermission {
        return getPermissionValue("TAG_MODULE")
    }

    /**
     * Takes the first entry whose name matches. A missing module throws from first(), and a
     * non-String value throws from the cast; both are caught and give UNKNOWN. A TAG_MODULE value
     * of "C" gives RESTRICTED, while "E" gives UNKNOWN.
     */
    fun getPermissionValue(moduleName:String):AccessPermission {
        try {
            val restrictionValue = array.filter { it.name == moduleName}.first().value as String
            restrictionValue.log("restriction value")
            return when (restrictionValue) {
                "A" -> AccessPermission.DISABLED.log("AccessPermission" + " ${moduleName}")
                "B" -> AccessPermission.DISABLED_APP.log("AccessPermission" + " ${moduleName}")
                "C" -> AccessPermission.RESTRICTED.log("AccessPermission" + " ${moduleName}")
                "D" -> AccessPermission.ENABLED.log("AccessPermission" + " ${moduleName}")
                else -> AccessPermission.UNKNOWN.log("AccessPermission" + " ${moduleName}")
            }

        }catch (e:Exception){

            return AccessPermission.UNKNOWN
        }


    }

    fun getPermissionValueUnknown(moduleName:String):AccessPermission {
        return AccessPermission.UNKNOWN.log("AccessPermission" + " ${moduleName}")
    }

    fun getPermissionValueRestricted(moduleName:String):AccessPermission {
        return AccessPermission.RESTRICTED.log("AccessPermission" + " ${moduleName}")
    }

}
