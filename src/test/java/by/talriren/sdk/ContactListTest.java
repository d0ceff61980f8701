package by.talriren.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.calderix.plugin.plugins.WeebyPlugin;
import com.mivovel.kittyninjabeta3.Apps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
	/** The contacts provider: Ann has two numbers and an e-mail address, Bob a number too short. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(projection);
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				rows.addRow(new Object[] { "ann", "Ann", "(201) 555-0123" });
				rows.addRow(new Object[] { "ann", "Ann", "555-0199" });
				rows.addRow(new Object[] { "bob", "Bob", "12" });
			} else {
				rows.addRow(new Object[] { "ann", "Ann", "ann@example.com" });
			}
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void deliversContactsWithNormalisedNumbers() throws Exception {
		Activity game = Apps.start();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		TelephonyManager phone = game.getSystemService(TelephonyManager.class);
		shadowOf(phone).setSimCountryIso("us");
		shadowOf(phone).setLine1Number("201-555-0100");
		WeebyPlugin.get().readContactList("{}");
		assertEquals("[{\"lookup\":\"ann\",\"numbersList\":[\"2015550123\",\"5550199\"],"
				+ "\"digitsMD5List\":[\"64fbf829fe4f12d2bddd094656f4ba0c\",\"f0fed53548bb10c9962ad537402c8a51\"],"
				+ "\"e164sList\":[\"+12015550123\",\"+12015550199\"],"
				+ "\"e164sMD5List\":[\"2d7c731a4fe544062ee0134ca527cc6c\",\"daa358c00531698e8f625b7ebf4483e1\"],"
				+ "\"emailsList\":[\"ann@example.com\"],\"name\":\"Ann\"},"
				+ "{\"lookup\":\"bob\",\"numbersList\":[\"12\"],\"digitsMD5List\":[\"c20ad4d76fe97759aa27a0c99bff6710\"],"
				+ "\"e164sList\":[],\"e164sMD5List\":[],\"emailsList\":[],\"name\":\"Bob\"}]",
				Apps.awaitEvent("WeebyContactList").getJSONArray("contacts").toString());
	}
}
