package app.navigation;

import app.webpage.BaseWebFragment;

import app.menu.FragmentRoutes;

import app.url.AppUrl;

import f.t;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Creates and commits the fragment for a loaded page; PageCallback posts it to the UI thread. It
 * holds the activity strongly until it runs.
 */
public final class FragmentRunnable implements Runnable {
    public final ModuleActivity activity;
    public final FragmentRoutes info;
    public final t response;
    public final AppUrl url;
    public final String[] pageData;


    public FragmentRunnable(ModuleActivity _activity, FragmentRoutes _info, final t _response, final AppUrl _url, final String[] _pageData) {
        activity = _activity;
        info = _info;
        response = _response;
        url = _url;
        pageData = _pageData;
    }

    @Override
    public void run() {
        // The new fragment's referer is whatever Referer value the response headers carry.
        String referer = response.a("Referer");

        BaseWebFragment fragment = PageNavigator.createFragment(activity, info, referer, url);
        PageNavigator.commitFragment(activity, url, fragment, pageData);
    }

}
