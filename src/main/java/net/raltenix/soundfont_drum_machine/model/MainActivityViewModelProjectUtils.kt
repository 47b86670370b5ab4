/*
 * Builds, loads and saves MidiProject objects. A project on disk is a zip archive that holds the
 * project serialized to JSON by Gson. Each loader follows the same path: it opens a zip (a File, a
 * content Uri, the fixed current_project.zip in internal storage, or a copy of a raw resource),
 * copies the matching entry to extract.tmp in the app's external files directory, and hands that
 * file to Gson. The savers write the reverse shape, a single project.json entry, which the
 * loaders' ".json" name test accepts. saveActiveProject stores a current_project.zip snapshot
 * along with two preference strings, which getLastOpenedProjectUserFilePath and
 * getLastOpenedProjectUserFileName read back.
 */
package net.raltenix.soundfont_drum_machine.model

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Arrays
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectChannel
import net.raltenix.soundfont_drum_machine.R
import net.raltenix.soundfont_drum_machine.utils.FilesUtils

/**
 * Holds no fields. The loaders share only the extract.tmp file on disk, so loads that run at the
 * same time write to the same temp file.
 */
object MainActivityViewModelProjectUtils {


    /**
     * @param context
     * @param initDefault true: loads the default project; false: sets up the channels and a single bass track
     */
    fun getNewProject(context: Context?, initDefault: Boolean): MidiProject {
        Log.d(
            "Volcano",
            "Volcano MainActivityViewModelProjectUtils::getNewProject"
        )
        // The project starts from the no-argument constructor, and both branches below only adjust
        // it. The Toast after them is shown whichever branch ran.
        val midiProject = MidiProject()
        if (initDefault) {
            midiProject.initDefault()
        } else {
            // all channels instruments
            val channels: List<MidiProjectChannel> = midiProject.getChannels() ?: listOf()
            // If getChannels() returns null it becomes an empty list, so this loop is skipped but
            // the channel 9 call below still runs.
            for (i in channels.indices) {
                midiProject.setChannelProgram(
                    i,
                    null,
                    0,
                    0,
                    32
                ) // program 32 on all channels, channel 9 is set to bank 128 below
            }
            // This runs after the loop, so it overrides whatever the loop gave index 9. Placed
            // before the loop, it would be overwritten.
            midiProject.setChannelProgram(9, null, 0, 128, 0) // drums

            // sequences
            midiProject.addTrack(
                0,
                context?.getString(R.string.bass)
            ) // add one bass track
            // getSequence may return null, so the label is set through a safe call and a missing
            // sequence 0 is skipped instead of throwing.
            val sequence0 = midiProject.getSequence(0)
            sequence0?.setLabel("Intro")
        }

        // With a null context the text passed here is null. The Toast is built and shown after
        // both the default and the manual setup.
        Toast.makeText(
            context,
            context?.getString(R.string.project_created),
            Toast.LENGTH_SHORT
        ).show()

        return midiProject
    }

