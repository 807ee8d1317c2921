/*
 * Displays a URL in a JavaScript-enabled WebView and sends link navigation out of it. Links
 * containing URL_REQUEST_SERVICE open RequestV2Activity, and other links go to whatever app
 * handles ACTION_VIEW. The starting URL comes from the arguments set by newInstance.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RequestV2Activity;

public class WebFragment extends RbFragment {
    private static final String KEY_URL = "URL";
    public static final String URL_REQUEST_SERVICE = "servicehub.example/request_services";

    /**
     * Returning true stops the WebView from loading the URL itself. When starting the external
     * activity throws, for example because no app handles the link, handled becomes false and the
     * WebView loads the URL instead.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;
            // This is a substring match, so the marker matches with any scheme, host prefix or
            // query around it.
            if (url.contains(URL_REQUEST_SERVICE)) {
                Intent intent = new Intent(getContext(), RequestV2Activity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing RequestV2Activity in the task has the
                // activities above it finished and receives this intent through onNewIntent,
                // instead of a new instance being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    handled = false;
                }
            }
            return handled;
        }
    };

    public WebFragment() {
        super();
    }

    public static WebFragment newInstance(String url) {
        WebFragment frag = new WebFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        WebView content = (WebView) inflater.inflate(R.layout.fragmnet_web_view, container, false);
        content.getSettings().setJavaScriptEnabled(true);

        Bundle args = getArguments();
        // Without a URL argument, the WebView stays blank.
        if (args.containsKey(KEY_URL)) {
            content.loadUrl(args.getString(KEY_URL));
        }

        content.setWebViewClient(mWebViewClient);
        return content;
    }
}
