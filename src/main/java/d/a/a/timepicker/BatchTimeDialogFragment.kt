package d.a.a.timepicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.consent.BatchTimeListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lorronia.notificationmanager.R
import android.widget.NumberPicker
import java.util.Calendar

/**
 * A BottomSheetDialogFragment for time selection with hour, minute and AM/PM number pickers.
 */
class BatchTimeDialogFragment : BottomSheetDialogFragment, View.OnClickListener {

    private val amPmValues = arrayOf("AM", "PM")

    private var listener: BatchTimeListener? = null

    private val np1 get() = requireView().findViewById<NumberPicker>(R.id.np1)
    private val np2 get() = requireView().findViewById<NumberPicker>(R.id.np2)
    private val np3 get() = requireView().findViewById<NumberPicker>(R.id.np3)
    private val tvCancel get() = requireView().findViewById<View>(R.id.tvCancel)
    private val tvDone get() = requireView().findViewById<View>(R.id.tvDone)

    /**
     * Required no-argument constructor
     */
    constructor() : super()

    /**
     * Without this listener, tapping Done only dismisses the sheet and reports nothing.
     */
    constructor(batchAddedListener: BatchTimeListener) : this() {
        listener = batchAddedListener
    }

    /**
     * Returns the selected time of today in milliseconds.
     *
     * @return time in milliseconds
     */
    private fun getSelectedTimeInMillis(): Long {
        // np1 runs from 1 to 2, so subtracting one indexes amPmValues: 1 gives AM, 2 gives PM.
        val amPm = amPmValues[np1.value - 1]
        val hours = np2.value
        val minutes = np3.value

        // Date fields are left as now, so the result is the chosen time today, possibly already
        // past. Milliseconds are not cleared.
        val calendar = Calendar.getInstance().apply {
            // Calendar.HOUR is 0-11, so 12 is stored as 0
            set(Calendar.HOUR, if (hours == 12) 0 else hours)
            set(Calendar.MINUTE, minutes)
            set(Calendar.SECOND, 0)
            set(Calendar.AM_PM, if (amPm.equals("AM", ignoreCase = true)) Calendar.AM else Calendar.PM)
        }

        return calendar.timeInMillis
    }

    /**
     * Sets up the number pickers with appropriate ranges and default values.
     */
    private fun setupPickers() {
        // Minute Picker setup
        np3.setMinValue(0)
        // Together with the hour range 1-12, these ranges keep every picker value valid for the
        // Calendar fields below.
        np3.setMaxValue(59)

        // Hour Picker setup (12-hour format)
        np2.setMinValue(1)
        np2.setMaxValue(12)

        // AM/PM Picker setup
        np1.setMinValue(1)
        np1.setMaxValue(amPmValues.size)
        // Displayed values must match the 1..size range exactly, or NumberPicker throws.
        np1.setDisplayedValues(amPmValues)
        // Defaults to AM.
        np1.setValue(1)
    }

    private fun setupClickListeners() {
        tvCancel.setOnClickListener(this)
        tvDone.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvDone -> {
                val selectedTime = getSelectedTimeInMillis()
                listener?.onTimeSelected(selectedTime)
                dismiss()
            }

            R.id.tvCancel -> dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the bottom sheet theme; this must happen before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_batch_time_add, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The views are looked up in the view onCreateView returned, so setup has to happen here.
        setupPickers()
        setupClickListeners()
    }
}
