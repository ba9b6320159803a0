// Stand-in for the data binding runtime (androidx.databinding:databinding-runtime), which no
// registry here serves: inflate() inflates the layout and wraps it in a ViewDataBinding.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public class DataBindingUtil {
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        // Always returns a plain ViewDataBinding, unlike the library, which returns the layout's
        // generated binding class.
        return (T) new ViewDataBinding(inflater.inflate(layoutId, parent, attachToParent));
    }
}
