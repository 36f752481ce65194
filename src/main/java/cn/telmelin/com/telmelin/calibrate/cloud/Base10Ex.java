package cn.telmelin.com.telmelin.calibrate.cloud;

/** The brand code as the request carries it: its decimal digits, "" when no brand is set. */
public class Base10Ex {
    public static String encode(int value) {
        return value <= 0 ? "" : Integer.toString(value);
    }
}
