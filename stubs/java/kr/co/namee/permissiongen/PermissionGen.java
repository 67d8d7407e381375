// Stand-in for PermissionGen: asks for runtime permissions and calls the activity's annotated result methods.
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionGen {

    private final Activity activity;
    private int requestCode;
    private String[] permissions = new String[0];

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

    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callAnnotated(activity, PermissionSuccess.class, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity,
                    missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        boolean allGranted = grantResults != null && grantResults.length > 0;
        if (allGranted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
        callAnnotated(activity, allGranted ? PermissionSuccess.class : PermissionFail.class,
                requestCode);
    }

    private static void callAnnotated(Activity activity, Class<? extends Annotation> type,
                                      int requestCode) {
        Method method = find(activity.getClass().getMethods(), type, requestCode);
        if (method == null) {
            method = find(activity.getClass().getDeclaredMethods(), type, requestCode);
        }
        if (method == null) {
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Method find(Method[] methods, Class<? extends Annotation> type, int requestCode) {
        for (Method method : methods) {
            if (method.getParameterTypes().length != 0) {
                continue;
            }
            if (type == PermissionSuccess.class) {
                PermissionSuccess a = method.getAnnotation(PermissionSuccess.class);
                if (a != null && a.requestCode() == requestCode) {
                    return method;
                }
            } else {
                PermissionFail a = method.getAnnotation(PermissionFail.class);
                if (a != null && a.requestCode() == requestCode) {
                    return method;
                }
            }
        }
        return null;
    }
}
