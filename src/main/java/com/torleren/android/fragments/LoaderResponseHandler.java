package com.torleren.android.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torleren.android.helpers.ErrorHelper;
import com.torleren.android.helpers.LoadingGifHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Answer handler of a screen that shows its loader while a call runs: a failed call shows the
 * server's text or the general error and hides the loader. Subclasses handle the answer itself.
 */
abstract class LoaderResponseHandler extends JsonHttpResponseHandler {
    private final Fragment fragment;
    private final View loader;

    LoaderResponseHandler(Fragment fragment, View loader) {
        this.fragment = fragment;
        this.loader = loader;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        ErrorHelper.getErrorString(fragment.getContext(), 0, responseString, true);
        LoadingGifHelper.LoadingKapa(loader);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        ErrorHelper.getErrorString(fragment.getContext(), 0, null, true);
        LoadingGifHelper.LoadingKapa(loader);
    }
}
