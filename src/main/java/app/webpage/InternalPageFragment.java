/*
 * A BrowserFragment subtype with its own newInstance: it gets the same "url" argument and the same
 * loading, but it can be told apart by its class.
 */
package app.webpage;

import android.os.Bundle;

/**
 * A site page (_kgourl_nativebrowser=internal_page) shown like the embedded browser, without the
 * module navigation.
 */
public class InternalPageFragment extends BrowserFragment {

    public static InternalPageFragment newInstance(String url) {
        InternalPageFragment fragment = new InternalPageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }
}
