/*
 * Clears the main activity's progressDialog field when the dialog is dismissed, so no stale dialog
 * reference stays on the activity.
 */
package app.core;

import android.content.DialogInterface;

import com.example.wlbsdt.MainActivity;

public class MainDismissListener implements DialogInterface.OnDismissListener{

    public final MainActivity activity;
    public MainDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        this.activity.progressDialog = null;
    }
}
