/*
 * A file picker screen lets the user browse device storage and choose a SoundFont for the current
 * project. setDir drives everything: it fills the list with a parent entry, subdirectories and
 * .sf2/.sf3 files, then saves the directory so the picker reopens there. onItemClick either goes
 * deeper with setDir or hands the chosen file to the activity's project and pops this fragment. A
 * menu action toggles a sliding drive panel, whose buttons come from getStorageDirectories and
 * also call setDir.
 */
package net.raltenix.soundfont_drum_machine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import java.io.File
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class SelectSoundfontFragment : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Set once in onCreate; nearly every other method depends on it through !! or ?.
     */
    private var mActivity: MainActivity? = null
    private var mBreadcrumbsTextView: TextView? = null
    private var mRootView: View? = null
    private var mSelectDriveLayout: ViewGroup? = null
    private var mSelectDriveDrivesLayout: ViewGroup? = null
    /**
     * Lowercase extensions without the dot; setDir compares each file's lowercased last extension
     * against these.
     */
    private var mAllowedExtensions: ArrayList<String> = ArrayList()
    /**
     * Entries backing the list, in display order; onItemClick reads them by position, so the list
     * is replaced only together with a new adapter in setDir.
     */
    private var mItems: ArrayList<MyFile> = ArrayList()

    companion object {

        // Identifier string for this fragment; nothing in the class reads it.
        const val TAG = "select_soundfont_dialog_fragment"

        private const val PREFS_LAST_SOUNDFONT_OPEN_DIR_PATH =
            "prefs_last_soundfont_open_dir_path"

        // The arguments bundle is empty; the fragment reads no arguments.
        fun newInstance(): SelectSoundfontFragment {
            val args = Bundle()
            val fragment = SelectSoundfontFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Always returns internal storage first, then each removable card path found, with the path
     * used as its own label. The mount-table probe runs only when the first approach finds
     * nothing.
     */
    private fun getStorageDirectories(): List<DriveData> {

        val drives = ArrayList<DriveData>()

        drives.add(DriveData(Environment.getExternalStorageDirectory().path, "Internal storage"))

        val dirs = ArrayList<String>() // list of sd paths

        //>--------------------------------- sd card approach #1
        val files = mActivity!!.getExternalFilesDirs(null)

        // get internal directory
        val internalDir = Environment.getExternalStorageDirectory().absolutePath.lowercase()

        // For a path like /storage/ABCD-1234/Android/data/pkg/files, firstPart is
        // /storage/ABCD-1234, which does not start with /storage/emulated/0, so it is a card
        // candidate.
        for (file in files) {

            if (file == null) {
                continue
            }

            // part of the path before "/Android"
            val firstPart =
                file.path.split("/Android".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0]

            // found different path, then it's sd card
            if (!firstPart.lowercase().startsWith(internalDir)) {

                // Also requiring the system to report the volume as removable keeps non-removable
                // secondary volumes out.
                if (Environment.isExternalStorageRemovable(file)) {

                    dirs.add(firstPart)
                }
            }
        }
        //<--------------------------------- sd card approach #1

        // no removable dir found, fall back to the mount table
        if (dirs.isEmpty()) {

            //>--------------------------------- sd card approach #2
            val rv = StringBuilder()
            try {
                // Runs a shell pipeline that keeps only mount lines mentioning /dev/block/vold.
                // Output is read only after the process exits, and stderr is merged into the same
                // stream.
                val proc = ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold")
                    .redirectErrorStream(true).start()
                proc.waitFor()
                val `in` = proc.inputStream
                var re: Int
                val buffer = ByteArray(1024)
                while (((((`in`.read(buffer)).also { re = it })) != -1)) {
                    rv.append(String(buffer, 0, re))
                }
                `in`.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            if (rv.toString().trim { it <= ' ' } != "") {

                // we have sd card

                val rvString = rv.toString()
                val dataLines =
                    rvString.split("\n".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                // Takes the third space-separated column (index 2) of each line as the mount path,
                // so a line "a b c d" adds "c".
                for (line in dataLines) {
                    val columns =
                        line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    dirs.add(columns[2])
                }
            }
            //<--------------------------------- sd card approach #2
        }

        for (i in dirs.indices) {

            drives.add(DriveData(dirs[i], dirs[i]))
        }

        return drives
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast accepts null, but a non-null host that is not MainActivity throws here.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)

        val actionBar = mActivity?.supportActionBar

        // Set default action bar title.
        actionBar?.title = null

        // Set default action bar subtitle.
        actionBar?.subtitle = null

        val directoryPath = Environment.getExternalStorageDirectory().path

        mAllowedExtensions = ArrayList()
        mAllowedExtensions.add("sf2") // SoundFont
        mAllowedExtensions.add("sf3") // SoundFont

        mRootView = View.inflate(activity, R.layout.fragment_select_soundfont, null)

        mBreadcrumbsTextView = mRootView!!.findViewById(R.id.breadcrumbsTextView)
        mSelectDriveLayout = mRootView!!.findViewById(R.id.selectDriveLayout)
        mSelectDriveDrivesLayout = mRootView!!.findViewById(R.id.selectDriveDrivesLayout)

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
            mActivity!!
        )
        // Falls back to the external storage root on first use. If the saved directory has since
        // disappeared, it falls back there as well.
        var lastDir = defaultSharedPreferences.getString(
            PREFS_LAST_SOUNDFONT_OPEN_DIR_PATH,
            directoryPath
        )
        if (lastDir != null) {

            val f = File(lastDir)
            if (!f.exists()) {
                lastDir = directoryPath
            }

            // This must run after the breadcrumbs view is bound and mRootView is set, because
            // setDir uses both.
            setDir(lastDir)
        }

        return mRootView!!
    }

    override fun onResume() {
        super.onResume()

        val myActivity = mActivity
        MainActivityToolbarUtils.setTitle(
            myActivity?.toolbar,
            getString(R.string.select_soundfont), null
        )
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {

        inflater.inflate(R.menu.fragment_select_soundfont, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_select_drive -> {
                toggleSelectDriveLayout()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds the list as "../" (skipped at the root "/"), then directories, then allowed files.
     * Each group is in sorted pathname order, because the array is sorted once before both passes.
     * If listFiles returns null, for example when the directory is unreadable, only "../" is
     * shown.
     */
    private fun setDir(dirPath: String) {
        mBreadcrumbsTextView!!.text = dirPath
        mItems = ArrayList()
        val f = File(dirPath)
        val files = f.listFiles()
        files?.sort()
        if (dirPath != "/") {
            mItems.add(MyFile(f.parent, "../"))
        }
        if (files != null) {
            for (file in files) {
                if (file.isDirectory) {
                    mItems.add(MyFile(file.path, file.name))
                }
            }
        }
        if (files != null) {
            for (file in files) {
                if (file.isFile) {
                    // The last dot-separated part is the extension: "Drums.SF2" gives "SF2", which
                    // matches after lowercasing. "README" gives "README" itself, which does not
                    // match.
                    val arr = file.name.split("\\.".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    val ext = arr[arr.size - 1]
                    if (mAllowedExtensions.contains(ext.lowercase()))
                        mItems.add(
                            MyFile(
                                file.path,
                                file.name
                            )
                        )
                }
            }
        }
        // A fresh adapter over the new mItems keeps click positions aligned with what is
        // displayed.
        val fileList = FilesAdapter(mActivity!!, mItems)
        val list = mRootView!!.findViewById<ListView>(R.id.filesListView)
        list.adapter = fileList
        list.onItemClickListener = this
        // Remembers the directory so the next onCreateView starts here. The value is saved even if
        // the directory listing turned out empty.
        PreferenceManager.getDefaultSharedPreferences(mActivity!!).edit()
            .putString(PREFS_LAST_SOUNDFONT_OPEN_DIR_PATH, dirPath).apply()
    }

    override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {

        val file = File(mItems[position].path)

        // "../" entries are directories too, so they navigate upward through the same path.
        if (file.isDirectory) {
            if (file.canRead()) {

                setDir(mItems[position].path)

            } else {

                AlertDialog.Builder(mActivity!!)
                    .setIcon(R.drawable.icon_folder_open_ffffff)
                    .setTitle("[" + file.name + "] folder can't be read!")
                    .setPositiveButton("OK") { _, _ -> }.show()
            }

        } else {

            // Any non-directory entry is a SoundFont, because setDir lists only files with allowed
            // extensions. The path is added to the project and the picker closes by popping the
            // back stack.
            val myFile = file.path
            mActivity?.midiProject?.addSoundfontPath(myFile)

            mActivity?.supportFragmentManager?.popBackStack()
        }
    }

    inner class MyFile(val path: String, val title: String)

    inner class DriveData(var path: String, var label: String)

    inner class FilesAdapter(context: Context, files: ArrayList<MyFile>) :
        ArrayAdapter<MyFile>(context, 0, files) {

        /**
         * Reuses convertView when the list recycles a row, and inflates the item layout otherwise.
         */
        override fun getView(position: Int, convertViewTmp: View?, parent: ViewGroup): View {
            var convertView = convertViewTmp
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_select_soundfont_item, parent, false)
            }
            val myFile = getItem(position)
            if (myFile != null) {
                val icon = if (convertView != null) {
                    convertView.findViewById<ImageView>(R.id.iconImageView)
                } else {
                    null
                }
                val title = if (convertView != null) {
                    convertView.findViewById<TextView>(R.id.soundFontTextView)
                } else {
                    null
                }
                val f = File(myFile.path)
                title?.text = myFile.title

                // Directories get the folder icon, with one fixed tint when unreadable and another
                // when readable. Nothing is styled while mActivity is null.
                if (f.isDirectory) {

                    if (mActivity != null) {

                        icon?.setImageResource(R.drawable.icon_folder_ffffff)

                        if (!f.canRead()) {

                            icon?.setColorFilter(
                                Color.parseColor("#E53935"),
                                PorterDuff.Mode.SRC_IN
                            )

                        } else {

                            icon?.setColorFilter(
                                Color
                                    .parseColor("#fbc02d"),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                    }

                } else {

                    if (mActivity != null) {

                        // Only names containing ".sf2" get the SoundFont icon and accent tint, so
                        // .sf3 files fall into the generic file icon branch.
                        if (f.name.lowercase().contains(".sf2")) {

                            icon?.setImageResource(R.drawable.icon_soundfont_ffffff)

                            icon?.setColorFilter(
                                ContextCompat.getColor(context, R.color.accent),
                                PorterDuff.Mode.SRC_IN
                            )
                        } else {

                            icon?.setImageResource(R.drawable.icon_file_ffffff)

                            icon?.setColorFilter(
                                ContextCompat.getColor(context, R.color.textDefault),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                    }
                }
            }
            return convertView!!
        }
    }

    /**
     * Shows the panel whenever it is not currently VISIBLE, including GONE or INVISIBLE, and hides
     * it otherwise.
     */
    private fun toggleSelectDriveLayout() {

        showSelectDriveLayout(mSelectDriveLayout!!.visibility != View.VISIBLE)
    }

    /**
     * Showing rebuilds every drive button from a fresh storage scan; removeAllViews first prevents
     * duplicates on repeated opens. Hiding does nothing if the panel is not visible.
     */
    private fun showSelectDriveLayout(show: Boolean) {

        if (show) {

            val inflater =
                mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mSelectDriveDrivesLayout?.removeAllViews()

            val drivePaths = getStorageDirectories()

            for (i in drivePaths.indices) {

                val drivePath = drivePaths[i].path
                val driveLabel = drivePaths[i].label

                @SuppressLint("InflateParams") val button =

                    inflater.inflate(
                        R.layout.fragment_select_soundfont_drive,
                        mSelectDriveDrivesLayout, false
                    ) as Button
                button.text = driveLabel

                // A drive button opens that drive's root in the list and then toggles the panel,
                // which hides it because it is visible at that point.
                button.setOnClickListener {

                    setDir(drivePath)

                    mActivity!!.runOnUiThread {
                        toggleSelectDriveLayout()
                    }
                }

                mSelectDriveDrivesLayout!!.addView(button)
            }

            // Visibility must be set before the slide-in starts so the animation is drawn.
            mSelectDriveLayout!!.visibility = View.VISIBLE

            val animationSlideInLeft = AnimationUtils.loadAnimation(
                mActivity, android.R.anim.slide_in_left
            )

            mSelectDriveLayout!!.startAnimation(animationSlideInLeft)

        } else {

            if (mSelectDriveLayout!!.visibility == View.VISIBLE) {

                val animationSlideInLeft =
                    AnimationUtils.loadAnimation(
                        mActivity, android.R.anim.slide_out_right
                    )

                mSelectDriveLayout!!.startAnimation(animationSlideInLeft)

                // The panel stays VISIBLE during the slide-out and becomes GONE only when the
                // animation ends.
                animationSlideInLeft.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(arg0: Animation) {
                        mSelectDriveLayout!!.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationStart(animation: Animation) {}
                })
            }
        }
    }

    /**
     * Resolves a theme attribute, following references, and returns the raw data of the resolved
     * value, which is the color int when the attribute resolves to a color.
     */
    fun getColorByAttributeId(
        context: Context,
        attrIdForColor: Int
    ): Int {

        val colorValue = TypedValue()
        context.theme.resolveAttribute(attrIdForColor, colorValue, true)
        return colorValue.data
    }
}
