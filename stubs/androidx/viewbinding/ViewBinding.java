/*
 * Stand-in for androidx.viewbinding.ViewBinding (the viewbinding library is served only by
 * Google's Maven repository, not Maven Central): the interface the generated binding classes
 * implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
