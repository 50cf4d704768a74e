/*
 * Shows the tracker's saved settings and a service on/off switch, sharing state with its activity
 * through MainViewModel. onCreateView inflates the layout and init binds the views and handlers;
 * each settings row click passes the matching EditedSetting to the view model. onActivityCreated
 * then gets the activity-scoped view model, observes the last position and network messages, and
 * fills the rows once from viewModel.settings. The handlers read the lateinit viewModel, so they
 * depend on setupViewModel having run first. Turning the switch on also checks the device location
 * settings and may show the system dialog for enabling it.
 */
package com.dorrevex.pilottracker.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.IntentSender
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.dorrevex.pilottracker.EditedSetting
import com.dorrevex.pilottracker.MainViewModel
import com.dorrevex.pilottracker.R
import com.dorrevex.pilottracker.database.UpdateData

class MainFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

  // set in setupViewModel(), called from onActivityCreated
  private lateinit var viewModel: MainViewModel

  private var sv: ScrollView? = null
  private var devId: TextView? = null
  private var activeNowTv: TextView? = null
  private var activeNow: Switch? = null
  private var lastPositionMessage: TextView? = null
  private var lastNetworkMessage: TextView? = null
  private var refreshRate: TextView? = null
  private var bearing: TextView? = null
  private var distance: TextView? = null
  private var connectionAddress: TextView? = null
  private var connectionPort: TextView? = null
  private var start: TextView? = null
  private var end: TextView? = null
  private var days: TextView? = null

  /**
   * Fires both for user taps and when setStatusTextView sets isChecked, so it also runs when the
   * saved enabled flag is first applied and changes the switch state.
   */
  override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
    // when the service is switched on, ask the user to turn on gps
    if (isChecked) {
      turnOnGps()
    }
    // Pushes the value only when the view model holds a different one, so re-applying a state the
    // model already has does not set it again.
    if (viewModel.isOn.value != isChecked) viewModel.setChecked(isChecked)
    setStatusTextView(isChecked)
  }

  private fun turnOnGps() {
    // A new client is built and connected every time the switch is turned on, and disconnected
    // once the settings check answers.
    val googleApiClient =
        GoogleApiClient.Builder(requireContext()).addApi(LocationServices.API).build()
    googleApiClient.connect()
    val locationRequest = LocationRequest.create()
    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    // Intervals are in milliseconds: 30 * 1000 gives 30000 as an Int, widened to Long; the fastest
    // interval works out to 5000.
    locationRequest.interval = (30 * 1000).toLong()
    locationRequest.fastestInterval = (5 * 1000).toLong()
    val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

    // always show the prompt for turning gps on
    builder.setAlwaysShow(true)
    // Only asks whether the device settings could satisfy a high-accuracy request; no location
    // updates are started here.
    val result = LocationServices.SettingsApi.checkLocationSettings(
        googleApiClient, builder.build())
    result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
      override fun onResult(result: LocationSettingsResult) {
        googleApiClient.disconnect()
        val status = result.status
        when (status.statusCode) {
          LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->                 // Location settings are not satisfied. But could be fixed by showing the user a dialog.
            try {  // Show the dialog by calling startResolutionForResult().
              // Request code 1000 tags the dialog's result, which is delivered to the host
              // activity. Any other status code, including success, falls through with no action.
              status.startResolutionForResult(requireActivity(), 1000)
            } catch (e: IntentSender.SendIntentException) {
              // Ignore the error.
            }
        }
      }
    })
  }

  /**
   * Called from onCheckedChanged and from setupViewModel; context!! and the !! view fields require
   * the fragment to be attached with its views bound.
   */
  private fun setStatusTextView(serviceRunning: Boolean) {
    activeNowTv!!.setText(if (serviceRunning) R.string.active_now else R.string.disabled)
    @ColorInt val color: Int = if (serviceRunning) {
      ContextCompat.getColor(context!!, R.color.colorAccent)
    } else {
      ContextCompat.getColor(context!!, R.color.mf_disabled_status_tv)
    }
    activeNowTv!!.setTextColor(color)
    // CompoundButton notifies its listener only when the state actually changes, so setting the
    // value the switch already shows does not re-enter onCheckedChanged and no loop forms.
    activeNow!!.isChecked = serviceRunning
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_main_settings, container, false)
    init(view)
    return view
  }

  /**
   * Views are looked up once per inflated view; the click lambdas read viewModel only when tapped,
   * not when registered here.
   */
  protected fun init(view: View) {
    sv = view.findViewById(R.id.sv)
    devId = view.findViewById(R.id.device_id_tv)
    activeNowTv = view.findViewById(R.id.active_now)
    activeNow = view.findViewById(R.id.active_now_sw)
    lastPositionMessage = view.findViewById(R.id.last_updated_tv)
    lastNetworkMessage = view.findViewById(R.id.last_updated_network)
    refreshRate = view.findViewById(R.id.refresh_rate_tv)
    bearing = view.findViewById(R.id.bearing_tv)
    distance = view.findViewById(R.id.distance_tv)
    connectionAddress = view.findViewById(R.id.host_tv)
    connectionPort = view.findViewById(R.id.port_tv)
    start = view.findViewById(R.id.start_tv)
    end = view.findViewById(R.id.end_tv)
    days = view.findViewById(R.id.days_tv)

    // on clicks
    view.findViewById<RelativeLayout>(R.id.refresh_rate_tv_lay).setOnClickListener { viewModel.edit(EditedSetting.gpsSeconds) }
    view.findViewById<RelativeLayout>(R.id.bearing_tv_lay).setOnClickListener { viewModel.edit(EditedSetting.gpsDegrees) }
    view.findViewById<RelativeLayout>(R.id.distance_tv_lay).setOnClickListener { viewModel.edit(EditedSetting.gpsMeters) }
    view.findViewById<RelativeLayout>(R.id.host_tv_lay).setOnClickListener { viewModel.edit(EditedSetting.connectionAddress) }
    view.findViewById<RelativeLayout>(R.id.port_tv_lay).setOnClickListener { viewModel.edit(EditedSetting.connectionPort) }
    view.findViewById<RelativeLayout>(R.id.start_tv_lay).setOnClickListener { viewModel.edit(EditedSetting.startTime) }
    view.findViewById<RelativeLayout>(R.id.end_tv_lay).setOnClickListener { viewModel.edit(EditedSetting.endTime) }
    view.findViewById<RelativeLayout>(R.id.days_tv_lay).setOnClickListener { viewModel.edit(EditedSetting.workingDays) }
    activeNow?.setOnCheckedChangeListener(this)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setupViewModel()
  }

  private fun setupViewModel() {
    // Scoping to requireActivity() returns the activity's instance, so this fragment sees the same
    // state as the activity.
    viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
    // Observing with viewLifecycleOwner stops delivery once the fragment's view is destroyed; a
    // null update clears the text, because update?.dataValue is then null.
    viewModel.lastMessageSent.observe(viewLifecycleOwner, Observer { update: UpdateData? -> lastNetworkMessage?.text = update?.dataValue })
    viewModel.lastPositionUpdate.observe(viewLifecycleOwner, Observer { update: UpdateData? -> lastPositionMessage?.text = update?.dataValue })
    // A deviceId of 0 is treated as not yet set, so tapping opens its editor; otherwise tapping
    // copies the number to the clipboard under the label "imei".
    if (viewModel.settings.deviceId == 0L) {
      devId?.setOnClickListener { view: View? -> viewModel.edit(EditedSetting.deviceId) }
    } else {
      devId?.setOnClickListener { view: View? ->
        val clipboardManager = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clipData = ClipData.newPlainText("imei", viewModel.settings.deviceId.toString())
        clipboardManager?.setPrimaryClip(clipData)
        Toast.makeText(requireContext(), "copied", Toast.LENGTH_SHORT).show()
      }
    }
    // Pads to 15 characters, so an id of 1234 shows as "000000000001234"; values already 15 or
    // more digits long are unchanged.
    devId?.text = viewModel.settings.deviceId.toString().padStart(15, '0')
    // These rows are filled once from the settings; nothing here observes later changes, so they
    // refresh only when setupViewModel runs again.
    refreshRate?.text = viewModel.settings.gpsSeconds.toString()
    bearing?.text = viewModel.settings.gpsDegrees.toString()
    distance?.text = viewModel.settings.gpsMeters.toString()
    connectionAddress?.text = viewModel.settings.connectionAddress
    connectionPort?.text = viewModel.settings.connectionPort.toString()
    start?.text = viewModel.settings.startTime
    end?.text = viewModel.settings.endTime
    days?.text = viewModel.settings.getWorkingDaysAsString(requireContext())
    // Applies the saved enabled flag last, after the listener from init is attached, so a change
    // in switch state runs onCheckedChanged.
    setStatusTextView(viewModel.settings.isServiceEnabled)
  }
}
