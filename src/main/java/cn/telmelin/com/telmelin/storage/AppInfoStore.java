package cn.telmelin.com.telmelin.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.bean.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Installed apps by package and uid, read from the PackageManager on first use and kept up to
 * date through addPackage/removePackage. Names are read when first asked for.
 */
public class AppInfoStore {

    private static final AppInfoStore instance = new AppInfoStore();

    private final Map<String, AppInfo> byPackage = new LinkedHashMap<String, AppInfo>();
    private final Map<Integer, String> packageByUid = new HashMap<Integer, String>();
    /** The application the lists were read for; another one (a new process) reads them again. */
    private Context loadedFor;

    public static AppInfoStore getInstance() {
        return instance;
    }

    private AppInfoStore() {
    }

    private static PackageManager pm() {
        Context context = GApplication.getContext();
        return context == null ? null : context.getPackageManager();
    }

    private synchronized void ensureLoaded() {
        Context context = GApplication.getContext();
        if (context == null || context == loadedFor) {
            return;
        }
        loadedFor = context;
        byPackage.clear();
        packageByUid.clear();
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            put(ai);
        }
    }

    private void put(ApplicationInfo ai) {
        AppInfo info = new AppInfo(ai.uid, ai.packageName, null);
        info.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
        byPackage.put(ai.packageName, info);
        // Apps sharing a uid: the first one read names it.
        if (!packageByUid.containsKey(ai.uid)) {
            packageByUid.put(ai.uid, ai.packageName);
        }
    }

    /** The uid of an installed package; 0 for null, "" or an unknown package. */
    public synchronized int getUid(String pkg) {
        AppInfo info = getByPackage(pkg);
        return info == null ? 0 : info.uid;
    }

    /** The package that owns uid, or null. */
    public synchronized String getPackageName(int uid) {
        ensureLoaded();
        return packageByUid.get(uid);
    }

    /** The app's label, or null for an unknown package. */
    public synchronized String getAppName(String pkg) {
        AppInfo info = getByPackage(pkg);
        if (info == null) {
            return null;
        }
        if (info.appName == null) {
            try {
                PackageManager pm = pm();
                info.appName = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
            } catch (Exception e) {
                info.appName = pkg;
            }
        }
        return info.appName;
    }

    public synchronized Set<Integer> getAllUids() {
        ensureLoaded();
        return new LinkedHashSet<Integer>(packageByUid.keySet());
    }

    public synchronized boolean isInstalled(String pkg) {
        return getByPackage(pkg) != null;
    }

    /** Installed apps, in the order the PackageManager listed them. */
    public synchronized List<AppInfo> getApps() {
        ensureLoaded();
        return new ArrayList<AppInfo>(byPackage.values());
    }

    public synchronized AppInfo getByPackage(String pkg) {
        if (pkg == null || pkg.length() == 0) {
            return null;
        }
        ensureLoaded();
        return byPackage.get(pkg);
    }

    /** Reads a newly installed (or updated) package from the PackageManager. */
    public synchronized void addPackage(String pkg) {
        ensureLoaded();
        try {
            put(pm().getApplicationInfo(pkg, 0));
        } catch (Exception e) {
            // not installed after all
        }
    }

    public synchronized void removePackage(String pkg) {
        ensureLoaded();
        AppInfo info = byPackage.remove(pkg);
        if (info != null && pkg.equals(packageByUid.get(info.uid))) {
            packageByUid.remove(info.uid);
            // Another app of the same uid takes its place.
            for (AppInfo other : byPackage.values()) {
                if (other.uid == info.uid) {
                    packageByUid.put(other.uid, other.pkg);
                    break;
                }
            }
        }
    }
}
