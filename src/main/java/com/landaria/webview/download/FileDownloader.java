/*
 * Handles WebView download requests by fetching the file on a background AsyncTask into a
 * downloads folder in the app's private storage, then opening it in a matching app through a
 * FileProvider content URI. onDownloadStart records the URL and packs the request, together with
 * the WebView given to addWebView, into DownloadFileParams for the task. doInBackground streams
 * the response into a uniquely named file and returns a DownloadFileResult, or null on failure, in
 * which case onPostExecute does nothing. Blob URLs are not fetched here; they are handed back to
 * the WebView as script.
 */
package com.landaria.webview.download;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.landaria.R;
import com.landaria.webview.bridges.BlobDownloadInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader implements DownloadListener {
    public static final String AUTHORITY = "com.example.doseapp.fileprovider";
    private static final String TAG = DownloadListener.class.getName();

    private Context context;
    private String lastDownloadedUrl;
    private WebView webView;

    public FileDownloader(Context ctx) {
        this.context = ctx;
    }

    @SuppressWarnings("unused")
    private FileDownloader() { }

    /**
     * Only the first WebView is kept and later calls are ignored; returning this lets the call be
     * chained after the constructor. Blob downloads need it set, since the task posts to it.
     */
    public FileDownloader addWebView(WebView webView) {
        if (this.webView == null) {
            this.webView = webView;
        }
        return this;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.lastDownloadedUrl = url;
        DownloadFileParams downloadFileParams = new DownloadFileParams(url, userAgent, contentDisposition, mimetype, contentLength, webView);
        new DownloadFileTask().execute(downloadFileParams);
    }

    public String getLastDownloadedUrl() {
        return lastDownloadedUrl;
    }

    /**
     * Cuts at the last slash or backslash so a header cannot put path parts into the name:
     * a/b\c.txt gives c.txt, and with no separator the max is -1 and the whole name is returned.
     */
    private static String lastPathSegment(String name) {
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(sep + 1);
    }

    private class DownloadFileTask extends AsyncTask<FileDownloader.DownloadFileParams, Integer, FileDownloader.DownloadFileResult> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Downloading file...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected FileDownloader.DownloadFileResult doInBackground(FileDownloader.DownloadFileParams... downloadFileParams) {
            FileDownloader.DownloadFileParams params = downloadFileParams[0];
            // A blob URL only exists inside the page, so the script built by BlobDownloadInterface
            // is loaded into the WebView instead; post moves that call onto the WebView's thread,
            // and the null result leaves onPostExecute nothing to open.
            if (params.url.startsWith("blob")) {
                params.webView.post(() -> params.webView.loadUrl(BlobDownloadInterface.getBase64StringFromBlobUrl(params.url)));
                return null;
            }
            URL url;
            try {
                url = new URL(params.url);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }

            // Progress is only reported when a positive length came with the request.
            if (params.contentLength > 0) {
                publishProgress(0);
            }

            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                // The WebView's user agent is sent so the server sees the same client as the page.
                connection.setRequestProperty("User-Agent", params.userAgent);
                connection.connect();

                //bad response
                if (connection.getResponseCode() >= 400) {
                    return null;
                }

                File dlDir = new File(context.getFilesDir(), "downloads");
                dlDir.mkdirs();

                // extract the file name with extension from the url or header
                String baseFilename = "";
                if (params.contentDisposition.isEmpty()) {
                    // With no header from the WebView, the connection's own Content-Disposition
                    // header is tried.
                    baseFilename = URLUtil.guessFileName(url.toString(), connection.getHeaderField("Content-Disposition"), params.mimetype);
                } else {
                    // without a filename part the name is guessed from the url; quotes and later
                    // parameters are no part of the name
                    String[] split = params.contentDisposition.split("filename=");
                    // Example: attachment; filename="report.pdf"; size=10 splits to "report.pdf";
                    // size=10, and keeping the part before ';' and removing the quotes gives
                    // report.pdf.
                    baseFilename = split.length < 2 ? URLUtil.guessFileName(url.toString(), null, params.mimetype) : split[1].split(";")[0].replace("\"", "");
                }
                baseFilename = lastPathSegment(baseFilename);


                // get file extension from filename (needed for createTempFile)
                String baseFileFilename;
                String fileExtension;
                // report.pdf gives prefix report and extension pdf; README has no dot and no
                // extension; a leading dot, as in .env, makes the rest the extension and the
                // prefix download.
                int dotIdx = baseFilename.lastIndexOf('.');
                if (dotIdx == -1) {
                    baseFileFilename = baseFilename;
                    fileExtension = "";
                } else if (dotIdx == 0) {
                    baseFileFilename = "download";
                    fileExtension = baseFilename.substring(1);
                } else {
                    baseFileFilename = baseFilename.substring(0, dotIdx);
                    fileExtension = baseFilename.substring(dotIdx + 1);
                }

                // add '.' to the head of fileExtension which is required for using createTempFile
                if (!fileExtension.isEmpty()) {
                    fileExtension = "." + fileExtension;
                }

                // createTempFile puts a random number between prefix and suffix, so repeated
                // downloads of report.pdf do not overwrite each other; a prefix shorter than three
                // characters makes it throw IllegalArgumentException, which the outer catch turns
                // into a null result.
                File file = File.createTempFile(baseFileFilename, fileExtension, dlDir);
                file.createNewFile();

                try (FileOutputStream localFileOutputStream = new FileOutputStream(file);
                     InputStream inputStream = connection.getInputStream()) {
                    byte[] bytes = new byte[1024 * 16];

                    int readBytes;
                    long totalReadBytes = 0;

                    while ((readBytes = inputStream.read(bytes)) > 0) {
                        localFileOutputStream.write(bytes, 0, readBytes);

                        totalReadBytes += readBytes;

                        if (params.contentLength > 0) {
                            // Scales progress to 0..10000 in long arithmetic, multiplying before
                            // dividing: 4096 of 8192 bytes gives 4096*10000/8192 = 5000.
                            publishProgress((int) (totalReadBytes * 1000 * 10 / params.contentLength));
                        }

                        // After cancel the loop stops with a partial file; AsyncTask then calls
                        // onCancelled instead of onPostExecute, so that file is not opened.
                        if (isCancelled()) {
                            break;
                        }
                    }
                    localFileOutputStream.flush();
                } finally {
                    connection.disconnect();
                }

                // The viewer intent uses the mimetype reported by the WebView, not the response's
                // Content-Type.
                return new FileDownloader.DownloadFileResult(file, params.mimetype);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final FileDownloader.DownloadFileResult downloadFileResult) {
            if (context == null || downloadFileResult == null || downloadFileResult.file == null) {
                return;
            }

            Uri contentUri;
            try {
                // FileProvider throws IllegalArgumentException when the file is not under a path
                // configured for the AUTHORITY provider, and then nothing is opened.
                contentUri = FileProvider.getUriForFile(context, AUTHORITY, downloadFileResult.file);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unable to get content url from FileProvider. " + e.getMessage(), e);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, downloadFileResult.mimetype);

            // Grant temporary read permission to the content URI
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With no app for this type, the user gets a toast instead of a crash.
            try {
                context.startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.file_downloader_file_handler_not_found), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled(FileDownloader.DownloadFileResult downloadFileResult) {
            Toast.makeText(context, R.string.file_downloader_download_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    private class DownloadFileResult {
        public File file;
        public String mimetype;

        private DownloadFileResult(File file, String mimetype) {
            this.file = file;
            this.mimetype = mimetype;
        }
    }

    private class DownloadFileParams {
        public String url;
        public String userAgent;
        public String contentDisposition;
        public String mimetype;
        public long contentLength;
        public WebView webView;

        private DownloadFileParams(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, WebView webView) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimetype = mimetype;
            this.contentLength = contentLength;
            this.webView = webView;
        }
    }
}
