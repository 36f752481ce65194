package cn.telmelin.com.telmelin.bean;

/**
 * An installed app as AppInfoStore knows it.
 */
public class AppInfo {
    public int uid;
    public String pkg;
    public String appName;
    /** A system app not updated by the user. */
    public boolean system;

    public AppInfo() {
    }

    public AppInfo(int uid, String pkg, String appName) {
        this.uid = uid;
        this.pkg = pkg;
        this.appName = appName;
    }
}
