package com.landaria.webview;

import android.app.Fragment;
import android.webkit.WebViewClient;

import com.landaria.webview.interfaces.ISlideWebView;

/**
 * The listener UrlNavigation asks and tells about a web view's navigation.
 */
public interface IUrlNavigation {
    /** true: the web view may load the url itself. */
    boolean canLoadUrl(String url, TUrlNavigation navigation, Fragment fragment);
    /** The web view is about to load the url; true: the listener took the loading over. */
    boolean loadingUrl(String url, TUrlNavigation navigation, Fragment fragment);
    /** true: another tab shows the url (and was switched to). */
    boolean isUrlInAnotherTab(String url);
    /**
     * true: an external url leaves the app for the browser.
     */
    boolean isExternalBrowserUrlOpeningAllowed(String url);
    /**
     * While it shows, external urls are not sent to the browser.
     */
    boolean isLoginModalShowing();
    void onPageStartedLoading(ISlideWebView view, String url, Fragment fragment);
    void onPageFinishedLoading(ISlideWebView view, String url, Fragment fragment);
    void onPageCommitVisible(ISlideWebView view, String url, Fragment fragment);
    void onReceivedError(ISlideWebView view, int errorCode, String description, String failingUrl, Fragment fragment);
    /**
     * Told right after onReceivedError, with the status fromError built.
     */
    void pageUnavailablePlaceholderDisplayed(AvailabilityStatus status);
    /**
     * The page's HTML, sent through the HtmlViewer bridge after a page finishes.
     */
    void onHTMLObtained(ISlideWebView view, String html, Fragment fragment);
    void onShareStarted(String data);
    void onShareFinished(boolean success);
    boolean isShareUndergoing();

    /**
     * Why a page can't be shown, with the error that caused it.
     */
    final class AvailabilityStatus {
        /**
         * Error code 0 and no description or url: the offline state with no error behind it.
         */
        public static final AvailabilityStatus UNAVAILABLE_NO_CONNECTION = new AvailabilityStatus("UNAVAILABLE_NO_CONNECTION", 0, null, null, false);

        private final String name;
        private final int errorCode;
        private final String description;
        private final String failingUrl;
        private final boolean severe;

        private AvailabilityStatus(String name, int errorCode, String description, String failingUrl, boolean severe) {
            this.name = name;
            this.errorCode = errorCode;
            this.description = description;
            this.failingUrl = failingUrl;
            this.severe = severe;
        }

        /**
         * No connection when offline or the host can't be reached, a timeout, else a page error (severe).
         */
        public static AvailabilityStatus fromError(int errorCode, String description, String failingUrl, boolean networkAvailable) {
            // A new object reusing the constant's name: only toString equals
            // UNAVAILABLE_NO_CONNECTION's, never ==. Offline wins over any error code.
            if (!networkAvailable || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT)
                return new AvailabilityStatus(UNAVAILABLE_NO_CONNECTION.name, errorCode, description, failingUrl, false);
            if (errorCode == WebViewClient.ERROR_TIMEOUT)
                return new AvailabilityStatus("UNAVAILABLE_TIMEOUT", errorCode, description, failingUrl, false);
            return new AvailabilityStatus("UNAVAILABLE_PAGE_ERROR", errorCode, description, failingUrl, true);
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getDescription() {
            return description;
        }

        public String getFailingUrl() {
            return failingUrl;
        }

        public boolean isSevere() {
            return severe;
        }

        /**
         * The status name, e.g. UNAVAILABLE_TIMEOUT, is the only thing that tells statuses apart.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
