package common;

import android.app.Dialog;
import android.view.View;

import java.util.HashMap;

/**
 * Outlined snippets.
 */
public class AppHelper {

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Shows the progress dialog and returns a new request parameter map.
     */
    public static HashMap prepareParams(Dialog progressDialog) {
        // The dialog must not be null. It is shown before the map is returned, so callers show
        // loading before building the request.
        progressDialog.show();
        return new HashMap();
    }

    /**
     * Puts the layout into the shown dialog's window and finds a view in it.
     */
    public static View attachAndFind(Dialog dialog, View layout, int id) {
        // The layout is set on the window of a dialog that is already shown, so it replaces the
        // dialog's own layout.
        dialog.getWindow().setContentView(layout);
        return layout.findViewById(id);
    }
}
