package cn.telmelin.com.telmelin.calibrate.location;

/** A row of the calib database's province table. */
public class Province {
    private final int id;
    private final String name;

    public Province(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
