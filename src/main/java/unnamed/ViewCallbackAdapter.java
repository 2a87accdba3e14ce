/*
 * onStart and onCancel are empty, so subclasses override only the callbacks they need.
 */
package unnamed;

import android.view.View;

public abstract class ViewCallbackAdapter implements SequenceCallback {
    @Override
    public void onStart(View view) {
    }

    @Override
    public void onCancel(View view) {
    }
}