    /**
     * Load a project from a zipped project file
     * @param context Context
     * @param projectZipFile MidiProject file on disk
     */
    fun getProject(
        context: Context?,
        projectZipFile: File
    ): MidiProject? {
        // Stays null unless a qualifying zip entry was written out. The checks after the try use
        // this to tell "no project entry found" apart from a parse failure.
        var projFileOut: File? = null
        try {
            // extract zip json file
            val zipInputStream = ZipInputStream(
                BufferedInputStream(
                    FileInputStream(projectZipFile)
                )
            )
            // One 8 KB copy buffer, reused for every extracted entry.
            val buffer = ByteArray(8192)
            var entry = zipInputStream.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val path = context?.getExternalFilesDir(null)
                    // An entry qualifies if its name contains "." plus the project extension
                    // string, or ends with ".json". For example, "project.json" as written by
                    // saveProject passes the second test. With a null context the first test looks
                    // for ".null", so only ".json" names match.
                    if (entry.name.contains("." + context?.getString(R.string.project_file_extension)) ||
                        entry.name.endsWith(".json")
                    ) {  // extract project file only
                        // Every qualifying entry is written to the same extract.tmp, so if an
                        // archive holds several, the last one read is the one parsed. When
                        // getExternalFilesDir returns null, File treats "extract.tmp" as a
                        // relative path.
                        projFileOut = File(path, "extract.tmp")
                        val fos = FileOutputStream(projFileOut)
                        try {
                            var len = 0
                            // read returns byte counts for the current entry only, and -1 at its
                            // end, so this copies exactly one entry. For example, a 20,000-byte
                            // entry is written as 8192, 8192 and then 3616 bytes.
                            while (zipInputStream.read(buffer).also { len = it } > 0) {
                                fos.write(buffer, 0, len)
                            }
                        } finally {
                            fos.close()
                        }
                    }
                }
                entry = zipInputStream.nextEntry
            }
            // Errors in the try are logged and not rethrown. If projFileOut was assigned before
            // the error, the file it names is still handed to the parser below.
            zipInputStream.close()
        } catch (e: IOException) {
            Log.e(
                "Volcano",
                "Volcano MainActivityViewModelProjectUtils::getProject() IOException: " + Arrays.toString(
                    e.stackTrace
                )
            )
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            Log.e(
                "Volcano",
                "Volcano MainActivityViewModelProjectUtils::getProject() IllegalStateException: " + Arrays.toString(
                    e.stackTrace
                )
            )
            e.printStackTrace()
        }
        // Three outcomes follow: a parsed project; null after a JSON syntax error; or null when no
        // entry matched or the temp file is missing.
        if (projFileOut != null) {
            if (projFileOut.exists()) {
                val reader =
                    FileReader(projFileOut)
                return try {
                    // Gson builds the MidiProject straight from the file's JSON. The temp file is
                    // deleted only on this success path, so after a syntax error extract.tmp stays
                    // until the next extraction overwrites it.
                    val midiProject = Gson().fromJson(reader, MidiProject::class.java)
                    val ret: Boolean = projFileOut.delete()
                    if (!ret) {
                        Log.d(
                            "Volcano",
                            "Volcano MainActivityViewModelProjectUtils::getProject() temp file not deleted: " + projFileOut.path
                        )
                    }
                    midiProject
                } catch (e: JsonSyntaxException) {
                    Log.e(
                        "Volcano",
                        "Volcano MainActivityViewModelProjectUtils::getProject() JsonSyntaxException: $e"
                    )
                    Log.e(
                        "Volcano",
                        "Volcano MainActivityViewModelProjectUtils::getProject() JsonSyntaxException: " + e.message
                    )
                    null
                }
            } else {
                Log.d(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getProject() projectFile not exists(): " + projectZipFile.path
                )
            }
        } else {
            Log.d(
                "Volcano",
                "Volcano MainActivityViewModelProjectUtils::getProject() projectFile is null: " + projectZipFile.path
            )
        }
        return null
    }

    /**
     * Uri counterpart of the File overload, with the same extraction, name matching, parsing and
     * outcomes. The archive is opened through the context's ContentResolver, so any Uri the
     * resolver can open works, and the stream is not wrapped in a BufferedInputStream.
     */
    fun getProject(
        context: Context?,
        projectZipFileUri: Uri
    ): MidiProject? {
        var projFileOut: File? = null
        try {
            // extract zip json file
            val zipInputStream = ZipInputStream(
                context?.contentResolver?.openInputStream(projectZipFileUri)
            )
            val buffer = ByteArray(8192)
            var entry = zipInputStream.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val path = context?.getExternalFilesDir(null)
                    if (entry.name.contains("." + context?.getString(R.string.project_file_extension)) ||
                        entry.name.endsWith(".json")
                    ) {  // extract project file only
                        projFileOut = File(path, "extract.tmp")
                        val fos = FileOutputStream(projFileOut)
                        try {
                            var len = 0
                            while (zipInputStream.read(buffer).also { len = it } > 0) {
                                fos.write(buffer, 0, len)
                            }
                        } finally {
                            fos.close()
                        }
                    }
                }
                entry = zipInputStream.nextEntry
            }
            zipInputStream.close()
        } catch (e: IOException) {
            Log.e(
                "Volcano",
                "Volcano MainActivityViewModelProjectUtils::getProject() IOException: " + Arrays.toString(
                    e.stackTrace
                )
            )
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            Log.e(
                "Volcano",
                "Volcano MainActivityViewModelProjectUtils::getProject() IllegalStateException: " + Arrays.toString(
                    e.stackTrace
                )
            )
            e.printStackTrace()
        }
        // As in the File overload, a non-null projFileOut means at least one qualifying entry was
        // written. The log messages here quote the Uri's path rather than a file path.
        if (projFileOut != null) {
            if (projFileOut.exists()) {
                val reader =
                    FileReader(projFileOut)
                val gson = Gson()
                return try {
                    val midiProject = gson.fromJson(reader, MidiProject::class.java)
                    val ret: Boolean = projFileOut.delete()
                    if (!ret) {
                        Log.d(
                            "Volcano",
                            "Volcano MainActivityViewModelProjectUtils::getProject() temp file not deleted: " + projFileOut.path
                        )
                    }
                    midiProject
                } catch (e: JsonSyntaxException) {
                    Log.e(
                        "Volcano",
                        "Volcano MainActivityViewModelProjectUtils::getProject() JsonSyntaxException: $e"
                    )
                    Log.e(
                        "Volcano",
                        "Volcano MainActivityViewModelProjectUtils::getProject() JsonSyntaxException: " + e.message
                    )
                    null
                }
            } else {
                Log.d(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getProject() projectFile not exists(): " + projectZipFileUri.path
                )
            }
        } else {
            Log.d(
                "Volcano",
                "Volcano MainActivityViewModelProjectUtils::getProject() projectFile is null: " + projectZipFileUri.path
            )
        }
        return null
    }

    /**
     * Reads the path that saveActiveProject last stored under the prefs_project_user_file_path
     * key. Returns null if nothing is stored yet.
     */
    fun getLastOpenedProjectUserFilePath(activity: Context?): String? {
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        return pref.getString(activity?.getString(R.string.prefs_project_user_file_path),null)
    }

    /**
     * Companion to the path getter, reading the file name that saveActiveProject stored. Returns
     * null when none is stored.
     */
    fun getLastOpenedProjectUserFileName(activity: Context?): String? {
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        return pref.getString(activity?.getString(R.string.prefs_project_user_file_name),null)
    }

    /**
     * Load the active project from zipped current_project.zip
     * @param activity Context
     */
    @Throws(FileNotFoundException::class)
    fun getLastOpenedProject(
        activity: Context?
    ): MidiProject? {
        // Despite the variable's name, this is the app's internal files directory, the one
        // saveActiveProject writes current_project.zip into. With a null context it is null and
        // the method returns null.
        val sdCardPath = activity?.getFilesDir()
        if (sdCardPath != null) {
            // If the archive does not exist, FileInputStream throws FileNotFoundException, an
            // IOException. The catch below logs it, projFileOut stays null, and the method returns
            // null.
            val projectFile = File(sdCardPath, "current_project.zip")
            var projFileOut: File? = null
            try {
                // extract zip json file
                val zipInputStream = ZipInputStream(
                    BufferedInputStream(
                        FileInputStream(projectFile)
                    )
                )
                val buffer = ByteArray(8192)
                var entry = zipInputStream.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        val path = activity.getExternalFilesDir(null)
                        if (entry.name.contains("." + activity.getString(R.string.project_file_extension)) ||
                            entry.name.endsWith(".json")
                        ) {  // extract project file only
                            projFileOut = File(path, "extract.tmp")
                            val fos = FileOutputStream(projFileOut)
                            try {
                                var len = 0
                                while (zipInputStream.read(buffer).also { len = it } > 0) {
                                    fos.write(buffer, 0, len)
                                }
                            } finally {
                                fos.close()
                            }
                        }
                    }
                    entry = zipInputStream.nextEntry
                }
                zipInputStream.close()
            } catch (e: IOException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject IOException: " + Arrays.toString(
                        e.stackTrace
                    )
                )
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject IllegalStateException: " + Arrays.toString(
                        e.stackTrace
                    )
                )
                e.printStackTrace()
            }
            // Unlike getProject, a successful parse here returns without deleting extract.tmp; the
            // file is removed only when parsing throws JsonSyntaxException. The FileReader
            // constructor sits outside the try, and its FileNotFoundException is the one the
            // @Throws declaration covers.
            if (projFileOut != null && projFileOut.exists()) {
                val reader =
                    FileReader(projFileOut)
                val gson = Gson()
                return try {
                    // Gson's result is returned as is, so an archive whose entry holds only JSON
                    // null yields a null project here.
                    gson.fromJson(reader, MidiProject::class.java)
                } catch (e: JsonSyntaxException) {
                    Log.e(
                        "Volcano",
                        "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject JsonSyntaxException: " + e.message
                    )
                    val ret: Boolean = projFileOut.delete()
                    if (!ret) {
                        Log.d(
                            "Volcano",
                            "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject temp file not deleted: " + projFileOut.path
                        )
                    }
                    null
                }
            }
        }
        return null
    }

    /**
     * Load example default project
     */
    @Throws(IOException::class)
    fun getDefaultProject(activity: Context?): MidiProject? {
        // Assigned only when an entry was extracted. Every other path falls through to the final
        // return null.
        var midiProject: MidiProject? = null
        val sdCardPath = activity?.getFilesDir()?.getPath()
        if (sdCardPath != null) {
            // The zip is read from this fixed internal-storage path, so the copyRawToPath call on
            // the next line has to have finished writing the file before the FileInputStream below
            // opens it.
            val file = "$sdCardPath/project_default.sfdr"
            FilesUtils.copyRawToPath(activity, R.raw.project_default, file)
            val projectFile = File(file)
            var projFileOut: File? = null
            try {
                // extract zip json file
                val zipInputStream = ZipInputStream(
                    BufferedInputStream(
                        FileInputStream(projectFile)
                    )
                )
                val buffer = ByteArray(8192)
                var entry = zipInputStream.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        val path = activity.getExternalFilesDir(null)
                        if (entry.name.contains("." + activity.getString(R.string.project_file_extension)) ||
                            entry.name.endsWith(".json")
                        ) {  // extract project file only
                            projFileOut = File(path, "extract.tmp")
                            val fos = FileOutputStream(projFileOut)
                            try {
                                var len = 0
                                while (zipInputStream.read(buffer).also { len = it } > 0) {
                                    fos.write(buffer, 0, len)
                                }
                            } finally {
                                fos.close()
                            }
                        }
                    }
                    entry = zipInputStream.nextEntry
                }
                zipInputStream.close()
            } catch (e: IOException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::loadZipProject IOException: " + Arrays.toString(
                        e.stackTrace
                    )
                )
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::loadZipProject IllegalStateException: " + Arrays.toString(
                        e.stackTrace
                    )
                )
                e.printStackTrace()
            }
            // Same extraction check as the other loaders. The copied project_default.sfdr is left
            // in place, and only extract.tmp is deleted.
            if (projFileOut != null && projFileOut.exists()) {
                val reader =
                    FileReader(projFileOut)
                val gson = Gson()
                // There is no JsonSyntaxException catch here, so malformed JSON escapes this
                // method as an unchecked exception and skips the temp-file deletion below.
                midiProject = gson.fromJson(reader, MidiProject::class.java)
                val ret: Boolean = projFileOut.delete()
                if (!ret) {
                    Log.d(
                        "Volcano",
                        "Volcano MainActivityViewModelProjectUtils::loadZipProject temp file not deleted: " + projFileOut.path
                    )
                }
                return midiProject
            }
        }
        // the raw resource is read as text and discarded, no project is built from it
        activity?.getResources()?.openRawResource(R.raw.project_default)?.let {
            // use closes the reader, and with it the raw resource stream, even if readText throws.
            BufferedReader(
                InputStreamReader(
                    it,
                    Charsets.UTF_8
                ),
                DEFAULT_BUFFER_SIZE
            ).use { reader ->
                reader.readText()
            }
        }
        // Reached when the context or its files directory is null, or when no qualifying entry was
        // extracted from the copied archive.
        return null;
    }

    /**
     * Save a project as a zip containing its JSON
     * @param activity Activity
     * @param project Project to be saved
     * @param file File (path plus filename) where to save
     * @param setAsCurrentEditProject boolean
     * @return True if saving was successful
     */
    fun saveProject(
        activity: Context?,
        project: MidiProject?,
        file: File,
        setAsCurrentEditProject: Boolean
    ): Boolean {
        // 2 KB buffer that moves the serialized JSON bytes into the zip entry.
        val buffer = ByteArray(2048)
        if (project != null) {
            try {
                // The whole project is serialized to one string before the destination is opened,
                // so an exception from Gson leaves the target file untouched.
                val jsonObject = Gson().toJson(project)
                // Opening a FileOutputStream on an existing path truncates it, so saving over an
                // old project replaces its contents completely.
                val dest = FileOutputStream(file.path)
                val out = ZipOutputStream(
                    BufferedOutputStream(dest)
                )
                val streamIn = ByteArrayInputStream(jsonObject.toByteArray())
                val origin = BufferedInputStream(streamIn, buffer.size)
                // The single entry is named project.json, which the loaders' ".json" name test
                // accepts.
                val entry = ZipEntry("project.json")
                out.putNextEntry(entry)
                var count: Int
                // toByteArray encodes as UTF-8, so non-ASCII text makes the byte count larger than
                // the string length. For example, 5,000 bytes are written as 2048, 2048 and 904,
                // and then read returns -1.
                while (origin.read(buffer, 0, buffer.size).also { count = it } != -1) {
                    out.write(buffer, 0, count)
                }
                origin.close()
                // Closing the ZipOutputStream finishes the entry and writes the archive's central
                // directory. The file is a readable zip only after this, and true is returned only
                // after it.
                out.close()
                return true
            } catch (e: IOException) {
                Log.d(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::saveProject IOException: " + Log.getStackTraceString(
                        e
                    )
                )
                e.printStackTrace()
            }
        }
        // Returned for a null project and after any IOException caught above.
        return false
    }

    /**
     * Save a project as a zip containing its JSON
     * @param activity Activity
     * @param project Project to be saved
     * @param fileUri File Uri where to save
     * @param setAsCurrentEditProject boolean
     * @return True if saving was successful
     */
    fun saveProject(
        activity: Context?,
        project: MidiProject?,
        fileUri: Uri,
        setAsCurrentEditProject: Boolean
    ): Boolean {
        // Same archive layout as the File overload, but the bytes go to whatever stream the
        // ContentResolver opens for the Uri.
        val buffer = ByteArray(2048)
        if (project != null) {
            try {
                val jsonObject = Gson().toJson(project)
                // Mode "rwt" opens for read-write with truncation, so a smaller project does not
                // leave bytes of the previous content at the end of the document.
                val dest = BufferedOutputStream(
                    activity?.getContentResolver()?.openOutputStream(fileUri, "rwt")
                )
                val out =
                    ZipOutputStream(dest)
                val streamIn = ByteArrayInputStream(jsonObject.toByteArray())
                val origin = BufferedInputStream(streamIn, buffer.size)
                val entry = ZipEntry("project.json")
                // As in the File overload, the archive holds exactly this one entry.
                out.putNextEntry(entry)
                var count: Int
                while (origin.read(buffer, 0, buffer.size).also { count = it } != -1) {
                    out.write(buffer, 0, count)
                }
                origin.close()
                out.close()
                return true
            } catch (e: IOException) {
                Log.d(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::saveProject IOException: " + Log.getStackTraceString(
                        e
                    )
                )
                e.printStackTrace()
            }
        } else {
            Log.d("Volcano", "Volcano MainActivityViewModelProjectUtils::saveProject() project IS NULL")
            // The null-project case returns here. The false at the end is reached only after a
            // caught IOException.
            return false
        }
        return false
    }
    /**
     * Save the current project as a zip containing its JSON.
     * Save it as Current Project (current_project.zip), overwriting.
     * @param context Activity
     * @param project Project to be saved
     * @param midiProjectUserFilePath Path of user project file, stored in the preferences
     * @param midiProjectUserFileName Name of user project file, stored in the preferences
     * @return True if saving was successful
     */
    fun saveActiveProject(
        context: Context?,
        project: MidiProject?,
        midiProjectUserFilePath: String?,
        midiProjectUserFileName: String?
    ): Boolean {
        Log.d(
            "Volcano",
            "Volcano MainActivityViewModelProjectUtils::saveActiveProject midiProjectUserFilePath: " + midiProjectUserFilePath
        )
        // Stays false unless both the context and the project are non-null and the zip write
        // succeeds.
        var success = false
        var saveFile: File? = null
        if (context != null && project != null) {
            // Fixed name in internal storage. This is the file getLastOpenedProject reads back.
            saveFile = File(context.getFilesDir(), "current_project.zip")
            // Delegates to the File overload of saveProject, which overwrites any previous
            // snapshot.
            success = saveProject(context, project, saveFile, false)
            // The preferences are updated whether or not the zip write succeeded. A null path or
            // name passed to putString removes that key, so the matching getter then returns null.
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = pref.edit()
            editor.putString(context.getString(R.string.prefs_project_user_file_path), midiProjectUserFilePath)
            editor.putString(context.getString(R.string.prefs_project_user_file_name), midiProjectUserFileName)
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background, so the returned value reflects only the zip write.
            editor.apply()
        }
        return success
    }

}
