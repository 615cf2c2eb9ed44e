/*
 * Shows a video URL in a WebView; the URL must be set through setVideoUrl before the view is
 * created, because it is only loaded in onCreateView. With no host activity the empty frame is
 * inflated instead.
 */
package com.si.dreamland.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.si.dreamland.R;

public class WebVideoFragment extends Fragment {

    private WebView mWebView;
    private String mVideoUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (getActivity() == null) {
            view = inflater.inflate(R.layout.activity_empty_frame, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_browser, container, false);
            mWebView = (WebView) view.findViewById(R.id.web_video);
            // A null or empty URL leaves the WebView blank.
            if (!TextUtils.isEmpty(mVideoUrl))
                mWebView.loadUrl(mVideoUrl);
        }
        return view;
    }

    public void setVideoUrl(String videoUrl){
        mVideoUrl = videoUrl;
    }
}
