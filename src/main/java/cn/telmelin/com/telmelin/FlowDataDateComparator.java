package cn.telmelin.com.telmelin;

import cn.telmelin.com.telmelin.bean.FlowData;

import java.util.Comparator;

public class FlowDataDateComparator implements Comparator<FlowData> {

    public FlowDataDateComparator() {
    }

    /**
     * Negating flips the sign of every result and keeps ties at 0.
     */
    public int compare(FlowData lhs, FlowData rhs) {
        //Reverse the result of compare() in MainActivity; the dates are yyyyMMdd keys as text.
        return MainActivity.compare(Long.parseLong(lhs.getDate()), Long.parseLong(rhs.getDate())) * -1;
    }
}
