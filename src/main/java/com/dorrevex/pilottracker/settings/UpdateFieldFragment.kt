/*
 * Lets the user edit one setting at a time, chosen by the editedSetting value of the
 * activity-scoped MainViewModel. onCreateView finds the views and wires the buttons through init,
 * and onActivityCreated then fetches the view model and observes editedSetting to fill the title
 * and text for the chosen setting. The update button checks that numeric settings parse before
 * passing the entered text to a finishEditing overload, and the back icon calls finishEditing with
 * no arguments. Both click handlers use viewModel, so they depend on setupViewModel having
 * assigned it.
 */
package com.dorrevex.pilottracker.settings

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorrevex.pilottracker.EditedSetting
import com.dorrevex.pilottracker.MainViewModel
import com.dorrevex.pilottracker.R
import timber.log.Timber

class UpdateFieldFragment : Fragment() {
    /**
     * Assigned in init and read with !! inside the time picker callback, so that callback relies
     * on init having found the view.
     */
    var editText: TextInputEditText? = null

    private var updateButton: TextView? = null
    private var titleTextView: TextView? = null
    private var textInputLayout: TextInputLayout? = null

    private lateinit var viewModel: MainViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_update_field, container, false)
        // Views must be found here, before setupViewModel starts observing, or the observer's ?.
        // calls would silently do nothing.
        init(v)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViewModel()
    }

    private fun setupViewModel() {
        // Scoping to requireActivity() returns the same MainViewModel instance that other
        // fragments of this activity get; observing with viewLifecycleOwner stops updates once
        // this fragment's view is destroyed.
        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        viewModel.editedSetting.observe(viewLifecycleOwner,
                Observer<EditedSetting> { data ->
                    when (data) {
                        EditedSetting.deviceId ->{
                            titleTextView?.text = getString(R.string.device_id)
                            // Numeric settings are shown through toString; the update button
                            // parses the text back before saving.
                            editText?.setText(viewModel.settings.deviceId.toString())
                        }
                        EditedSetting.gpsMeters -> {
                            titleTextView?.text = getString(R.string.distance)
                            editText?.setText(viewModel.settings.gpsMeters.toString())
                        }
                        EditedSetting.connectionAddress -> {
                            titleTextView?.text = getString(R.string.host)
                            editText?.setText(viewModel.settings.connectionAddress)
                        }
                        EditedSetting.connectionPort -> {
                            titleTextView?.text = getString(R.string.port)
                            editText?.setText(viewModel.settings.connectionPort.toString())
                        }
                        EditedSetting.gpsDegrees -> {
                            titleTextView?.text = getString(R.string.bearing)
                            editText?.setText(viewModel.settings.gpsDegrees.toString())
                        }
                        EditedSetting.gpsSeconds -> {
                            titleTextView?.text = getString(R.string.refresh_rate)
                            editText?.setText(viewModel.settings.gpsSeconds.toString())
                        }
                        EditedSetting.startTime->{
                            titleTextView?.text = getString(R.string.start)
                            editText?.setText(viewModel.settings.startTime)
                            // Only the start and end times attach the touch listener, so tapping
                            // the field opens a time picker instead of being used for typing.
                            editText?.setOnTouchListener(timePickerOpener)
                        }
                        EditedSetting.endTime->{
                            titleTextView?.text = getString(R.string.end)
                            editText?.setText(viewModel.settings.endTime)
                            editText?.setOnTouchListener(timePickerOpener)
                        }
                        else-> Timber.i("incorrect fragment for edit")
                    }
                })
    }

    /**
     * Consumes every touch event so the EditText's own handling does not run, and opens the dialog
     * only on ACTION_UP. The dialog always starts at 12:00 in 24-hour mode, whatever the field
     * holds. Choosing hour 9, minute 5 pads both parts to two digits and writes "09:05".
     */
    private val timePickerOpener = View.OnTouchListener { v, event ->
        if (event.action != MotionEvent.ACTION_UP) {
            return@OnTouchListener true
        }
        val mTimePicker = TimePickerDialog(requireContext(),
                TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
                    Timber.i("selected hour is "+selectedHour)
                    editText!!.setText(selectedHour.toString().padStart(2,'0')+":"+ selectedMinute.toString().padStart(2,'0'))
                }, 12, 0, true)
        mTimePicker.setTitle("Select Time")
        mTimePicker.show()
        true
    }

    protected fun init(v: View) {
        editText = v.findViewById(R.id.e_text)
        updateButton = v.findViewById<Button>(R.id.update_btn)
        titleTextView = v.findViewById(R.id.title)
        textInputLayout = v.findViewById(R.id.text_input_lay)
        updateButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // These four settings are checked only by toInt; the original text, not the parsed
                // Int, is passed on. Empty text, "abc" or a value past Int range such as
                // "3000000000" throws NumberFormatException, shows the toast and saves nothing.
                if (viewModel.editedSetting.value == EditedSetting.gpsMeters
                        || viewModel.editedSetting.value == EditedSetting.gpsSeconds
                        || viewModel.editedSetting.value == EditedSetting.gpsDegrees
                        || viewModel.editedSetting.value == EditedSetting.connectionPort) {
                    try {
                        // only validates that the value is a number
                        editText?.text.toString().toInt()
                        viewModel.finishEditing(viewModel.editedSetting.value!!, editText?.text.toString())
                    } catch (e: NumberFormatException) {
                        Toast.makeText(context, getString(R.string.error_number), Toast.LENGTH_LONG).show()
                    }
                } else if (viewModel.editedSetting.value == EditedSetting.deviceId) {
                    try {
                        //check if correct format
                        val id = editText?.text.toString().toLong()
                        viewModel.finishEditing(id)
                    } catch (e: NumberFormatException) {
                        Toast.makeText(requireContext(), getString(R.string.error_number), Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Remaining settings, such as the host and the start and end times, are passed
                    // as typed with no check; the !! throws if editedSetting has no value.
                    viewModel.finishEditing(viewModel.editedSetting.value!!, editText?.text.toString())
                }
            }
        })
        // The back icon calls the no-argument finishEditing, so no entered text is passed on.
        v.findViewById<ImageView>(R.id.back_no_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                viewModel.finishEditing()
            }
        })
    }
}
