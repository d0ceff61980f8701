package by.talriren.sdk;

import android.app.Activity;

public class ContactList {
	public static void initialize(Activity activity) {
	}

	public static void readContactList() {
	}
}
