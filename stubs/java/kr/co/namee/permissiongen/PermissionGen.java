// Stand-in for PermissionGen: asks for runtime permissions and calls the activity's annotated result methods.
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionGen {

    private final Activity activity;
    private int requestCode;
    private String[] permissions;

    private PermissionGen(Activity activity) {
        this.activity = activity;
    }

    public static PermissionGen with(Activity activity) {
        return new PermissionGen(activity);
    }

    public PermissionGen addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionGen permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Asks for the permissions not yet granted; with all granted already, the success method runs at once. */
    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            call(activity, true, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        boolean granted = true;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        call(activity, granted, requestCode);
    }

    /** Calls the activity's @PermissionSuccess or @PermissionFail method of that request code, if there is one. */
    private static void call(Activity activity, boolean granted, int requestCode) {
        // Only public methods are searched here, and every match runs; PermissionGen itself
        // searches the activity's declared methods, private ones too, and calls the first match.
        for (Method method : activity.getClass().getMethods()) {
            PermissionSuccess success = method.getAnnotation(PermissionSuccess.class);
            PermissionFail fail = method.getAnnotation(PermissionFail.class);
            if (granted ? success != null && success.requestCode() == requestCode
                    : fail != null && fail.requestCode() == requestCode) {
                try {
                    method.invoke(activity);
                } catch (Exception e) {
                    // A failing call throws here, whereas PermissionGen prints the stack trace and
                    // goes on.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
