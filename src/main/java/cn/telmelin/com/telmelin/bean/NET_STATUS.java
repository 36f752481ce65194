/*
 * Names the kind of network in use and, for mobile, sorts the system's network type code into a
 * generation. getSupType asks the system, through NetworkUtil and the application context, only
 * when the value is MOBILE. The static toMobileStatus does the mapping, so it can also be applied
 * to a type code obtained elsewhere.
 */
package cn.telmelin.com.telmelin.bean;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.util.NetworkUtil;

/**
 * 当前网络类型: WIFI, MOBILE (手机网络), NO (无网络).
 */
public enum NET_STATUS {
    WIFI, MOBILE, NO;

    /** 手机网络的制式. */
    public enum MOBILE_STATUS {
        /**
         * UNKNOW covers mobile type codes outside the lists below. NO is used for anything that is
         * not mobile.
         */
        _2G, _3G, _4G, UNKNOW, NO
    }

    /**
     * The mobile generation of the network in use now, read from the system; NO for anything but
     * MOBILE.
     */
    public MOBILE_STATUS getSupType() {
        // For WIFI and NO the system is not queried at all.
        if (this != MOBILE) {
            return MOBILE_STATUS.NO;
        }
        return toMobileStatus(NetworkUtil.getMobileNetworkType(GApplication.getContext()));
    }

    /** Maps a TelephonyManager.NETWORK_TYPE_* value; 5G (NR) counts with 4G. */
    public static MOBILE_STATUS toMobileStatus(int networkType) {
        // For example, NETWORK_TYPE_HSPAP falls in the second group and gives _3G. NETWORK_TYPE_NR
        // gives _4G, and NETWORK_TYPE_UNKNOWN reaches the default and gives UNKNOW.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return MOBILE_STATUS._2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return MOBILE_STATUS._3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN (mobile service carried over Wi-Fi) is counted with 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return MOBILE_STATUS._4G;
            default:
                return MOBILE_STATUS.UNKNOW;
        }
    }
}
