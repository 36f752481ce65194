package cn.telmelin.com.telmelin.calibrate.cloud;

/** One received SMS: from the inbox (id set) or from an SMS_RECEIVED broadcast (id 0). */
public class SmsRecord {
    public int id;
    public String address;
    public String serviceCenter;
    public String body;
}
