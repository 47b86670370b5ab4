/*
 * Lists the project's sound fonts in a ListView, pairing each project entry with the matching
 * sound font loaded in the synth service to show its id and file name. The whole list is rebuilt
 * through createSoundFontsViews on every resume, after unloading all sound fonts from the options
 * menu and after deleting from a row's popup. That method reads the project through mainActivity
 * and replaces the adapter each time. SoundFontData derives the shown name from the stored path,
 * and the inner adapter binds rows and sends popup deletions back to the project.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment

import java.io.File

import net.raltenix.fluidsynth.SoundFont
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityInitUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class SoundFontsFragment : Fragment() {
    private var mainActivity: MainActivity? = null

    private var rootView: View? = null

    private var soundFontsList: ListView? = null
    private var soundFontAdapter: SoundFontAdapter? = null
    private var soundFontsListItems: ArrayList<SoundFontData> = ArrayList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cached once. Every later access goes through safe calls on this field, so each step
        // quietly does nothing while no activity is attached.
        mainActivity = activity as MainActivity?
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this flag onCreateOptionsMenu is never called, and the add and unload actions
        // would not appear.
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_soundfonts, container, false)
        soundFontsList = rootView?.findViewById(R.id.soundFontsList)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitle(mainActivity?.toolbar, getString(R.string.soundfonts), null)
        // Rebuilding here shows changes to the project or to the loaded sound fonts made while
        // another screen was in front.
        createSoundFontsViews()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_soundfonts, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_soundfonts -> FragmentsUtils.showSelectSoundfontFragment(mainActivity)
            // A null path entry is shown as "Default" and is resolved to the default sound font
            // path when the list is built.
            R.id.action_add_app_soundfont -> mainActivity?.midiProject?.addSoundfontPath(null)
            R.id.action_unload_all_soundfonts -> {
                // The list is rebuilt even when the service is not bound, so the displayed ids
                // always reflect the current service state.
                if (mainActivity?.fluidSynthServiceBound == true) {
                    mainActivity?.fluidSynthService?.unloadAllSoundFonts()
                }
                createSoundFontsViews()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun createSoundFontsViews() {
        // Returns before touching the list when there is no activity or no service, so the
        // previous adapter stays in place.
        val context = mainActivity ?: return
        mainActivity?.fluidSynthService ?: return

        soundFontsListItems = ArrayList()

        // A missing project gives 0 entries, which produces an empty list.
        val projectSoundFontsCount = mainActivity?.midiProject?.soundFontsCount ?: 0
        for (i in 0 until projectSoundFontsCount) {
            val projectSoundfont = mainActivity?.midiProject?.getSoundfont(i)
            var name = ""
            // These defaults survive when the file is missing or not loaded, so such rows show id
            // -1.
            var id = -1
            val path = projectSoundfont?.path

            // The stored path stays in path for display, while realPath is only for lookup; for
            // example, a null stored path shows "Default" but is looked up at the default sound
            // font path.
            var realPath = projectSoundfont?.path
            if (projectSoundfont != null && realPath == null) {
                realPath = MainActivityInitUtils.getDefaultSoundFontPath(context)
            }

            if (projectSoundfont != null && realPath != null && File(realPath).exists()) {
                val soundfont = getSoundFontByPath(realPath)
                if (soundfont != null) {
                    id = soundfont.id
                    name = soundfont.name
                }
            }

            // Items are added in project order, so adapter position i equals the project index
            // used for deletion.
            val soundFontItem = SoundFontData(id, name, i, path)

            soundFontsListItems.add(soundFontItem)
        }

        if (mainActivity != null) {
            soundFontAdapter = SoundFontAdapter(context, soundFontsListItems)
        }

        soundFontsList?.adapter = soundFontAdapter
    }

    /**
     * Linear scan of the sound fonts loaded in the service, returning the first one whose name
     * equals path. Returns null when none match or the count is 0.
     */
    private fun getSoundFontByPath(path: String): SoundFont? {
        val soundFontsCount = mainActivity?.fluidSynthService?.soundFontCount ?: 0
        for (i in 0 until soundFontsCount) {
            val soundFont = mainActivity?.fluidSynthService?.getSoundFont(i)
            if (soundFont != null && soundFont.name == path) {
                return soundFont
            }
        }

        return null
    }

    /**
     * The display name comes from path. A null path becomes "Default", and a path longer than 4
     * characters keeps only what follows the last slash, so "/sdcard/sf/drums.sf2" becomes
     * "drums.sf2".
     */
    class SoundFontData(val fluidId: Int, private val fluidPath: String, var index: Int, var path: String?) {
        var name: String? = null

        init {
            name = path
            if (name == null) {
                name = "Default"
            } else if (name!!.length > 4) {
                // Keep only the file name part of the path
                val index = name!!.lastIndexOf("/")
                if (index >= 0) {
                    name = name!!.substring(index + 1)
                }
            }
        }
    }

    /**
     * One adapter instance listens for clicks on all rows; it finds the clicked row through the
     * position stored in each view's tag.
     */
    inner class SoundFontAdapter(mContext: Context, data: ArrayList<SoundFontData>):
        ArrayAdapter<SoundFontData>(mContext, R.layout.fragment_soundfonts_soundfont, data), View.OnClickListener {
        /**
         * Kept in the row's tag, so recycled rows reuse these lookups instead of calling
         * findViewById again.
         */
        private inner class ViewHolder {
            internal var mainLayout: View? = null
            internal var popupButton: AppCompatImageButton? = null
            internal var txtId: TextView? = null
            internal var txtName: TextView? = null
        }

        /**
         * Only the popup button id has a branch. Other tagged views return after the item check.
         */
        override fun onClick(v: View) {
            if (activity == null) {
                return
            }

            val index = v.tag as Int
            getItem(index) ?: return

            when (v.id) {
                R.id.popupButton -> {
                    val popup = PopupMenu(mainActivity!!, v)
                    val inflater = popup.menuInflater
                    inflater.inflate(R.menu.fragment_soundfonts_soundfont, popup.menu)
                    popup.setOnMenuItemClickListener {
                        popup.dismiss()
                        when (it.itemId) {
                            // Deleting changes the project, then the list is rebuilt.
                            R.id.delete -> if ((mainActivity?.midiProject?.soundFontsCount ?: 0) > 0) {
                                // The index here is the adapter position, which matches the
                                // project index because the list mirrors project order.
                                mainActivity?.midiProject?.removeSoundfont(index)
                                createSoundFontsViews()
                            }
                        }
                        true
                    }
                    popup.show()
                }
            }

        }

        private fun onClickDismiss(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        /**
         * Inflates a row only when no recycled view is given; otherwise it reuses the ViewHolder
         * from the view's tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var viewHolder: ViewHolder?
            val settingDataItem = getItem(position)
            val result: View

            if (convertView == null) {
                viewHolder = ViewHolder()
                val inflater = LayoutInflater.from(context)
                result = inflater.inflate(R.layout.fragment_soundfonts_soundfont, parent, false)
                viewHolder.mainLayout = result.findViewById(R.id.soundFontLayout)

                viewHolder.popupButton = result.findViewById(R.id.popupButton)

                viewHolder.txtId = result.findViewById(R.id.soundFontIdTextView)
                viewHolder.txtName = result.findViewById(R.id.nameTextView)

                result.tag = viewHolder

            } else {
                viewHolder = convertView.tag as ViewHolder?
                result = convertView
            }

            if (settingDataItem != null) {
                viewHolder?.txtId?.text = settingDataItem.fluidId.toString()
                viewHolder?.txtName?.text = settingDataItem.name

                viewHolder?.mainLayout?.setOnClickListener(this)
                viewHolder?.popupButton?.setOnClickListener(this)
                // Tags are reset on every bind, so a recycled row reports its current position
                // rather than an old one.
                viewHolder?.mainLayout?.tag = position
                viewHolder?.popupButton?.tag = position
                viewHolder?.txtId?.tag = position
                viewHolder?.txtName?.tag = position
            }

            return result
        }
    }

    companion object {
        const val TAG = "soundfonts_fragment"
        /**
         * Creates the fragment with an empty arguments Bundle.
         */
        fun newInstance(): SoundFontsFragment {
            val f = SoundFontsFragment()
            f.arguments = Bundle()
            return f
        }
    }
}
