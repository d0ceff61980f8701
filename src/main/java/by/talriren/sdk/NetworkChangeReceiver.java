package by.talriren.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calderix.EventQueue;
import com.calderix.event.Event;

/**
 * Tells the game whether the device is online each time connectivity changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		EventQueue.pushEvent(new WeebyNetworkChangeEvent(info != null && info.isConnected()));
	}

	public static class WeebyNetworkChangeEvent extends Event {
		protected boolean isOnline;

		public WeebyNetworkChangeEvent(boolean isOnline) {
			super("WeebyNetworkChange");
			this.isOnline = isOnline;
		}
	}
}
