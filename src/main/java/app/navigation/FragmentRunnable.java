/*
 * Turns a finished page response into a fragment and shows it: the referer comes from the response
 * headers, createFragment picks the fragment type, and commitFragment swaps it in and loads the
 * page data.
 */
package app.navigation;

import app.webpage.BaseWebFragment;

import app.menu.FragmentRoutes;

import app.url.AppUrl;

import okhttp3.Headers;

import welbemex.kurogo.activity.ModuleActivity;

public final class FragmentRunnable implements Runnable {
    public final ModuleActivity activity;
    public final FragmentRoutes info;
    public final Headers response;
    public final AppUrl url;
    public final String[] pageData;


    public FragmentRunnable(ModuleActivity _activity, FragmentRoutes _info, final Headers _response, final AppUrl _url, final String[] _pageData) {
        activity = _activity;
        info = _info;
        response = _response;
        url = _url;
        pageData = _pageData;
    }

    @Override
    public void run() {
        // Headers.get returns null when no Referer header is present, and that null is passed on
        // as the referer.
        String referer = response.get("Referer");

        BaseWebFragment fragment = PageNavigator.createFragment(activity, info, referer, url);
        PageNavigator.commitFragment(activity, url, fragment, pageData);
    }

}
