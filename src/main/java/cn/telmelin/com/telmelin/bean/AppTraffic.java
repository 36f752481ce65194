package cn.telmelin.com.telmelin.bean;

/**
 * One row of the main screen's app-speed card: the app and its formatted speed.
 */
public class AppTraffic {
    public int uid;
    public String pkg;
    public String appName;
    public String speedValue;
    public String speedUnit;
}
