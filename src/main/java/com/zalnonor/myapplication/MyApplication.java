package com.zalnonor.myapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Application-wide state lives in static fields, which are reset whenever the process restarts.
 */
public class MyApplication extends Application {

	public static String DB_PATH;
	
	public static String id;
	public static String type;
	public static String pageid;
	public static String msg;   

	private ArrayList<Activity> stack;

	@Override
	public void onCreate() {

		super.onCreate();
		DBHelper database = new DBHelper(getApplicationContext());
		database.createDatabaseFile();
		
		stack = new ArrayList<Activity>();
		
		DB_PATH = getApplicationContext().getDatabasePath(DBHelper.DB_NAME)
				.getAbsolutePath();
		
		TelephonyManager telemngr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Reading the device ID requires the READ_PHONE_STATE permission, and without it, or where
		// the platform keeps device ids from apps, a SecurityException is thrown and the id stays
		// unread, as a null one would.
		ConstantCodes.DEVICE_ID=getDeviceId(telemngr);
	}

	/**
	 * The telephony device id, or null where it is refused: without the READ_PHONE_STATE
	 * permission, or where the platform keeps device ids from apps, getDeviceId throws a
	 * SecurityException.
	 */
	public static String getDeviceId(TelephonyManager telephony) {
		try {
			return telephony.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}
	
	/**
	 * Keeps the activity for ClerStack, and lets go of those that have finished since they were
	 * added.
	 */
	public void addActivity(Activity activity) {
        for (Iterator<Activity> it = stack.iterator(); it.hasNext();) {
            if (it.next().isFinishing())
                it.remove();
        }
        stack.add(activity);
    }

    /**
     * Finishes every activity passed to addActivity, in the order it was added, and lets go of
     * them all.
     */
    public void ClerStack() {
        for (Activity activity : stack) {
            activity.finish();
        }
        stack.clear();
    }

	/**
	 * Returns true as soon as it finds a connected Wi-Fi network or a connected mobile network
	 * with a known subtype. An empty network list returns false.
	 */
	public boolean checkNetworkRechability() {
		Boolean bNetwork = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo network : netInfo) {
			int netType = network.getType();
			int netSubType = network.getSubtype();
			if (netType == ConnectivityManager.TYPE_WIFI) {
				bNetwork = network.isConnected();
				if (bNetwork)
					break;
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& netSubType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
				bNetwork = network.isConnected();
				if (bNetwork)
					break;
			} else {
				bNetwork = false;
			}
		}
		return bNetwork;
	}
}
