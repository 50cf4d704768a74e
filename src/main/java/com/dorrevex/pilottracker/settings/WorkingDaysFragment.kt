/*
 * Edits the workingDays flags in viewModel.settings through seven switches, one for each index
 * from 0 to 6. onCreateView finds the switches and wires the buttons through init, and
 * onActivityCreated then fetches the activity-scoped MainViewModel and copies each stored flag
 * into its switch. The update button sends a seven-item list in the same index order, and the back
 * icon calls finishEditing with no arguments.
 */
package com.dorrevex.pilottracker.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.dorrevex.pilottracker.MainViewModel
import com.dorrevex.pilottracker.R

class WorkingDaysFragment : Fragment() {
    private var mday: Switch? = null
    private var tday: Switch? = null
    private var wday: Switch? = null
    private var thday: Switch? = null
    private var fday: Switch? = null
    private var satday: Switch? = null
    private var sunday: Switch? = null

    private lateinit var viewModel: MainViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_working_days, container, false)
        init(view)
        return view
    }

    protected fun init(v: View) {
        // Without an activity, no views are found and no listeners are attached; the switches stay
        // null, so the later ?. assignments in setupViewModel do nothing.
        if (activity == null) return
        mday = v.findViewById(R.id.mday)
        tday = v.findViewById(R.id.tday)
        wday = v.findViewById(R.id.wday)
        thday = v.findViewById(R.id.thday)
        fday = v.findViewById(R.id.fday)
        satday = v.findViewById(R.id.satday)
        sunday = v.findViewById(R.id.sunday)
        val updateButton = v.findViewById<TextView>(R.id.update_btn)
        updateButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // List order must match the indices read in setupViewModel; a switch that was
                // never found counts as true.
                viewModel.finishEditing(listOf(mday?.isChecked ?: true,tday?.isChecked ?: true,
                        wday?.isChecked ?: true, thday?.isChecked ?: true,
                        fday?.isChecked ?: true, satday?.isChecked ?: true, sunday?.isChecked ?: true))
            }
        })
        v.findViewById<ImageView>(R.id.back_from_working_days).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                viewModel.finishEditing()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViewModel()
    }

    private fun setupViewModel() {
        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        // workingDays must hold at least seven entries, or one of these reads throws
        // IndexOutOfBoundsException.
        mday?.isChecked = viewModel.settings.workingDays[0]
        tday?.isChecked = viewModel.settings.workingDays[1]
        wday?.isChecked = viewModel.settings.workingDays[2]
        thday?.isChecked = viewModel.settings.workingDays[3]
        fday?.isChecked = viewModel.settings.workingDays[4]
        satday?.isChecked = viewModel.settings.workingDays[5]
        sunday?.isChecked = viewModel.settings.workingDays[6]

    }
}
