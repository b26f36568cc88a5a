package requester;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/** 权限申请
 */
public class PermissionRequester {
    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
