/*
 * Shows the field's text unmasked, despite extending PasswordTransformationMethod, with only the
 * first character displayed in upper case; the edited text itself keeps its original case.
 */
package com.renratix.mobilecounter.android.app.tool.GlobalVariable;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class IDChangeInputTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new PasswordCharSequence(source);
    }

    public class PasswordCharSequence implements CharSequence {

        private CharSequence mSource;

        public PasswordCharSequence(CharSequence source) {
            mSource = source; // Store char sequence
        }

        @Override
        public char charAt(int index) {
            return (index == 0)?Character.toUpperCase(mSource.charAt(index)):mSource.charAt(index); // This is the important part
        }

        @Override
        public int length() {
            return mSource.length(); // Return default
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Sub-sequences come straight from the source, so their first character is not
            // upper-cased.
            return mSource.subSequence(start, end); // Return default
        }

    }
}
