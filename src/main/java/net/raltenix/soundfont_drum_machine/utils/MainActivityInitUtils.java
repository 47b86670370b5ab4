/*
 * Prepares app storage at startup by copying a bundled SoundFont and a zipped catalog from raw
 * resources into the external app files directory. A file is copied again only when its size on
 * disk differs from the resource size. init runs the directory check and then both copies, and
 * returns true only if both copy steps return true. The catalog is unzipped into a "catalog"
 * subfolder when the archive changed or that folder is empty, and the unzip result is stored in
 * default shared preferences. getAppDir falls back to internal storage when external storage is
 * unavailable.
 */
package net.raltenix.soundfont_drum_machine.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.File;
import java.io.IOException;

import net.raltenix.soundfont_drum_machine.MainActivity;
import net.raltenix.soundfont_drum_machine.R;

@SuppressWarnings("WeakerAccess")
public class MainActivityInitUtils {


    public static boolean init(MainActivity activity) {

        boolean res = true;

        checkAppDirExists(activity);

        // The non-short-circuit & still runs the catalog copy when the SoundFont copy has already
        // failed.
        res = res & copyDefaultSoundFont(activity, R.raw.default_soundfont);
        res = res & copyLocalCatalog(activity, R.raw.catalog);

        return res;
    }

    @Nullable
    public static String getDefaultSoundFontPath(Context context) {

        // getExternalFilesDir returns null when shared storage is unavailable, and then there is
        // no destination path.
        File appDirPath = context.getExternalFilesDir(null);
        if (appDirPath == null || !appDirPath.exists())
            return null;

        String retVal = appDirPath.getPath() + "/" + context.getString(R.string.default_soundfont_file_name);

        return retVal;
    }

    /**
     * An equal byte size counts as proof that the destination is current. For example, a 1000-byte
     * resource and a 1000-byte file skip the copy and return true. The method returns false when
     * there is no destination path or when the copy throws.
     */
    static boolean copyDefaultSoundFont(Activity activity, @RawRes int rawResourceId) {

        boolean res = false;

        String sfDstPath = getDefaultSoundFontPath(activity);
        if (sfDstPath != null) {
            long fileSize = FilesUtils.INSTANCE.getSize(sfDstPath);
            long rawSize = FilesUtils.INSTANCE.getResourceSize(activity, rawResourceId);
            if (rawSize == fileSize) {
                res = true;
            } else {
                try {
                    res = FilesUtils.INSTANCE.copyRawToPath(activity, rawResourceId, sfDstPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;

    }

    /**
     * Returns the unzip result when an unzip is attempted, and true when the archive size matches
     * and the catalog folder already has files.
     */
    static boolean copyLocalCatalog(Activity activity, @RawRes int rawResourceId) {

        boolean res = true;

        File appDir = activity.getExternalFilesDir(null);
        String catalogDirDstPath = appDir + "/catalog";
        File catalogDir = new File(catalogDirDstPath);
        boolean catalogDirExists = catalogDir.exists();
        if (catalogDirExists == false)
            catalogDirExists = catalogDir.mkdirs();
        if (catalogDirExists) {

            String catalogDstPath = appDir + "/" + "catalog.zip";
            long fileSize = FilesUtils.INSTANCE.getSize(catalogDstPath);
            long rawSize = FilesUtils.INSTANCE.getResourceSize(activity, rawResourceId);

            // A matching archive size is not enough on its own: an empty catalog folder still
            // forces extraction.
            boolean needUnzip = false;
            if (rawSize != fileSize) {
                needUnzip = true;
            } else if (catalogDir.exists() && catalogDir.isDirectory() && catalogDir.listFiles().length == 0) {
                needUnzip = true;
            }

            boolean wellUnzipped = false;
            if (needUnzip) {

                Log.d("Volcano", "Volcano MainActivityInitUtils::copyLocalCatalog START UNZIPPING");

                // An existing archive is deleted first so the copy writes a fresh file. If the
                // delete fails, the copy is skipped and the unzip reads the old archive.
                File catalogFile = new File(catalogDstPath);
                boolean catalogFileDeleteFailed = false;
                if (catalogFile.exists())
                    catalogFileDeleteFailed = !catalogFile.delete();

                // copy the archive unless a stale one could not be removed
                if (catalogFileDeleteFailed == false) {
                    try {
                        FilesUtils.INSTANCE.copyRawToPath(activity, rawResourceId, catalogDstPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The unzip runs even if the copy threw, so its result alone decides the return
                // value.
                wellUnzipped = FilesUtils.INSTANCE.unzip(catalogDstPath, catalogDirDstPath);
                res = wellUnzipped;
            }

            // The flag is written only when an unzip was attempted, so an intact catalog keeps its
            // stored value.
            if (needUnzip) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean(activity.getString(R.string.prefs_catalog_well_unzipped), wellUnzipped);
                editor.apply();
            }


        } else {
            Log.e("Volcano", "Volcano MainActivityInitUtils::copyLocalCatalog catalogDir NOT EXISTS: " + catalogDirExists + ", catalogDirDstPath: " + catalogDir.getPath());
        }

        return res;
    }

    public static void checkAppDirExists(MainActivity activity) {

        String appDirPath;

        File appFileDir = activity.getExternalFilesDir(null);
        if (appFileDir != null && appFileDir.exists()) {
            appDirPath = appFileDir.getPath();
        }

        appFileDir = activity.getFilesDir();
        if (appFileDir != null && appFileDir.exists()) {
            appDirPath = appFileDir.getPath();
        }

    }

    /**
     * Prefers the external app files directory, and returns the internal files directory when the
     * external one is null or missing.
     */
    public static File getAppDir(MainActivity activity) {

        // sdcard/Android/data/package_name/files
        File appFileDir = activity.getExternalFilesDir(null);
        if (appFileDir != null && appFileDir.exists()) {
            return appFileDir;
        } else {
            return activity.getFilesDir();
        }
    }
}
