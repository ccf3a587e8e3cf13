/*
 * Drives a date-range screen with two switches and two date pickers, one for the start ("from")
 * and one for the end ("to") of the search filter's date range. The filter arrives through show
 * and is replaced by a copy whenever a picker returns a date or a switch is toggled. Each picked
 * start becomes the end picker's lower bound, and each picked end becomes the start picker's upper
 * bound. Pressing back emits the current filter on goToSearch. show must run before any
 * interaction, because every handler reads filter.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.DateTimeValue
import com.dralalix.android.screens.search.DateSearchFilter
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.onClick
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.invoke
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.ui.rx.clickEvent
import com.dralalix.utils.Actions
import com.rey.material.widget.Switch
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar
import java.util.TimeZone
import kotlin.properties.Delegates
import opoint.screens.DateEvents
import opoint.screens.DateModel
import org.intelligentsia.hirondelle.date4j.DateTime
import rx.Observable
import rx.subjects.PublishSubject

class DateFilterView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), DateEvents {

    /**
     * Captured once at construction and used only to seed the dialogs' initial year, month and
     * day; row clicks re-initialise the dialogs with fresh dates.
     */
    val date = DateTime.now(TimeZone.getDefault())

    val dateToListener = DatePickerDialog.OnDateSetListener { dialog, year, month, day ->
        val date = DateTime.forDateOnly(year, month + 1, day)
        val value = DateTimeValue.Date(date)
        // Keeps the existing start and replaces only the end.
        filter = filter.copy(date = DateSearchFilter(filter.date.from, value))
        // Caps the start picker at the chosen end so the two bounds stay ordered.
        timeFromDialog.setMaxDate(date)

        dateToSwitch.isChecked = true
        dateTo.text = date.format("DD/MM/YYYY")
    }
    /**
     * The listeners above refer to dialogs declared later; that works because a listener runs only
     * when a date is picked, after construction has set both properties.
     */
    val timeToDialog: DatePickerDialog = DatePickerDialog.newInstance(dateToListener, date.year, date.month - 1, date.day).apply {
        setAccentColor(ContextCompat.getColor(context, R.color.bleu_de_france))
    }

    val dateFromListener = DatePickerDialog.OnDateSetListener { dialog, year, month, day ->
        val date = DateTime.forDateOnly(year, month + 1, day).let {
            DateTimeValue.Date(it)
        }
        // Builds the start value from the same date the let block already wrapped.
        val value = DateTimeValue.Date(date.date)
        val to = filter.date.to
        filter = filter.copy(date = DateSearchFilter(value, to))
        // The chosen start becomes the end picker's lower bound.
        timeToDialog.setMinDate(date.date)

        dateFromSwitch.isChecked = true
        dateFrom.text = date.date.format("DD/MM/YYYY")
    }
    val timeFromDialog = DatePickerDialog.newInstance(dateFromListener, date.year, date.month - 1, date.day).apply {
        setAccentColor(ContextCompat.getColor(context, R.color.bleu_de_france))
    }

    override val goToSearch: PublishSubject<SearchFilter> = PublishSubject.create<SearchFilter>()
    /**
     * Clicks on the hint's confirm control, exposed for the presenter.
     */
    override val dateHint: Observable<Unit> = clickEvent(R.id.pickDateGotIt)
    /**
     * Reading this before show assigns it throws IllegalStateException, and every click handler
     * and switch listener reads it.
     */
    var filter: SearchFilter by Delegates.notNull<SearchFilter>()

    /**
     * These getters call findViewById on every access and cache nothing.
     */
    private val dateFromSwitch: Switch get() = findViewById(R.id.dateFromSwitch) as Switch
    private val dateToSwitch: Switch get() = findViewById(R.id.dateToSwitch) as Switch
    private val dateFrom: TextView get() = findViewById(R.id.dateFrom) as TextView
    private val dateTo: TextView get() = findViewById(R.id.dateTo) as TextView
    private val dateHintLayout: LinearLayout get() = findViewById(R.id.dateHintLayout) as LinearLayout
    private val filterDateFrom: LinearLayout get() = findViewById(R.id.filterDateFrom) as LinearLayout
    private val filterDateTo: LinearLayout get() = findViewById(R.id.filterDateTo) as LinearLayout

    /**
     * Reads the switch states, so call it after they change. Reset only unchecks both switches and
     * leaves any filter change to the switch listeners.
     */
    fun setupToolbar() {
        val delegate = toolbar()
        delegate setTitle context.getString(R.string.date)

        if (!dateFromSwitch.isChecked && !dateToSwitch.isChecked) delegate setActions Actions.empty
        else {
            delegate setActions Actions(R.menu.search_menu).apply {
                on(R.id.reset, {
                    dateFromSwitch.setCheckedImmediately(false)
                    dateToSwitch.setCheckedImmediately(false)
                })
            }
        }
    }

    /**
     * setupToolbar runs before the switches are synced from the new filter, so the toolbar actions
     * follow the switch states as they stood before this call.
     */
    fun show(filter: SearchFilter, model: DateModel) {
        tracker.setScreenName("Date filter View")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        this.filter = filter
        setupToolbar()

        bind(model.hintVisible) {
            if (!it) {
                dateHintLayout.visibility = View.GONE
            } else {
                dateHintLayout.visibility = View.VISIBLE
            }
        }

        // Sets each switch quietly from whether its bound holds a Date.
        filter.date.from.let {
            if (it is DateTimeValue.NotSelected)
                dateFromSwitch.setCheckedImmediately(false)
            else if (it is DateTimeValue.Date)
                dateFromSwitch.setCheckedImmediately(true)
        }
        filter.date.to.let {
            if (it is DateTimeValue.NotSelected)
                dateToSwitch.setCheckedImmediately(false)
            else if (it is DateTimeValue.Date)
                dateToSwitch.setCheckedImmediately(true)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar() setTitle context.getString(R.string.date)

        // Both pickers start weeks on Monday and allow nothing after today until a bound moves the
        // limit.
        timeFromDialog.setFirstDayOfWeek(Calendar.MONDAY)
        timeToDialog.setFirstDayOfWeek(Calendar.MONDAY)

        timeFromDialog.setMaxDate(DateTime.now(TimeZone.getDefault()))
        timeToDialog.setMaxDate(DateTime.now(TimeZone.getDefault()))

        // Opens the start picker on the current start, or on a computed default. The toolbar
        // refresh runs right away, before any date is picked.
        filterDateFrom.onClick {
            when (filter.date.from) {
                is DateTimeValue.NotSelected -> {
                    // Without a start date, open on the end date but never later than today
                    val to = when (filter.date.to) {
                        is DateTimeValue.NotSelected -> DateTime.now(TimeZone.getDefault())
                        is DateTimeValue.Date -> {
                            val now = DateTime.now(TimeZone.getDefault())
                            // With the end after today the picker opens on today; with the end
                            // before today it opens on the end.
                            if (now.lt((filter.date.to as DateTimeValue.Date).date)) now else (filter.date.to as DateTimeValue.Date).date
                        }
                    }
                    // initialize re-arms the listener and start date, converting the month back to
                    // zero-based.
                    timeFromDialog.initialize(dateFromListener, to.year, to.month - 1, to.day)
                    timeFromDialog show "timeFrom"
                }
                is DateTimeValue.Date -> {
                    val from = (filter.date.from as DateTimeValue.Date).date
                    timeFromDialog.initialize(dateFromListener, from.year, from.month - 1, from.day)
                    timeFromDialog show "timeFrom"
                }
            }
            setupToolbar()
        }

        // Mirrors the start row: it opens on the current end, or on the later of today and the
        // start.
        filterDateTo.onClick  {
            when (filter.date.to) {
                is DateTimeValue.NotSelected -> {
                    // Without an end date, open on the later of today and the start date
                    val from = when (filter.date.from) {
                        is DateTimeValue.NotSelected -> DateTime.now(TimeZone.getDefault())
                        is DateTimeValue.Date -> {
                            val now = DateTime.now(TimeZone.getDefault())
                            // With the start after today the picker opens on the start, otherwise
                            // on today.
                            if (now.lt((filter.date.from as DateTimeValue.Date).date)) (filter.date.from as DateTimeValue.Date).date else now
                        }
                    }
                    timeToDialog.initialize(dateToListener, from.year, from.month - 1, from.day)
                    timeToDialog show "timeTo"
                }
                is DateTimeValue.Date -> {
                    val to = (filter.date.to as DateTimeValue.Date).date
                    timeToDialog.initialize(dateToListener, to.year, to.month - 1, to.day)
                    timeToDialog show "timeTo"
                }
            }
            setupToolbar()
        }

        // Emits the filter on back and restores the default behaviour. Both branches of the if
        // emit a filter whose contents equal the current one.
        activity overrideBackBehavior {
            val dF = findViewById(R.id.dateFrom) as TextView?
            val dT = findViewById(R.id.dateTo) as TextView?
            goToSearch(if (dF != null && dT != null) {
                filter.copy(date = filter.date)
            } else filter)
            activity.setDefaultBackBehavior()
        }

        dateToSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Turning the end on without a picked end stores the later of today and the start
                // as the end, so the filter holds a Date before any pick.
                val time = when (filter.date.to) {
                    is DateTimeValue.NotSelected -> {
                        val from = when (filter.date.from) {
                            is DateTimeValue.NotSelected -> DateTime.now(TimeZone.getDefault())
                            is DateTimeValue.Date -> {
                                val now = DateTime.now(TimeZone.getDefault())
                                if (now.lt((filter.date.from as DateTimeValue.Date).date))
                                    (filter.date.from as DateTimeValue.Date).date else now
                            }
                        }
                        filter = filter.copy(date = DateSearchFilter(filter.date.from, DateTimeValue.Date(from)))
                        // The start picker may not go past this end.
                        timeFromDialog.setMaxDate(from)
                        from
                    }
                    is DateTimeValue.Date -> {
                        val to = (filter.date.to as DateTimeValue.Date).date
                        timeFromDialog.setMaxDate(to)
                        to
                    }
                }
                dateTo.text = time.format("DD/MM/YYYY")
            } else {
                // Turning the end off restores today as the start picker's cap and clears the end.
                dateTo.text = activity.getString(R.string.not_selected)
                timeFromDialog.setMaxDate(DateTime.now(TimeZone.getDefault()))
                filter = filter.copy(date = DateSearchFilter(filter.date.from, DateTimeValue.NotSelected))
            }
            setupToolbar()
        }

        dateFromSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val time = when (filter.date.from) {
                    is DateTimeValue.NotSelected -> {
                        // The default start is the earlier of today and the end. An end of
                        // yesterday therefore makes the start yesterday, a one-day range.
                        val to = when (filter.date.to) {
                            is DateTimeValue.NotSelected -> DateTime.now(TimeZone.getDefault())
                            is DateTimeValue.Date -> {
                                val now = DateTime.now(TimeZone.getDefault())
                                if (now.lt((filter.date.to as DateTimeValue.Date).date))
                                    now else (filter.date.to as DateTimeValue.Date).date
                            }
                        }
                        filter = filter.copy(date = DateSearchFilter(DateTimeValue.Date(to), filter.date.to))
                        timeToDialog.setMinDate(to)
                        to
                    }
                    is DateTimeValue.Date -> {
                        val from = (filter.date.from as DateTimeValue.Date).date
                        timeToDialog.setMinDate(from)
                        from
                    }
                }
                dateFrom.text = time.format("DD/MM/YYYY")
            } else {
                dateFrom.text = activity.getString(R.string.not_selected)
                // The extension below takes a non-null DateTime, so passing null calls the
                // dialog's own Calendar overload.
                timeToDialog.setMinDate(null)
                filter = filter.copy(date = DateSearchFilter(DateTimeValue.NotSelected, filter.date.to))
            }
            setupToolbar()
        }
    }

    /**
     * Calendar.getInstance keeps today's time of day and default zone, and only year, month and
     * day are overwritten, with date4j month 3 becoming Calendar.MONTH 2. The inner
     * setMinDate(instance) passes a Calendar, so it calls the dialog's member method rather than
     * this extension.
     */
    fun DatePickerDialog.setMinDate(date: DateTime) {
        val instance = Calendar.getInstance()
        instance.set(Calendar.YEAR, date.year)
        instance.set(Calendar.MONTH, date.month - 1)
        instance.set(Calendar.DAY_OF_MONTH, date.day)
        setMinDate(instance)
    }

    /**
     * Same conversion as setMinDate, passed to the dialog's Calendar setMaxDate.
     */
    fun DatePickerDialog.setMaxDate(date: DateTime) {
        val instance = Calendar.getInstance()
        instance.set(Calendar.YEAR, date.year)
        instance.set(Calendar.MONTH, date.month - 1)
        instance.set(Calendar.DAY_OF_MONTH, date.day)
        setMaxDate(instance)
    }

    // Shows the picker through the hosting activity's fragment manager
    infix fun DatePickerDialog.show(tag: String) {
        // The label makes activity resolve against the view rather than the dialog, which is the
        // innermost implicit receiver here.
        show(this@DateFilterView.activity.fragmentManager, tag)
    }
}
