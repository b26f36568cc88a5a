/*
 * Clears OtherActivity's progressDialog field when the dialog is dismissed, so no stale dialog
 * reference stays on the activity.
 */
package app.core;

import android.content.DialogInterface;

import com.example.wlbsdt.OtherActivity;

public class OtherDismissListener implements DialogInterface.OnDismissListener{

    public final OtherActivity activity;
    public OtherDismissListener(OtherActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        this.activity.progressDialog = null;
    }
}
