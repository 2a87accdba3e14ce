/*
 * Toggles an EditText between masked and plain text as an end-icon delegate. The click listener
 * flips the transformation method, puts back the cursor position it read beforehand, and then
 * calls r(). n stores the EditText, which the listener and the other overrides use.
 * isPasswordHidden treats the text as masked when the current transformation is a
 * PasswordTransformationMethod.
 */
package unnamed;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordToggleDelegate extends EndIconDelegate {
    public final View.OnClickListener toggleClickListener;
    public EditText editText;
    public int iconResId;

    public PasswordToggleDelegate(com.google.android.material.textfield.a textInputLayout, int endIconId) {
        super(textInputLayout);
        // The default icon applies unless a non-zero endIconId is passed, which replaces it.
        this.iconResId = Defaults.passwordIcon;
        this.toggleClickListener = view -> {
            TextView textView = this.editText;
            if (textView == null) {
                return;
            }
            // Changing the transformation method can move the cursor, so the selection end is read
            // first and then restored.
            int selection = textView.getSelectionEnd();
            if (this.isPasswordHidden()) {
                this.editText.setTransformationMethod(null);
            } else {
                this.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // getSelectionEnd returns -1 when there is no selection, and the cursor is left alone
            // in that case.
            if (selection >= 0) {
                this.editText.setSelection(selection);
            }
            this.r();
        };
        if (endIconId != 0) {
            this.iconResId = endIconId;
        }
    }

    @Override
    public int d() {
        return this.iconResId;
    }

    @Override
    public int c() {
        return PasswordIcons.contentDescription;
    }

    @Override
    public boolean l() {
        return true;
    }

    @Override
    public View.OnClickListener f() {
        return this.toggleClickListener;
    }

    @Override
    public void n(EditText editText) {
        this.editText = editText;
        this.r();
    }

    @Override
    public void s() {
        // Masking applies only when the input type equals one of the four values checked in
        // isPasswordInput, and any other type is left as it is.
        if (isPasswordInput(this.editText)) {
            this.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void b(CharSequence s, int i, int i1, int i2) {
        this.r();
    }

    @Override
    public boolean m() {
        // Returns true when the text is shown unmasked, and also when no EditText has been set,
        // because isPasswordHidden is false then.
        return !this.isPasswordHidden();
    }

    @Override
    public void u() {
        TextView textView = this.editText;
        if (textView != null) {
            textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public final boolean isPasswordHidden() {
        TextView textView = this.editText;
        return textView != null && (textView.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    public static boolean isPasswordInput(EditText editText) {
        // The whole input type is compared for exact equality, so any extra flag bits prevent a
        // match.
        return editText != null && (editText.getInputType() == 16 || editText.getInputType() == 128 || editText.getInputType() == 144 || editText.getInputType() == 224);
    }
}
