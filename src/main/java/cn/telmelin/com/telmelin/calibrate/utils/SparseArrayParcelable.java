package cn.telmelin.com.telmelin.calibrate.utils;

import android.util.SparseArray;

/**
 * Rows of the calib database keyed by their id, in id order.
 */
public class SparseArrayParcelable<T> extends SparseArray<T> {
}
