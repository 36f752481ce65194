package cn.telmelin.com.telmelin;

import cn.telmelin.com.telmelin.bean.FlowData;

import java.util.Comparator;

public class FlowDataDateComparator implements Comparator {

    public FlowDataDateComparator() {
    }

    /**
     * Both arguments must be FlowData; any other type throws ClassCastException.
     */
    public int compare(Object obj, Object obj1) {
        return a((FlowData)obj, (FlowData)obj1);
    }

    /**
     * Negating flips the sign of every result and keeps ties at 0.
     */
    public int a(FlowData flowdata, FlowData flowdata1) {
        String s = flowdata.getDate();
        String s1 = flowdata1.getDate();
        //Reverse the result of compare() in MainActivity; the dates are yyyyMMdd keys as text.
        return MainActivity.compare(Long.parseLong(s), Long.parseLong(s1)) * -1;
    }
}
