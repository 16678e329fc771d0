package app.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * The app's build and device, described in one line for the log.
 */
public class AppStatus {

    private AppStatus() {
    }

    /** E.g. "ru.talvovan.app_1 v1.11.77.2 (304) release; Android 14 (API 34); Google Pixel 7". */
    public static String getVersionInfo() {
        StringBuilder sb = new StringBuilder();
        Context context = ApplicationCustom.getAppContext();
        if (context == null) {
            sb.append("(no app context)");
        } else {
            String packageName = context.getPackageName();
            sb.append(packageName);
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                long versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
                sb.append(" v").append(info.versionName).append(" (").append(versionCode).append(')');
            } catch (Exception e) {
                sb.append(" (version unknown: ").append(e.getMessage()).append(')');
            }
            ApplicationInfo appInfo = context.getApplicationInfo();
            boolean debuggable = appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            sb.append(debuggable ? " debug" : " release");
        }
        sb.append("; Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')');
        sb.append("; ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
        return sb.toString();
    }
}
