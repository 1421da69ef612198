/*
 * Writes a string to a file given by its full path, decoding it from Base64 first and wrapping the
 * stream in GZIP when asked. Success or failure is reported as a boolean instead of an exception.
 */
package com.cybetra.sdk.common;

import android.content.Context;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a file on the device from the SDK's own process. The flags mean what they mean for
 * System.writeFile, which asks the secure service to do the same.
 */
public class EloWriteFileUtil {

    /**
     * The context is not needed: files are written by their full path.
     */
    public EloWriteFileUtil(Context context) {
    }

    /**
     * Writes data to filePath and returns whether it was written.
     *
     * @param isAppend        append to the file instead of replacing it
     * @param isBase64        data is Base64 text; its decoded bytes are written
     * @param needCompression the bytes are written GZIP-compressed (appended as a new GZIP member)
     */
    public boolean writeFile(String filePath, String data, boolean isAppend, boolean isBase64, boolean needCompression) {
        if (filePath == null || data == null) {
            PrintLog.e("writeFile - path or data is null");
            return false;
        }
        // Resources close in reverse order, so the GZIP stream writes its trailer before the file
        // stream is closed.
        try (OutputStream fileStream = new FileOutputStream(filePath, isAppend);
             OutputStream out = needCompression ? new GZIPOutputStream(fileStream) : fileStream) {
            out.write(isBase64 ? Base64.decode(data, Base64.DEFAULT) : data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            PrintLog.e("writeFile - " + filePath + " : " + e);
            return false;
        }
    }
}
