/*
 * Exposes the app as a virtual Android MIDI device. Bytes arriving on its single input port are
 * forwarded to a listener kept in the companion object, and send() pushes bytes out through the
 * framework receiver of output port 0. The listener is static, so it can be registered before the
 * system creates the service; onCreate publishes the instance and announces it through
 * onInstanceCreated. Status changes and onClose keep inputConnected and outputConnected in step
 * with port 0 before notifying the same listener.
 */
package net.raltenix.soundfont_drum_machine.synth

import android.content.Intent
import android.media.midi.MidiDeviceService
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.IBinder
import java.io.IOException

class MidiVirtualDeviceService : MidiDeviceService() {

    private val inputReceiver: MidiReceiver = MidiVirtualDeviceServiceInputReceiver()
    private var outputReceiver: MidiReceiver? = null

    var inputConnected: Boolean = false
        private set
    var outputConnected: Boolean = false
        private set

    companion object {
        /**
         * Set only in onCreate; callers reach the running service through it.
         */
        var instance: MidiVirtualDeviceService? = null
            private set

        private var listener: OnSomethingListener? = null

        fun setOnSomethingListener(l: OnSomethingListener?) {
            listener = l
        }
    }

    override fun onCreate() {
        super.onCreate()

        instance = this

        if (Build.VERSION.SDK_INT >= 23) {
            val outputReceivers = outputPortReceivers
            if (outputReceivers.isNotEmpty()) {
                // The framework owns this receiver, and anything passed to send() goes to the
                // clients connected to output port 0.
                outputReceiver = outputPortReceivers[0]
            }
        }

        // Fires after instance is assigned, so the listener can also read instance directly.
        listener?.onInstanceCreated(instance!!)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return super.onBind(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onGetInputPortReceivers(): Array<MidiReceiver> {
        return arrayOf(inputReceiver)
    }

    override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
        if (Build.VERSION.SDK_INT >= 23) {
            val deviceInfo = status.deviceInfo

            if (deviceInfo.outputPortCount > 0) {
                // True while at least one client has output port 0 open.
                outputConnected = status.getOutputPortOpenCount(0) > 0
            }
            if (deviceInfo.inputPortCount > 0) {
                if (status.isInputPortOpen(0)) {
                    inputConnected = true
                } else if (!status.isInputPortOpen(0)) {
                    inputConnected = false
                }
            }
        }

        // Called after the flags are updated, so the listener sees the new state.
        listener?.onDeviceStatusChanged(status)
    }

    override fun onClose() {
        super.onClose()

        outputConnected = false
        inputConnected = false

        listener?.onClose()
    }

    fun send(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // Does nothing when onCreate found no output receiver.
        outputReceiver?.send(data, offset, count, timestamp)
    }

    private inner class MidiVirtualDeviceServiceInputReceiver : MidiReceiver() {
        @Throws(IOException::class)
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // Passes the service itself so the listener can reply through send().
            listener?.onSend(this@MidiVirtualDeviceService, data, offset, count, timestamp)
        }
    }

    interface OnSomethingListener {
        fun onDeviceStatusChanged(status: MidiDeviceStatus)
        fun onSend(service: MidiVirtualDeviceService, msg: ByteArray, offset: Int, count: Int, timestamp: Long)
        fun onClose()
        fun onInstanceCreated(midiMgmrHandler: MidiVirtualDeviceService?)
    }
}
