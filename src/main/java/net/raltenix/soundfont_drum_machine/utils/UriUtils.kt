/*
 * Moves text and bytes between content URIs, plain file paths and streams through the context's
 * content resolver. Most failures are swallowed and reported as null or false. Where a file stream
 * is opened before the try block, its exception reaches the caller instead. A stream returned by
 * toInputStream is left for the caller to close.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

object UriUtils {

  fun getPlainContent(context: Context?, uri: Uri): String? {
    try {
      val inputStream = context?.contentResolver?.openInputStream(uri)
      if (inputStream != null) {
        val reader = BufferedReader(InputStreamReader(inputStream))
        val builder = StringBuilder()
        // Each line is rejoined with '\n' after it, so a non-empty result always ends in a newline
        // and CRLF endings become LF. For example, "a\r\nb" reads back as "a\nb\n".
        var line: String? = reader.readLine()
        while (line != null) {
          builder.append(line).append('\n')
          line = reader.readLine()
        }
        inputStream.close()
        return builder.toString()
      }
    } catch (ex: Exception) { }
    return null
  }

  /**
   * Returns true only after the bytes were written and the stream closed. A null context, or a URI
   * that cannot be opened, gives false.
   */
  fun writePlainContent(context: Context?, uri: Uri, text: String?): Boolean {
    try {
      val outputStream = context?.contentResolver?.openOutputStream(uri)
      if (outputStream != null) {
        outputStream.write(text?.toByteArray())
        outputStream.close()
        return true
      }
    } catch (ex: Exception) { }
    return false
  }

  fun writePath(context: Context?, filePath: String?, fileUri: Uri?): Boolean {
    Log.d("Volcano", "Volcano UriUtils.writePath() filePath: $filePath, fileUri: $fileUri")
    if (filePath == null) {
      return false
    }
    val file = File(filePath)
    // Opened outside the try, so a missing or unreadable file throws to the caller instead of
    // returning false.
    val inputStream: InputStream = FileInputStream(file)
    try {
      val outputStream = context?.contentResolver?.openOutputStream(fileUri!!)
      if (outputStream != null) {
        val buffer = ByteArray(1024)
        var len: Int
        // Copies in 1024-byte chunks until read reports no more data. A 2500-byte file goes over
        // as 1024, 1024 and 452 bytes.
        while (inputStream.read(buffer).also { len = it } > 0) {
          outputStream.write(buffer, 0, len)
        }
        outputStream.close()
        inputStream.close()
        return true
      }
    } catch (ex: Exception) { }
    return false
  }

  @Throws(FileNotFoundException::class)
  fun copyUriToPath(context: Context?, fileUri: Uri?, filePath: String?): Boolean {
    if (filePath == null) {
      return false
    }
    val file = File(filePath)
    // Created before the try, so a path that cannot be opened throws the FileNotFoundException
    // declared above. An existing file at the path is truncated.
    val outputStream: OutputStream = FileOutputStream(file)
    try {
      val inputStream = context?.contentResolver?.openInputStream(fileUri!!)
      if (inputStream != null) {
        val buffer = ByteArray(1024)
        var len: Int
        while (inputStream.read(buffer).also { len = it } > 0) {
          outputStream.write(buffer, 0, len)
        }
        outputStream.close()
        inputStream.close()
        return true
      }
    } catch (ex: Exception) { }
    return false
  }

  fun getFileName(context: Context?, uri: Uri?): String? {
    var result: String? = null
    if (uri != null) {
      if (uri.scheme == "content") {
        // Content URIs are asked for their display name, which need not match anything in the URI
        // path.
        val cursor: Cursor? = context?.contentResolver?.query(uri, null, null, null, null)
        try {
          if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
          }
        } finally {
          cursor?.close()
        }
      }
      // Falls back to the last path segment, so "/storage/kits/drums.sf2" gives "drums.sf2". A
      // path with no '/' is kept whole.
      if (result == null) {
        result = uri.path
        val cut = result!!.lastIndexOf('/')
        if (cut != -1) {
          result = result.substring(cut + 1)
        }
      }
    }
    return result
  }

  fun toInputStream(context: Context?, uri: Uri): InputStream? {
    if (context == null) {
      Log.e("Volcano", "Volcano UriUtils.toInputStream() context IS NULL")
    }
    try {
      // The caller owns the returned stream and must close it. Failures are logged and give null.
      return context?.contentResolver?.openInputStream(uri)
    } catch (e: Exception) {
      Log.e("Volcano", "Volcano UriUtils.toInputStream() Exception e: $e")
    }
    return null
  }
}
