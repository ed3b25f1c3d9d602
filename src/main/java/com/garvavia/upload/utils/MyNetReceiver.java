/*
 * Shows a centered short toast when connectivity changes: Wi-Fi, ethernet or mobile when a network
 * is available, or a disconnect notice otherwise. One toast is reused, so quick changes replace
 * its text instead of stacking.
 */
package com.garvavia.upload.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class MyNetReceiver extends BroadcastReceiver {

	private ConnectivityManager mConnectivityManager;
	private NetworkInfo netInfo;
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		mContext = context;
		// Only connectivity broadcasts are handled; any other action does nothing.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			netInfo = mConnectivityManager.getActiveNetworkInfo();
			//网络不为空，且网络可连接
			if (netInfo != null && netInfo.isAvailable()) {
				netInfo.getTypeName();
				// Available networks of any other type show no toast.
				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					toSetToast(context, "已切换到无线网络");
				} else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
					toSetToast(context, "已切换到有线网络");
				} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					toSetToast(context, "已切换到移动网络");
				}
			} else {
				toSetToast(context, "网络已断开，请检查网络");
			}
		}
	}

	private Toast mToast = null;

	// 防止toast反复出现
	public void toSetToast(Context context, String ss) {
		if (context == null || TextUtils.isEmpty(ss)) {
			return;
		}
		// The toast is made once, with the first context it gets; later calls only change its
		// text, so a new notice replaces the one on screen.
		if (mToast == null) {
			mToast = Toast.makeText(context, ss, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(ss);
		}
		mToast.setGravity(Gravity.CENTER, 0, 0);

		mToast.show();
	}
}
