/*
 * Package-private preview, success and done states for scanner tool utilities.
 */
package com.renratix.mobilecounter.android.app.tool.ScannerTool.utils;

enum State {
    PREVIEW,
    SUCCESS,
    DONE
}
