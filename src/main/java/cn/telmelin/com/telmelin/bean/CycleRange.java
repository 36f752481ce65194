package cn.telmelin.com.telmelin.bean;

/**
 * One billing cycle as two date keys (yyyyMMdd, see CommonUtil), both days included.
 */
public class CycleRange {
    public int start;
    public int end;

    public CycleRange() {
    }

    public CycleRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
