/*
 * Maps an access permission to a floating access mode. RESTRICTED gives tags with a dialog,
 * ENABLED sees all, and the other three give just text.
 */
package com.dralalix.android.views

import com.dralalix.android.model.AccessPermission

internal val AccessPermission.floatAccess
		: FloatingAccess get() = when (this) {

	AccessPermission.RESTRICTED -> FloatingAccess.TAGS_WITH_DIALOG
	AccessPermission.ENABLED -> FloatingAccess.SEE_ALL
	AccessPermission.DISABLED -> FloatingAccess.JUST_TEXT
	AccessPermission.DISABLED_APP -> FloatingAccess.JUST_TEXT
	AccessPermission.UNKNOWN -> FloatingAccess.JUST_TEXT
}
