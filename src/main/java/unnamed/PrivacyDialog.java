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
        webView.loadData(args.getString("loadData", ""), "text/html; charset=utf-8", "UTF-8");
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
