package by.talriren.sdk;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import by.talriren.phonenumber.GCPhoneNumberException;
import by.talriren.phonenumber.GCPhoneNumberUtil;

import com.calderix.EventQueue;
import com.calderix.event.Event;
import com.calderix.logger;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads the device's contacts, with their numbers normalised, and hands them to the game.
 */
public class ContactList {
	private static Activity activity;

	public static void initialize(Activity activity) {
		ContactList.activity = activity;
	}

	/**
	 * Pushes a "WeebyContactList" event holding one Contact per lookup key. A number that does not
	 * convert to E.164 keeps its digits and gets no E.164 entry.
	 */
	public static void readContactList() {
		String iso = Device.requestCountryIso(activity);
		GCPhoneNumberUtil util;
		try {
			// libphonenumber takes upper case region codes only
			util = new GCPhoneNumberUtil(Device.requestPhoneNumber(activity), iso != null ? iso.toUpperCase(Locale.US) : null);
		} catch (GCPhoneNumberException e) {
			logger.log("'ContactList.readContactList'", e);
			return;
		}
		LinkedHashMap<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		Cursor cursor = query(Phone.CONTENT_URI, Phone.NUMBER);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Contact contact = contact(contacts, cursor);
					String number = cursor.getString(2);
					String digits = util.sanitize(number);
					contact.getDialableDigits().add(digits);
					contact.getMD5Digits().add(md5(digits));
					try {
						String e164 = util.toE164(number);
						contact.getE164sList().add(e164);
						contact.getE164sMD5List().add(md5(e164));
					} catch (GCPhoneNumberException e) {
						logger.log("{weeby} no E.164 form for a number of", contact.getLookup());
					}
				}
			} finally {
				cursor.close();
			}
		}
		cursor = query(Email.CONTENT_URI, Email.ADDRESS);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					contact(contacts, cursor).getEmailsList().add(cursor.getString(2));
				}
			} finally {
				cursor.close();
			}
		}
		EventQueue.pushEvent(new WeebyContactListEvent(new ArrayList<Contact>(contacts.values())));
	}

	private static Cursor query(Uri uri, String column) {
		return activity.getContentResolver().query(uri,
				new String[] { Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, column }, null, null, null);
	}

	private static Contact contact(LinkedHashMap<String, Contact> contacts, Cursor cursor) {
		String lookup = cursor.getString(0);
		Contact contact = contacts.get(lookup);
		if (contact == null) {
			contact = new Contact();
			contact.setLookup(lookup);
			contact.setName(cursor.getString(1));
			contacts.put(lookup, contact);
		}
		return contact;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always there
			throw new RuntimeException(e);
		}
	}

	public static class WeebyContactListEvent extends Event {
		protected List<Contact> contacts;

		public WeebyContactListEvent(List<Contact> contacts) {
			super("WeebyContactList");
			this.contacts = contacts;
		}
	}
}
