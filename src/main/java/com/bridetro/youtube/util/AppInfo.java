/*
 * Reads the app's own package information once, in the constructor, and exposes its version name,
 * version code, package name and whether the app is debuggable.
 */
package com.bridetro.youtube.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {

    private Context context;

    private String versionName;
    private String packageName;
    private boolean debuggable;
    private int versionCode;

    /**
     * The context's own package must be installed. Otherwise getPackageInfo returns null and the
     * field reads below throw NullPointerException.
     */
    public AppInfo(Context context) {
        this.context = context;

        PackageInfo info = getPackageInfo(context);

        versionName = info.versionName;
        packageName = info.packageName;
        // Masking the application flags with FLAG_DEBUGGABLE leaves a non-zero value exactly when
        // that flag is set.
        debuggable = (0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        versionCode = info.versionCode;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for the basic package fields only. A missing package has its stack
            // trace printed and yields null.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
