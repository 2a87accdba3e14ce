/*
 * Builds a dialog fragment from an arguments bundle. The "loadData" HTML is rendered in a WebView
 * that becomes the body of an AlertDialog with a single OK button.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows the smart-home privacy terms: the "title" argument as the title and the "loadData"
 * argument as HTML.
 */
public class PrivacyDialog extends DialogFragment {

    public static PrivacyDialog newInstance(Bundle bundle) {
        PrivacyDialog dialog = new PrivacyDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        WebView webView = new WebView(requireContext());
        // The base URL is null, and a missing "loadData" argument gives an empty page. The OK
        // button has a null listener, so it only dismisses the dialog.
        webView.loadDataWithBaseURL(null, args.getString("loadData", ""), "text/html", "UTF-8", null);
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
