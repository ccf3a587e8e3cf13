/*
 * Models an optional date: either NotSelected or a wrapped date4j DateTime.
 */
package com.dralalix.android.model

import org.intelligentsia.hirondelle.date4j.DateTime

sealed class DateTimeValue {

    object NotSelected : DateTimeValue()

    class Date(val date: DateTime) : DateTimeValue()

}
