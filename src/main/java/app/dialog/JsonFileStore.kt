package app.dialog

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException

/*
 * JSON file operations (write, read, and delete) in the application data directory.
 */

/**
 * Writes the provided JSON string to a file.
 *
 * @param context The context used to access file directories.
 * @param mJsonResponse The JSON string to be written to the file.
 */
fun writeJsonFile(context: Context, mJsonResponse: String) {
    try {
        // Open a FileWriter to write the JSON response to the file
        val mFileWriter = FileWriter(context.applicationInfo.dataDir + "/" + AppSettings.adDataFileName)
        mFileWriter.write(mJsonResponse)
        mFileWriter.flush()
        // close() is skipped if write throws, so the writer stays open in that case.
        mFileWriter.close()
    } catch (e: IOException) {
        // Handle any errors during file writing
        e.printStackTrace()
    }
}

/**
 * Reads the JSON file and returns the content as a string.
 *
 * @param context The context used to access file directories.
 * @return The contents of the file as a string, or an empty string if an error occurs.
 */
fun readJsonFile(context: Context): String {
    return try {
        // Open a file input stream to read the file
        val fileInputStream =
            FileInputStream(File(context.applicationInfo.dataDir + "/" + AppSettings.adDataFileName))
        // available() is used as the total size, so a short read can leave the tail zeroed.
        val size = fileInputStream.available()
        val buffer = ByteArray(size)
        fileInputStream.read(buffer)
        fileInputStream.close()
        // Decodes using the platform default charset.
        String(buffer)
    } catch (e: IOException) {
        // Handle any errors during file reading
        e.printStackTrace()
        ""
    }
}

/**
 * Deletes the JSON file from the application directory.
 *
 * @param context The context used to access file directories.
 */
fun deleteJsonFile(context: Context) {
    // Create a file object for the JSON file
    val jsonFile = File(context.applicationInfo.dataDir + "/" + AppSettings.adDataFileName)

    // If the file exists, delete it
    if (jsonFile.exists()) {
        // The result of delete() is ignored, so a failed delete is silent.
        jsonFile.delete()
    }
}
