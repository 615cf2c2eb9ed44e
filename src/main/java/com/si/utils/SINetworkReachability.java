/*
 * Reports connectivity from static state, and setContext must be called first or every query
 * returns NotReachable. getReachability scans all networks: a connected WIFI entry counts as WiFi,
 * and a connected MOBILE entry counts as cellular and refreshes the speed flags through
 * updateNetworkType. A cellular link of 3G or faster also counts as WiFi and ends the scan. Each
 * connected network found records its type and subtype in mNetworkType for getLastNetworkType.
 */
package com.si.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SINetworkReachability {
    public static enum SINetworkStatus {
        NotReachable,
        ReachableViaWiFi,
        ReachableViaGPRS,
        ReachableViaWiFiAndGPRS
    }

    private static Context _context;
    /**
     * Written only by updateNetworkType, which runs for connected MOBILE entries. The values
     * persist between scans.
     */
    private static boolean mIsCellularConnection;
    private static boolean mIsAtLeast3G;
    private static boolean mIsAtLeast4G;
    private static boolean mIsRoaming;
    /**
     * Set to "type:<type>_subtype:<subtype>" for the last connected entry scanned. If a scan finds
     * nothing connected, the previous value is kept.
     */
    private static String mNetworkType;

    public static void setContext(Context aContext) {
        _context = aContext;
    }

    public static boolean hasContext() {
        return _context != null;
    }
    
    /**
     * Also true for a 3G-or-faster cellular link, because getReachability reports that link as
     * WiFi.
     */
    public static boolean isWifiEnabled() {
        SINetworkStatus status = getReachability();
        return (status == SINetworkStatus.ReachableViaWiFi ||
                status == SINetworkStatus.ReachableViaWiFiAndGPRS);
    }

    public static SINetworkStatus getReachability() {
    	if (_context != null) {        
    		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		boolean haveConnectedWifi = false;
    		boolean haveConnectedMobile = false;
    		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    		// Entries are taken in the order the system returns them, which decides which
    		// connected network ends up in mNetworkType.
    		for (NetworkInfo ni : netInfo) {
    			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
    				if (ni.isConnected()) {
    					haveConnectedWifi = true;
    	    			mNetworkType = "type:" + ni.getType() + "_subtype:" + ni.getSubtype();
    				}
                }
    			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
    				if (ni.isConnected()) {
    					haveConnectedMobile = true;
    	    			mNetworkType = "type:" + ni.getType() + "_subtype:" + ni.getSubtype();
    	    			updateNetworkType(ni.getType(), ni.getSubtype());
    	                // a fast enough cellular connection counts as WiFi
    	                if (mIsCellularConnection && mIsAtLeast3G) {
    	                    haveConnectedWifi = true;
    	                    Log.d("getReachability", "3g found!!");
    	                    break;
    	                }
    				}
    			}
            }

    		// Maps the two findings to a status: WiFi plus mobile gives ReachableViaWiFiAndGPRS,
    		// WiFi alone gives ReachableViaWiFi, mobile alone gives ReachableViaGPRS, and neither
    		// gives NotReachable.
    		return haveConnectedWifi ?
                    (haveConnectedMobile ? SINetworkStatus.ReachableViaWiFiAndGPRS : SINetworkStatus.ReachableViaWiFi)
                            : (haveConnectedMobile ? SINetworkStatus.ReachableViaGPRS : SINetworkStatus.NotReachable);
    	}
        
        return SINetworkStatus.NotReachable;
    }

    public static String getLastNetworkType() {
        return mNetworkType;
    }

    /**
     * Sets the cellular and speed flags from a connection type and its telephony subtype.
     */
    private static void updateNetworkType(int type_network, int subType_network) {
        switch (type_network) {
            case ConnectivityManager.TYPE_MOBILE:
                mIsCellularConnection = true;
                switch (subType_network) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        mIsAtLeast3G = false;
                        mIsAtLeast4G = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        mIsAtLeast3G = true;
                        mIsAtLeast4G = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        mIsAtLeast3G = true;
                        mIsAtLeast4G = true;
                        break;
                    // An unlisted mobile subtype is not counted as cellular, so it can never be
                    // promoted to WiFi.
                    default:
                        mIsCellularConnection = false;
                        mIsAtLeast3G = false;
                        mIsAtLeast4G = false;
                        break;
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_BLUETOOTH:
            case ConnectivityManager.TYPE_ETHERNET:
                mIsCellularConnection = false;
                mIsAtLeast3G = false;
                mIsAtLeast4G = false;
                break;
            // WiMAX counts as a cellular link with 4G speed.
            case ConnectivityManager.TYPE_WIMAX:
                mIsCellularConnection = true;
                mIsAtLeast3G = true;
                mIsAtLeast4G = true;
                break;
            // Unknown connection types leave the previous flag values unchanged.
            default:
                break;
        }
    }
}
