package by.talriren.phonenumber;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/*
 * Handles phone numbers.
 */
public class GCPhoneNumber {
	private transient PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	private transient String rawNumber;
	private String rawStringPrefix;
	private Integer rawNumberDigits;
	private String rawNumberFormat;
	private transient Phonenumber.PhoneNumber number;
	private String areaCode;
	private String countryCode;
	private String countryIso;
	
	/**
	 * A null number is replaced by "0000000". The prefix is always five characters. For example,
	 * "123" becomes "00123". Padding spaces are then swapped for zeros, so "1 2" becomes "00102".
	 */
	public GCPhoneNumber(String rawNumber) {
		if(rawNumber==null) rawNumber = "0000000";
		this.rawNumber = rawNumber;
		if (rawNumber.length() > 5) {
			this.rawStringPrefix = rawNumber.substring(0, 5);
		} else {
			this.rawStringPrefix = String.format("%5s", rawNumber).replace(' ', '0');
		}
		this.rawNumberDigits = getNumDigits();
		this.rawNumberFormat = getNumberFormat();
	}
	
	/**
	 * Parse failures surface as IllegalArgumentException. So do numbers that are invalid for their
	 * own country's region.
	 */
	public GCPhoneNumber(String rawNumber, String countryIso) throws IllegalArgumentException{
		this(rawNumber);
		try {
			number = phoneUtil.parse(rawNumber, countryIso);
		} catch (NumberParseException e) {
			throw new IllegalArgumentException();
		}
		// Reject numbers that are not valid for the region of their own country code
		if (!phoneUtil.isValidNumberForRegion(number, phoneUtil.getRegionCodeForCountryCode(number.getCountryCode()))) {
			throw new IllegalArgumentException();
		}
		// These getters fill their fields only while the fields are null, so they must run after
		// number is set.
		this.areaCode = getAreaCode();
		this.countryCode = getCountryCode();
		this.countryIso = getCountryIso();
	}
	
	public String getRawNumber() {
		return this.rawNumber;
	}

	/**
	 * This value is not cached. It needs number, so it only works on instances built with a
	 * region.
	 */
	public String getCountryIso() {
		return phoneUtil.getRegionCodeForCountryCode(number.getCountryCode());
	}

	/**
	 * Returns null when the number was not parsed, and empty when it has no national destination
	 * code.
	 */
	public String getAreaCode() {
		if (number != null && this.areaCode == null) {
			String nationalNumber = phoneUtil.getNationalSignificantNumber(number);
			int areaCodeLength = phoneUtil.getLengthOfNationalDestinationCode(number);
			if (areaCodeLength > 0) {
				this.areaCode = nationalNumber.substring(0, areaCodeLength);
			} else {
				this.areaCode = "";
			}
		}
		return this.areaCode;
	}
	
	public String getCountryCode() {
		if (number != null && this.countryCode == null) {
			this.countryCode = Integer.toString(number.getCountryCode());
		}
		return this.countryCode;
	}
	
	public int getNumDigits() {
		if (rawNumber != null && rawNumberDigits == null) {
			int count = 0;
			for (int i = 0; i < rawNumber.length(); i++) {
				if (Character.isDigit(rawNumber.charAt(i))) {
					count++;
				}
			}
			this.rawNumberDigits = count;
		}
		return this.rawNumberDigits;
	}
	
	public String getNumberFormat() {
		if (rawNumber != null && rawNumberFormat == null) {
			char[] format = new char[rawNumber.length()];
			for (int i = 0; i < rawNumber.length(); i++) {
				char c = rawNumber.charAt(i);
				if (Character.isDigit(c)) {
					format[i] = '_';
				} else {
					format[i] = c;
				}
			}
			this.rawNumberFormat = new String(format);
		}
		return this.rawNumberFormat;
	}
}
