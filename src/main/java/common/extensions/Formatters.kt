/*
 * Turns model values into display text and applies app settings. It covers relative and short
 * dates from date4j DateTime, URL-decoded strings, hex color strings for the Color enum, a locale
 * switch and millisecond counts shown as clock-style durations.
 */
package common.extensions

import android.content.Context
import android.content.res.Configuration
import android.text.format.DateUtils
import com.dralalix.android.model.AppLanguage
import com.dralalix.android.model.Color
import java.net.URLDecoder
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import org.intelligentsia.hirondelle.date4j.DateTime

fun DateTime.elapsedTime(): CharSequence {
    // The DateTime is read in the device's default time zone and then rendered relative to the
    // current time.
    return DateUtils.getRelativeTimeSpanString(this.getMilliseconds(TimeZone.getDefault()))
}

fun DateTime.formatedOnlyWithDate(): String {
    return format("DD.MM")
}

fun String.unescape(): String {
    var s = URLDecoder.decode(this, "UTF-8")
    // This runs after URL decoding, so "Tom%20%26amp%3B%20Jerry" becomes "Tom &amp; Jerry" and
    // then "Tom & Jerry"; the match ignores case.
    s = s.replace("&amp;", "&", true) // fix "&" characters

    return s
}


fun Color.resourceColor(): String {
    // The when is exhaustive over Color, so adding a constant to the enum fails to compile until
    // it gets a branch here.
    return when (this) {
        Color.NONE -> "#A8A9AD"
        Color.PINK -> "#EF008C"
        Color.RED -> "#F01616"
        Color.ORANGE -> "#F46508"
        Color.YELLOW -> "#FFC300"
        Color.DARK_BLUE -> "#1A0F66"
        Color.PERSIAN_GREEN -> "#00AA9D"
        Color.GREEN -> "#31B743"
        Color.PURPLE -> "#672793"
        Color.BLUE -> "#0075A5"
    }
}

fun Context.changeLanguage(language: AppLanguage) {
    val locale = Locale(language.locale)
    Locale.setDefault(locale)
    // The fresh Configuration carries only the locale, and only this Context's resources are
    // updated; Locale.setDefault also changes default-locale formatting across the process.
    val configuration = Configuration()
    configuration.locale = locale
    resources.updateConfiguration(configuration, resources.displayMetrics)
}

fun Int.toFormatedTime(): String {
    val totalSecs = this / 1000
    val seconds = totalSecs % 60
    val minutes = (totalSecs / 60) % 60
    val hours = totalSecs / 3600

    val formatter = Formatter(StringBuilder(), Locale.getDefault())

    // Hours are not wrapped at 24. For example, 3725000 ms gives 3725 s, 5 s, 2 min and 1 h, so
    // "1:02:05", while 65000 ms gives "01:05".
    return if (hours > 0) {
        formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
    } else {
        formatter.format("%02d:%02d", minutes, seconds).toString()
    }
}
