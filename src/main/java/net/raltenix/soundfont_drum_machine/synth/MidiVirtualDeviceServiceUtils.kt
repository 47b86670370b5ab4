package net.raltenix.soundfont_drum_machine.synth

import android.content.Context
import org.xmlpull.v1.XmlPullParser

object MidiVirtualDeviceServiceUtils {

    /**
     * Names of the devices that the app's MIDI device service declares in the given XML resource
     * (the name attribute of each device element); empty for a null context.
     */
    fun getAppMidiServiceDevicesNames(context: Context?, xmlRes: Int): List<String> {
        val names = ArrayList<String>()
        if (context == null) return names
        // use closes the XML resource parser even if parsing throws.
        context.resources.getXml(xmlRes).use { parser ->
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name == "device") {
                    // A device element with no name attribute adds nothing.
                    parser.getAttributeValue(null, "name")?.let { names.add(it) }
                }
                // next() visits every tag, so device elements are found at any depth.
                event = parser.next()
            }
        }
        return names
    }
}
