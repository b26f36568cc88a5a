package checker;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** 权限检查
 */
public class PermissionChecker {
    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
