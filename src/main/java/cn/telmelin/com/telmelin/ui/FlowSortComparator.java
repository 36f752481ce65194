/*
 * Orders FlowData rows for FlowAdapter by the figure that the adapter's sortType selects. sortType
 * is read on every comparison, so a changed sort type applies to the next sort.
 */
package cn.telmelin.com.telmelin.ui;

import java.util.Comparator;

import cn.telmelin.com.telmelin.bean.FlowData;

/**
 * Largest first, by the adapter's sortType: 1 foreground, 2 background, otherwise total bytes.
 */
class FlowSortComparator implements Comparator<FlowData> {

    final FlowAdapter adapter;

    FlowSortComparator(FlowAdapter adapter) {
        this.adapter = adapter;
    }

    public int compare(FlowData lhs, FlowData rhs) {
        // rhs is passed first, which reverses compareFlow's order of the two figures.
        return FlowAdapter.compareFlow(figure(rhs), figure(lhs));
    }

    private long figure(FlowData data) {
        switch (adapter.sortType) {
            case 1:
                return data.getForeFlow();
            case 2:
                return data.getBackgroundBytes();
            default:
                return data.getTotalBytes();
        }
    }
}
