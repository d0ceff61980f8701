package by.talriren.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Device {
	/**
	 * The SIM's country as TelephonyManager gives it, in lower case (e.g. "gb").
	 */
	public static String requestCountryIso(Context context) {
		return telephony(context).getSimCountryIso();
	}

	/**
	 * The line's own number, or null when the SIM doesn't hold it.
	 */
	public static String requestPhoneNumber(Context context) {
		return telephony(context).getLine1Number();
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
