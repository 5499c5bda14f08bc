/*
 * Saves a file that a page offers as a blob: URL. getBase64StringFromBlobUrl builds a javascript:
 * URL that fetches the blob inside the page, reads it as a data URL and passes it to
 * getBase64FromBlobData, which scripts call through the name Android. That method takes the MIME
 * type from the data URL's header and writes the decoded bytes into a new file under the app's
 * downloads folder. It then offers the file to a viewer app through a FileProvider content URI.
 */
package com.landaria.webview.bridges;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.landaria.R;
import com.landaria.webview.download.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * "Android": the page reads a blob URL and hands its data here as a base64 data URL; the file is
 * saved where FileDownloader saves and opened the same way.
 */
public class BlobDownloadInterface {
    private static final String TAG = BlobDownloadInterface.class.getName();

    private final Context context;

    public BlobDownloadInterface(Context context) {
        this.context = context;
    }

    /**
     * The script (a javascript: URL) that reads the blob and passes it to getBase64FromBlobData.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // Only a 200 response reaches the bridge; any other status, or a failed request, leaves
        // the Java side uncalled.
        return "javascript: var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + blobUrl + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function(e) {" +
                "  if (this.status == 200) {" +
                "    var reader = new FileReader();" +
                "    reader.onloadend = function() { Android.getBase64FromBlobData(reader.result); };" +
                "    reader.readAsDataURL(this.response);" +
                "  }" +
                "};" +
                "xhr.send();";
    }

    /**
     * JavaScript interface methods run on a WebView background thread, not the main thread; for
     * this reason the toast below is posted to the main looper.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        // data:<mime>;base64,<data>
        int comma = base64Data.indexOf(',');
        String header = base64Data.substring(0, comma);
        // For "data:application/pdf;base64,..." the header is "data:application/pdf;base64" and
        // the type is "application/pdf"; a header of "data:;base64" gives an empty type, which is
        // replaced by the generic binary type.
        String mimeType = header.substring(header.indexOf(':') + 1).split(";")[0];
        if (mimeType.isEmpty())
            mimeType = "application/octet-stream";

        // The result is null for a type the map does not know, and the file then gets no
        // extension.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

        File dlDir = new File(context.getFilesDir(), "downloads");
        dlDir.mkdirs();
        // createTempFile puts a random number between the prefix and the suffix and creates a file
        // that did not exist, so repeated downloads do not overwrite each other.
        File file = File.createTempFile("download", extension == null ? "" : "." + extension, dlDir);

        FileOutputStream out = new FileOutputStream(file);
        out.write(Base64.decode(base64Data.substring(comma + 1), Base64.DEFAULT));
        out.close();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException unless the provider under this authority
        // maps the files/downloads folder.
        intent.setDataAndType(FileProvider.getUriForFile(context, FileDownloader.AUTHORITY, file), mimeType);
        // Lets the viewer app read the content URI without holding a storage permission.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
            // Toasts must be shown from the main thread, and this method runs on a bridge thread.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, R.string.file_downloader_file_handler_not_found, Toast.LENGTH_LONG).show());
        }
    }
}
