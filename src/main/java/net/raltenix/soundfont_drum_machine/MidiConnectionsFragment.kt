/*
 * Shows the MIDI connections screen. For each input and output port that the host activity's
 * connector service reports, it inflates a row whose checkbox connects or disconnects that port.
 * It also records the port's id in a pipe-separated auto-connect list in the default shared
 * preferences. onCreate caches the host activity, onCreateView inflates the layout and enables the
 * options menu, onStart wires the settings buttons and rebuilds both port lists, and onResume
 * refreshes the virtual device status text. The menu offers night mode, two Bluetooth scan screens
 * and clearing of the stored auto-connect lists.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.content.Intent
import android.media.midi.MidiDeviceInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.util.StringTokenizer

import net.raltenix.bluetooth_midi_scanner_activity.ScannerActivity
import net.raltenix.midiconnector.DeviceScanActivity
import net.raltenix.midiconnector.miditools.MidiPortWrapper
import net.raltenix.soundfont_drum_machine.synth.MidiVirtualDeviceServiceUtils
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityInAppUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.NightModeUtils

class MidiConnectionsFragment : Fragment() {
    /**
     * Inflated layout. It is null until onCreateView runs, so the refresh methods change no views
     * before then.
     */
    private var rootView: View? = null
    /**
     * Host activity cast in onCreate. Every connector and virtual-device call goes through its
     * services, and the null-safe calls do nothing when it is missing.
     */
    private var mActivity: MainActivity? = null

    companion object {
        const val TAG = "midi_connections_fragment"

        /**
         * Builds the fragment with an empty arguments bundle, so no parameters are passed in.
         */
        fun newInstance(): MidiConnectionsFragment {
            val fragment = MidiConnectionsFragment().apply {
                arguments = Bundle()
            }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a MainActivity, because the cast throws for any other non-null activity
        // type.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_midi_connections, container, false)
        MainActivityToolbarUtils.setTitle(mActivity?.toolbar, getString(R.string.midi), null)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // The listeners are attached here rather than in onCreateView, so they are set again on
        // each start. Both port lists are also rebuilt on every start, which picks up ports that
        // appeared while the fragment was stopped.
        rootView?.findViewById<ImageButton>(R.id.inputsSettingsImageButton)?.setOnClickListener {
            activity?.let {
                MidiInputsSettingsDialogFragment.newInstance().show(it.supportFragmentManager, "midi_inputs_settings_dialog_fragment")
            }
        }
        rootView?.findViewById<ImageButton>(R.id.inputMappingImageButton)?.setOnClickListener {
            FragmentsUtils.showMidiInputsMappingFragment(mActivity)
        }
        rootView?.findViewById<ImageButton>(R.id.outputSettingsImageButton)?.setOnClickListener {
            activity?.let {
                MidiOutputsSettingsDialogFragment.newInstance().show(it.supportFragmentManager, "midi_outputs_settings_dialog_fragment")
            }
        }
        // A list is rebuilt only when the connector service is already available. Otherwise its
        // container keeps the rows from the previous pass.
        refreshInputsDevices()
        refreshOutputDevices()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the status text follows the virtual device service's flags each
        // time the screen comes back.
        refreshVirtualDevices()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.midi_connections, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Handles a matching item, then returns the superclass result whether or not a case matched.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        activity?.let {
            when (item.itemId) {
                R.id.fragmentMidiConnectionsActionSwitchNightMode -> NightModeUtils.switchNightTheme(it)
                R.id.action_bluetooth -> {
                    val intent = Intent(activity as Context, ScannerActivity::class.java)
                    activity?.startActivity(intent)
                }
                R.id.action_bluetooth_old -> {
                    val intent = Intent(activity as Context, DeviceScanActivity::class.java)
                    activity?.startActivity(intent)
                }
                R.id.action_clear_auto_connect -> {
                    // Writing null removes the key, so later reads in the auto-connect helpers
                    // fall back to the empty default.
                    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = preferences.edit()
                    editor.putString(getString(R.string.prefs_midi_ports_input_ids), null)
                    editor.putString(getString(R.string.prefs_midi_ports_output_ids), null)
                    editor.apply()
                    Toast.makeText(mActivity as Context, "Auto connect cleared", Toast.LENGTH_SHORT).show()
                }

            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Rebuilds the outputs list: it clears the container, then inflates one row per non-null port
     * from the connector service. Each checkbox shows getPortLabel and starts checked if the
     * service reports the port connected. It is disabled when the port's device name is among the
     * app's own service device names read from synth_device_info. All MIDI work here needs API 23,
     * where android.media.midi exists.
     */
    fun refreshOutputDevices() {
        if (mActivity == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity?.midiConnectorService != null) {

                val appMidiServiceDeviceNames = MidiVirtualDeviceServiceUtils.getAppMidiServiceDevicesNames(mActivity, R.xml.synth_device_info)
                val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                var outputContainer = rootView?.findViewById<LinearLayout>(R.id.midiOutputsLayout)
                // Clearing first keeps repeated refreshes from stacking duplicate rows.
                outputContainer?.removeAllViews()
                var outputPorts = mActivity?.midiConnectorService?.getOutputPorts();

                // The indices run over the list's size, and a null list counts as empty.
                for (index in 0 until (outputPorts?.size ?: 0)) {
                    val port = outputPorts?.get(index)
                    if (port != null) {
                        var deviceInfo = port.getDeviceInfo()
                        // A device without a name property is compared against the own-device
                        // names as an empty string.
                        val deviceName = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""
                        val portLayout = inflater!!.inflate(
                            R.layout.fragment_midi_connections_port, outputContainer, false
                        )

                        val connectCheckBox = portLayout.findViewById<CheckBox>(R.id.connectCheckBox)

                        if (appMidiServiceDeviceNames.contains(deviceName)) {
                            connectCheckBox?.setEnabled(false)
                        }
                        connectCheckBox?.text = getPortLabel(port)
                        // The checked state is set before the listener is attached, so restoring
                        // it triggers no connect and no preference write.
                        if (mActivity?.midiConnectorService?.isPortConnected(port) == true) {
                            connectCheckBox?.isChecked = true
                        }
                        connectCheckBox?.setOnCheckedChangeListener { _, isChecked ->
                            if (isChecked) {
                                // Guards against connecting twice. When the service is missing,
                                // the comparison is false and nothing happens.
                                if (mActivity?.midiConnectorService?.isPortConnected(port) == false) {
                                    mActivity?.midiConnectorService?.connectOutputPort(port)
                                    addMidiAutoConnectTag(port.getType(), getPortId(port))
                                }
                            } else {
                                // Unchecking always disconnects the port and drops its id from the
                                // auto-connect list, whether or not it was connected.
                                mActivity?.midiConnectorService?.disconnectOutputPort(port)
                                removeMidiAutoConnectTag(port.getType(), getPortId(port))
                            }
                        }

                        // Show the port description when the info button is clicked.
                        portLayout.findViewById<View>(R.id.infoButton).setOnClickListener {
                            showPortDescriptionDialog(port)
                        }

                        // Add the port view to the outputs layout.
                        outputContainer?.addView(portLayout)
                    }
                }
            }
        }
    }

    /**
     * Works like refreshOutputDevices but for the inputs list. The one difference is that
     * connecting an input is allowed only when MainActivityInAppUtils.premium returns true.
     */
    fun refreshInputsDevices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity != null) {
                if (mActivity?.midiConnectorService != null) {
                    val appMidiServiceDeviceNames = MidiVirtualDeviceServiceUtils.getAppMidiServiceDevicesNames(mActivity, R.xml.synth_device_info)

                    val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

                    var inputsContainer = rootView?.findViewById<LinearLayout>(R.id.midiInputsLayout)

                    inputsContainer?.removeAllViews()

                    var inputPorts = mActivity?.midiConnectorService?.getInputPorts();

                    for (index in 0 until (inputPorts?.size ?: 0)) {
                        val port = inputPorts?.get(index)
                        if (port != null) {
                            var deviceInfo = port.getDeviceInfo()
                            var portLayout = inflater!!.inflate(
                                R.layout.fragment_midi_connections_port, inputsContainer, false
                            )
                            val deviceName = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""

                            val connectCheckBox = portLayout.findViewById<CheckBox>(R.id.connectCheckBox)

                            if (appMidiServiceDeviceNames.contains(deviceName)) {
                                connectCheckBox?.setEnabled(false)
                            }
                            connectCheckBox?.text = getPortLabel(port)
                            if (mActivity?.midiConnectorService?.isPortConnected(port) == true) {
                                connectCheckBox?.isChecked = true
                            }
                            connectCheckBox?.setOnCheckedChangeListener { _, isChecked ->
                                if (isChecked) {
                                    if (MainActivityInAppUtils.premium(activity as Context?)) {
                                        if (mActivity?.midiConnectorService?.isPortConnected(port) == false) {
                                            mActivity?.midiConnectorService?.connectInputPort(port)
                                            addMidiAutoConnectTag(
                                                port.getType(),
                                                getPortId(port)
                                            )
                                        }
                                    } else {
                                        // Without premium, the purchase dialog is shown and the
                                        // box is reset. The reset re-enters this listener with
                                        // isChecked false, which runs the disconnect branch below
                                        // for the port.
                                        FragmentsUtils.showPurchaseDialogFragment(mActivity, mActivity?.getString(R.string.premium_message_midi_outputs))
                                        connectCheckBox?.isChecked = false
                                    }
                                } else {
                                    mActivity?.midiConnectorService?.disconnectInputPort(port)
                                    removeMidiAutoConnectTag(
                                        port.getType(),
                                        getPortId(port)
                                    )
                                }
                            }
                            // Show the port description when the info button is clicked.
                            portLayout.findViewById<View>(R.id.infoButton)
                                .setOnClickListener { showPortDescriptionDialog(port) }
                            inputsContainer?.addView(portLayout)
                        }

                    }
                }
            }
        }
    }

    /**
     * Opens an alert dialog titled with the port label, with getPortDescription as its message.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showPortDescriptionDialog(portWrapper: MidiPortWrapper) {
        val alertDialog = AlertDialog.Builder(mActivity as Context)
        alertDialog.setTitle(getPortLabel(portWrapper))
        alertDialog.setMessage(getPortDescription(portWrapper))
        val dialog = alertDialog.create()
        dialog.show()
    }

    /**
     * Takes the first present value of name, product or manufacturer, else an empty string. It
     * appends the port index only when the device has more than one port of that type. Example: a
     * device named Pad with two input ports gives "Pad [1]" for input port 1, while a device with
     * one output port gives just "Pad".
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getPortLabel(portWrapper: MidiPortWrapper?): String? {
        var portLabel = portWrapper?.getDeviceInfo()?.getProperties()?.getString(MidiDeviceInfo.PROPERTY_NAME)
        if (portLabel == null) portLabel = portWrapper?.getDeviceInfo()?.getProperties()?.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
        if (portLabel == null) portLabel = portWrapper?.getDeviceInfo()?.getProperties()?.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) ?: ""
        var show = false
        if (portWrapper?.getType() == 1) {
            // Input
            show = portWrapper.getDeviceInfo().getInputPortCount() > 1
        } else if (portWrapper?.getType() == 2) {
            // Output
            show = portWrapper.getDeviceInfo().getOutputPortCount() > 1
        }
        if (show)  {
            portLabel += " [" + portWrapper?.getPortIndex() + "]"
        }
        return portLabel
    }


    /**
     * Returns null when the activity or its connector service is missing, and the auto-connect
     * helpers then write nothing.
     */
    private fun getPortId(portWrapper: MidiPortWrapper?): String? {
        return mActivity?.midiConnectorService?.getId(portWrapper)
    }

    /**
     * Builds multi-line text with the port index, the type number, the connection state and the
     * device's name, product and manufacturer. An absent property appears as the text "null"
     * through string concatenation.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getPortDescription(portWrapper: MidiPortWrapper): String? {
        return "Port " + portWrapper.getPortIndex() +
                "\n\n" +
                "    Type: " + portWrapper.getType() + " (" +
                (if (portWrapper.getType() == 1) "OUTPUT" else "INPUT") + ")" +
                "\n" +
                "    Connected: " + (if (mActivity?.midiConnectorService?.isPortConnected(portWrapper) == true) "True" else "False") +
                "\n\n" +
                "Device" +
                "\n\n" +
                "    Name: " + portWrapper.getDeviceInfo()
            .getProperties()
            .getString(MidiDeviceInfo.PROPERTY_NAME) +
                "\n" +
                "    Product: " + portWrapper.getDeviceInfo()
            .getProperties()
            .getString(MidiDeviceInfo.PROPERTY_PRODUCT) +
                "\n" +
                "    Manufacturer: " + portWrapper.getDeviceInfo()
            .getProperties()
            .getString(MidiDeviceInfo.PROPERTY_MANUFACTURER)
    }

    /**
     * Appends tag to the list for type 1 (inputs) or type 2 (outputs) unless a token already
     * equals it; other types change nothing. StringTokenizer skips empty tokens, so an empty or
     * missing value starts a new list. Example: stored "a|b" plus "c" becomes "a|b|c", and adding
     * "b" again leaves it unchanged.
     */
    private fun addMidiAutoConnectTag(type: Int, tag: String?) {
        if (tag != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            if (type == 1) {
                val inputsPorts = preferences.getString(getString(R.string.prefs_midi_ports_input_ids), "") ?: ""
                val tokenizer = StringTokenizer(inputsPorts, "|")
                val tagList = ArrayList<String>()
                while (tokenizer.hasMoreTokens()) {
                    tagList.add(tokenizer.nextToken())
                }
                if (!tagList.contains(tag)) {
                    // The separator is added only when tokens were found, so the first tag is
                    // stored without a leading pipe.
                    val newInputPorts = (if (tagList.size > 0) inputsPorts + "|" else inputsPorts) + tag
                    editor.putString(getString(R.string.prefs_midi_ports_input_ids), newInputPorts)
                }
            } else if (type == 2) {
                val outputPorts = preferences.getString(getString(R.string.prefs_midi_ports_output_ids), "") ?: ""
                val tokenizer = StringTokenizer(outputPorts, "|")
                val tagList = ArrayList<String>()
                while (tokenizer.hasMoreTokens()) {
                    tagList.add(tokenizer.nextToken())
                }
                if (!tagList.contains(tag)) {
                    val newOutputPorts = (if (tagList.size > 0) outputPorts + "|" else outputPorts) + tag
                    editor.putString(getString(R.string.prefs_midi_ports_output_ids), newOutputPorts)
                }
            }
            editor.apply()
        }
    }

    /**
     * Rewrites the list for the port's type, keeping every token that differs from tag, joined
     * with pipes. Example: "a|b|c" minus "b" becomes "a|c", and removing the last id stores an
     * empty string. A null tag, or a type other than TYPE_INPUT or TYPE_OUTPUT, is ignored.
     */
    private fun removeMidiAutoConnectTag(type: Int, tag: String?) {
        if (type == MidiDeviceInfo.PortInfo.TYPE_INPUT || type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
            if (tag != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = preferences.edit()
                // The input list is read up front and used as the source whenever type is not 2.
                val inputsPorts = preferences.getString(getString(R.string.prefs_midi_ports_input_ids), "") ?: ""
                var portsString = if (type == 2) {
                    preferences.getString(getString(R.string.prefs_midi_ports_output_ids), "") ?: ""
                } else {
                    inputsPorts
                }

                val tokenizer = StringTokenizer(portsString, "|")
                var newPorts = ""
                var count = 0
                while (tokenizer.hasMoreTokens()) {
                    val token = tokenizer.nextToken()
                    if (token != tag) {
                        // count tracks the kept tokens, so a pipe goes only between them and never
                        // before the first.
                        if (count > 0) {
                            newPorts += "|"
                        }
                        newPorts += token
                        count++
                    }
                }

                // TYPE_INPUT is 1, so input ids return to the input key and output ids to the
                // output key.
                if (type == 1) {
                    editor.putString(getString(R.string.prefs_midi_ports_input_ids), newPorts)
                } else {
                    editor.putString(getString(R.string.prefs_midi_ports_output_ids), newPorts)
                }
                editor.apply()
            }
        }
    }

    /**
     * Shows whether the virtual device service reports its output and input as connected. A
     * missing service reads as not connected.
     */
    fun refreshVirtualDevices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var textView = rootView?.findViewById<TextView>(R.id.midiVirtualDeviceOutputsTextView)
            textView?.let {
                it.text = if (mActivity?.midiVirtualDeviceService?.outputConnected == true) "Output connected" else "Output not connected"
            }
            var textView2 = rootView?.findViewById<TextView>(R.id.midiVirtualDeviceInputsTextView)
            textView2?.let {
                it.text = if (mActivity?.midiVirtualDeviceService?.inputConnected == true) "Input connected" else "Input not connected"
            }
        }
    }
}
