// Stand-in for androidx.viewbinding (androidx.databinding:viewbinding is not served); powerspinner's bindings implement it.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
