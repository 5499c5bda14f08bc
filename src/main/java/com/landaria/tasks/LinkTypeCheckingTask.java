/*
 * Decides in the background whether a URL is a page or a download. It sends HEAD with the web
 * views' user agent and an HCookies cookie jar, and falls back to GET when HEAD fails or returns
 * no Content-Type. onPostExecute reads the MIME type from Content-Type and calls either onHtmlPage
 * or onFilePage on the listener.
 */
package com.landaria.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebSettings;

import com.landaria.interfaces.ILinkType;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.cookies.HCookies;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the URL's server what it serves (HEAD, else GET) and tells the listener on the main thread:
 * a page (HTML, or no answer) or a file to download.
 */
public class LinkTypeCheckingTask extends AsyncTask<Void, Void, Response> {
    private static final String TAG = LinkTypeCheckingTask.class.getName();

    private final String mUrl;
    private final TUrlNavigation mType;
    private final ILinkType mListener;
    private final String mUserAgent;

    public LinkTypeCheckingTask(String url, TUrlNavigation type, Context context, ILinkType listener) {
        mUrl = url;
        mType = type;
        mListener = listener;
        // the web views' user agent (see WebviewSetup)
        mUserAgent = WebSettings.getDefaultUserAgent(context) + " Canvas-Android";
    }

    @Override
    protected Response doInBackground(Void... voids) {
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(new HCookies()).build();
        Request.Builder request = new Request.Builder().url(mUrl).header("User-Agent", mUserAgent);

        try {
            Response response = client.newCall(request.head().build()).execute();
            response.close();
            // A successful HEAD with a Content-Type is enough; any other answer, such as an error
            // status or a missing type, leads to a GET.
            if (response.isSuccessful() && response.header("Content-Type") != null)
                return response;

            // some servers don't answer HEAD: the headers of a GET, its body left unread
            response = client.newCall(request.get().build()).execute();
            response.close();
            return response;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Link type of " + mUrl + " unknown: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        String contentType = response == null || !response.isSuccessful() ? null : response.header("Content-Type");
        // Parameters after ";" are dropped and the case is lowered, so "Text/HTML; charset=utf-8"
        // becomes "text/html".
        String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();

        // An empty type, from a failure or a missing header, is treated as a page, so the web view
        // still tries to load it.
        if (mimeType.isEmpty() || mimeType.equals("text/html") || mimeType.equals("application/xhtml+xml")) {
            mListener.onHtmlPage(mUrl, mType);
            return;
        }

        String contentLength = response.header("Content-Length");
        // A missing Content-Length is passed as -1, and Content-Disposition defaults to an empty
        // string.
        mListener.onFilePage(mUrl, mUserAgent, response.header("Content-Disposition", ""), mimeType,
                contentLength == null ? -1 : Long.parseLong(contentLength));
    }
}
