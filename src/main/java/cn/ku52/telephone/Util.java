/*
 * Reads the app's version name from the package manager, giving an empty string if the lookup of
 * its own package fails.
 */
package cn.ku52.telephone;

import android.content.Context;
import android.content.pm.PackageManager;

class Util {
    /**
     * 取应用的版本名
     */
    static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
