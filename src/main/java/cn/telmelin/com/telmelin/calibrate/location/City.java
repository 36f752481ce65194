package cn.telmelin.com.telmelin.calibrate.location;

/** A row of the calib database's city table; code is the area code without its leading 0. */
public class City {
    private final int id;
    private final int provinceId;
    private final String name;
    private final int code;

    public City(int id, int provinceId, String name, int code) {
        this.id = id;
        this.provinceId = provinceId;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The dialling area code, such as 020 or 0755. */
    public String getAreaCode() {
        return "0" + code;
    }

    @Override
    public String toString() {
        return name;
    }
}
