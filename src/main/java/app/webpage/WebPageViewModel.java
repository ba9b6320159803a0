/*
 * An empty ViewModel: it keeps no state and only gives the web page fragments a view model type.
 */
package app.webpage;

import androidx.lifecycle.ViewModel;

/**
 * View model bound to the web page layouts (binding variable id 1); shared per key by the
 * fragments of one activity.
 */
public class WebPageViewModel extends ViewModel {

    public WebPageViewModel() {
    }
}
