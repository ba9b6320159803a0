// Stand-in for the data binding runtime (androidx.databinding:databinding-runtime), which no
// registry here serves: a binding is the inflated layout plus the variables bound to it.
package androidx.databinding;

import android.util.SparseArray;
import android.view.View;

public class ViewDataBinding {
    public final View root;
    public final SparseArray<Object> variables = new SparseArray<>();

    public ViewDataBinding(View root) {
        this.root = root;
    }

    /**
     * Keeps the value under the variable id.
     */
    public boolean setVariable(int variableId, Object value) {
        variables.put(variableId, value);
        // Returns true for any id, whereas generated bindings return false for a variable their
        // layout lacks.
        return true;
    }

    /**
     * The layouts bind no expressions, so there is nothing pending.
     */
    public void executePendingBindings() {
    }

    public View getRoot() {
        return root;
    }
}
