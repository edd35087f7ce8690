// Stand-in for the data binding runtime, whose generated classes only Android Gradle makes:
// builds the binding class named in the layout root's android:tag.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    public static <T> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String tag = (String) root.getTag();
        try {
            // The stub builds whatever class the root's tag names, by reflection; the real library
            // uses its generated mapper.
            Class<?> bindingClass = Class.forName(tag, true, activity.getClassLoader());
            @SuppressWarnings("unchecked")
            T binding = (T) bindingClass.getConstructor(View.class).newInstance(root);
            return binding;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create binding " + tag, e);
        }
    }
}
