/*
 * Orders Integers from largest to smallest by swapping the operands of compareTo. For example, 5
 * sorts before 3.
 */
package cn.telmelin.com.telmelin;

import java.util.Comparator;

class DescendingIntComparator implements Comparator<Integer> {
	final MonthActivity	activity;

	DescendingIntComparator(MonthActivity activity) {
		this.activity = activity;
	}

	public int compare(Integer lhs, Integer rhs) {
		return rhs.compareTo(lhs);
	}
}
