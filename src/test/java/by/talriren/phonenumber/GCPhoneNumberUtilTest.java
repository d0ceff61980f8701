package by.talriren.phonenumber;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCPhoneNumberUtilTest {
	@Test
	public void convertsNumbersToE164() throws Exception {
		GCPhoneNumberUtil util = new GCPhoneNumberUtil("201-555-0100", "US");
		assertEquals("+447400123456", util.toE164("+44 7400 123456"));
		assertEquals("+12015550123", util.toE164("(201) 555-0123"));
		assertEquals("+12015550199", util.toE164("555-0199"));
		assertEquals("15550123", util.sanitize("+1 (555) 0123"));
	}

	@Test
	public void refusesNumbersItCannotConvert() throws Exception {
		GCPhoneNumberUtil util = new GCPhoneNumberUtil("201-555-0100", "US");
		// too short, unrecognised, invalid with "+", not possible in the device's country
		for (String number : new String[] { "12", "123-4567", "+1 000 000 0000", "1234567890123456" }) {
			try {
				util.toE164(number);
				fail(number);
			} catch (GCPhoneNumberException e) {
			}
		}
		// without a device number only "+" numbers convert
		util = new GCPhoneNumberUtil(null, "US");
		assertEquals("+12015550123", util.toE164("+1 201 555 0123"));
		try {
			util.toE164("(201) 555-0123");
			fail();
		} catch (GCPhoneNumberException e) {
		}
	}
}
