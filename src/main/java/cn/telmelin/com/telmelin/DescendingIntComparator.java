package cn.telmelin.com.telmelin;

import java.util.Comparator;

class DescendingIntComparator implements Comparator {
	final MonthActivity	activity;

	DescendingIntComparator(MonthActivity monthactivity) {
		activity = monthactivity;
	}

	public int compare(Object obj, Object obj1) {
		return a((Integer) obj, (Integer) obj1);
	}

	public int a(Integer integer, Integer integer1) {
		// Swapped operands give descending order, so 5 sorts before 2. A null element throws.
		return integer1.compareTo(integer);
	}
}
