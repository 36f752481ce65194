package cn.telmelin.com.telmelin.calibrate.operator;

/**
 * Operator types as LocationResolver.getOperatorType gives them (1 mobile, 2 unicom, 3 telecom),
 * with the names the SIM info screen stores; 0 is unknown.
 */
public class OperatorCodes {
    public static final String[] NAMES = {"中国移动", "中国联通", "中国电信"};

    public static int lookup(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    public static String lookupName(int type) {
        return type >= 1 && type <= NAMES.length ? NAMES[type - 1] : null;
    }
}
