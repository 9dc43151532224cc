package nine.controller;

import android.widget.AbsSpinner;
import android.widget.AdapterView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's spinner calls its listener on every setSelection, even of the selected item, so
 * a listener that selects again (as the key editors do) never returns. A device calls it only
 * when the selection changes; this shadow does the same.
 */
@Implements(AbsSpinner.class)
public class SpinnerShadow extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner spinner;

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }

    @Implementation
    @Override
    protected void setSelection(int position) {
        boolean changed = position != spinner.getSelectedItemPosition();
        reflector(SpinnerReflector.class, spinner).setSelection(position);
        AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
        if (changed && l != null)
            l.onItemSelected(spinner, null, position, spinner.getAdapter().getItemId(position));
    }
}
