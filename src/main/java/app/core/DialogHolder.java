/*
 * Shares one dialog reference process-wide; JsBridge.closeProgress dismisses and clears it.
 */
package app.core;

import android.app.Dialog;

public class DialogHolder {
    public static Dialog dialog;
}
