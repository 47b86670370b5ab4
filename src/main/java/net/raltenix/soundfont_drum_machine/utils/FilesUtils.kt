/*
 * Small file helpers for size queries, extension stripping, copying a raw resource to a path,
 * recursive deletion and zip extraction. unzip relies on deleteDirectoryFiles to empty the
 * destination first. It then reads the archive twice: once to create directory entries and once to
 * write file entries, and both passes keep every output path inside the destination. Most failures
 * are logged and turned into -1 or false rather than thrown, but copyRawToPath lets IOException
 * through.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object FilesUtils {
    fun getSize(path: String): Long {
        val f = File(path)
        // -1 marks a missing path, which sets it apart from an existing empty file of length 0.
        return if (f.exists()) f.length() else -1
    }

    fun getResourceSize(context: Context, resourceId: Int): Long {
        val ins: InputStream = context.getResources().openRawResource(resourceId)

        var size = -1L
        try {
            // The size is taken from available() on the raw resource stream; -1 is kept if that
            // call throws.
            size = ins.available().toLong()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return size
    }

    fun removeExtension(fileName: String?): String? {
        var fileName = fileName

        // Remove the extension.
        if (fileName != null && fileName.length > 1) {
            if (fileName.lastIndexOf(".") >= 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."))
            }
        }

        return fileName
    }

    @Throws(IOException::class)
    fun copyRawToPath(context: Context?, id: Int, dstPath: String): Boolean {
        // With a null context nothing is copied, and the method still returns true.
        val ins: InputStream? = context?.getResources()?.openRawResource(id)
        if (ins != null) {
            val out = FileOutputStream(dstPath)


            // Transfer bytes from in to out
            val buf = ByteArray(1024)
            var len: Int

            try {
                len = ins.read(buf)
                // read returns -1 at end of stream, which ends the loop; both streams are closed
                // in finally even if a write fails.
                while (len > 0) {
                    out.write(buf, 0, len)
                    len = ins.read(buf)
                }
            } finally {
                ins.close()
                out.close()
            }
        }
        return true
    }

    fun deleteDirectoryFiles(dirPath: String?): Boolean {
        // Empties the directory but keeps the directory itself, and a path that is not a directory
        // is left alone. The results of the individual deletions are ignored.
        val dir = File(dirPath)
        if (dir.isDirectory()) {
            val children = dir.listFiles()
            if (children != null) {
                for (child in children) {
                    deleteFilesRec(child.path)
                }
            }
        }

        return true
    }

    private fun deleteFilesRec(dirPath: String): Boolean {
        val dir = File(dirPath)
        // Children are deleted first because File.delete fails on a directory that still has
        // entries.
        if (dir.isDirectory()) {
            val children = dir.listFiles()
            if (children != null) {
                for (child in children) {
                    deleteFilesRec(child.path)
                }
            }
        }

        return dir.delete()
    }

    fun unzip(filePath: String?, dstDirectoryPath: String?): Boolean {
        Log.d("Volcano", "Volcano FilesUtils::unzip filePath: " + filePath)
        Log.d("Volcano", "Volcano FilesUtils::unzip dstDirectoryPath: " + dstDirectoryPath)

        val zippedFile = File(filePath)
        val dstDirectory = File(dstDirectoryPath)
        // If the destination directory is missing, the method returns false without reading the
        // archive.
        if (dstDirectory.exists()) {
            deleteDirectoryFiles(dstDirectory?.getPath())
            // Only the first pass sets this. The result is true when that pass finished without an
            // exception and the second pass also completed.
            var success = false

            try {
                val zin = ZipInputStream(
                    BufferedInputStream(
                        FileInputStream(
                            zippedFile
                        )
                    )
                )

                var ze: ZipEntry? = null

                while ((zin.nextEntry.also { ze = it }) != null) {
                    if (ze!!.isDirectory) {
                        // Skip entries that would end up outside the destination directory
                        if (!File(dstDirectory, ze!!.getName()).canonicalPath.startsWith(dstDirectory.canonicalPath + File.separator)) continue
                        Log.d("Volcano", "Volcano FilesUtils::unzip mkdirs: " + ze!!.getName() + " in " + dstDirectory)
                        File(dstDirectory, ze!!.getName()).mkdirs()
                    }
                }

                zin.close()

                success = true
            } catch (e: FileNotFoundException) {
                Log.d("Volcano", "Volcano FilesUtils::unzip FileNotFoundException")
                e.printStackTrace()
            } catch (e: IOException) {
                Log.d("Volcano", "Volcano FilesUtils::copyLocalCatalog IOException")
                e.printStackTrace()
            }

            // The second pass writes file entries and creates their parent directories here too,
            // since an archive need not list directory entries.
            try {
                val zin = ZipInputStream(
                    BufferedInputStream(
                        FileInputStream(
                            zippedFile
                        )
                    )
                )

                val buffer = ByteArray(8192)
                var ze: ZipEntry? = null

                while ((zin.nextEntry.also { ze = it }) != null) {
                    if (!ze!!.isDirectory) {
                        val ZipEntryFile = File(dstDirectory, ze!!.getName())
                        // Skip entries that would end up outside the destination directory
                        if (!ZipEntryFile.canonicalPath.startsWith(dstDirectory.canonicalPath + File.separator)) continue

                        val dir = if (ze!!.isDirectory) ZipEntryFile else ZipEntryFile.parentFile
                        if (!dir.exists()) dir.mkdirs()

                        val out = FileOutputStream(ZipEntryFile)
                        try {
                            // After nextEntry, reading zin yields only the current entry's bytes,
                            // and -1 marks the end of that entry.
                            var c = zin!!.read(buffer)
                            while (c != -1) {
                                out.write(buffer, 0, c)
                                c = zin.read(buffer)
                            }
                        } finally {
                            out.close()
                        }
                    }
                }

                zin.close()

                return success

            } catch (e: FileNotFoundException) {
                Log.d("Volcano", "Volcano FilesUtils::copyLocalCatalog FileNotFoundException")
                e.printStackTrace()
            } catch (e: IOException) {
                Log.d("Volcano", "Volcano FilesUtils::copyLocalCatalog IOException")
                e.printStackTrace()
            }
        }

        // something went wrong
        return false
    }
}
