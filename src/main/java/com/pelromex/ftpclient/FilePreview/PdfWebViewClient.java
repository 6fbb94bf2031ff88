/*
 * Watches the WebView that previews a PDF inside FilePreviewActivity. A finished load is only
 * logged. When the load fails, it hides activity.pdfWebView, calls revealDocumentActions and shows
 * a toast that points to "Open with App". It reads the activity's fields directly, so it depends
 * on that class's package-visible members.
 */
package com.pelromex.ftpclient.FilePreview;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class PdfWebViewClient extends WebViewClient {
    private static final String TAG = "FilePreviewActivity";

    final FilePreviewActivity activity;

    public PdfWebViewClient(FilePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(TAG, "PDF WebView loading finished");
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e(TAG, "PDF WebView error: " + description);

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the view changes always happen on that thread.
        activity.runOnUiThread(() -> {
            activity.pdfWebView.setVisibility(View.GONE);
            activity.revealDocumentActions();
            Toast.makeText(activity,
                    "PDF preview not supported. Use 'Open with App' to view.",
                    Toast.LENGTH_LONG).show();
        });
    }
}
