package by.talriren.phonenumber;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class GCPhoneNumberUtil {
	private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	private GCPhoneNumber deviceNumber;

	/**
	 * If the device number fails to parse or validate, deviceNumber is left null instead of
	 * throwing. After that, only numbers with a leading '+' convert.
	 */
	public GCPhoneNumberUtil(String rawNumber, String countryIso) throws GCPhoneNumberException {
		try {
			this.deviceNumber = new GCPhoneNumber(rawNumber, countryIso);
		} catch (IllegalArgumentException e) {
			this.deviceNumber = null;
		} catch (NullPointerException npe) {
			this.deviceNumber = null;
		}
	}

	public String toE164(String rawNum) throws GCPhoneNumberException {
		// This check comes first so that charAt(0) in hasLeadingPlus always has a character.
		if(rawNum==null||rawNum.length()<3){
			throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.TOO_SHORT, deviceNumber, new GCPhoneNumber(rawNum));
		}
		String s;
		if (hasLeadingPlus(rawNum)) {
			s=parseAsLeadingPlus(rawNum, PhoneNumberUtil.PhoneNumberFormat.E164);
		} else if (deviceNumber == null) {
			throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.UNRECOGNIZED_NUMBER, deviceNumber, new GCPhoneNumber(rawNum));
		} else if(possibleInDeviceCountry(rawNum) == false){
			throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.NOT_POSSIBLE_FOR_DEVICE_COUNTRY, deviceNumber, new GCPhoneNumber(rawNum));
		}else if (validInDeviceCountry(rawNum)) {
			s=parseAsSameCountry(rawNum, PhoneNumberUtil.PhoneNumberFormat.E164);
		} else if (validInDeviceCountry(deviceNumber.getAreaCode() + rawNum)) {
			s=parseAsSameCountry(deviceNumber.getAreaCode() + rawNum, PhoneNumberUtil.PhoneNumberFormat.E164);
		} else {
			throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.UNRECOGNIZED_NUMBER, deviceNumber, new GCPhoneNumber(rawNum));
		}
		return s;
	}

	/**
	 * Returns null while no device number has been parsed. getAreaCode behaves the same way.
	 */
	public String getCountryCode(){
		String countryCode=null;
		if(deviceNumber!=null){
			countryCode=deviceNumber.getCountryCode();
		}
		return countryCode;
	}
	public String getAreaCode(){
		String areaCode=null;
		if(deviceNumber!=null){
			areaCode=deviceNumber.getAreaCode();
		}
		return areaCode;
	}

	
	private boolean hasLeadingPlus(String rawNum) {
		return rawNum.charAt(0) == '+';
	}

	private String parseAsLeadingPlus(String rawNum, PhoneNumberUtil.PhoneNumberFormat format) throws GCPhoneNumberException {
		Phonenumber.PhoneNumber number;
		try {
			// No default region is given, so the country code comes from the '+' prefix.
			number = phoneUtil.parse(rawNum, null);
		} catch (NumberParseException e) {
			throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.PARSE_ERROR_LEADING_PLUS, deviceNumber, new GCPhoneNumber(rawNum));
		}
		try{
			if (phoneUtil.isValidNumber(number)) {
				return phoneUtil.format(number, format);
			}
		} catch (NullPointerException npe) {}
		throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.INVALID_FOR_DEVICE_COUNTRY, deviceNumber, new GCPhoneNumber(rawNum));
	}

	private String parseAsSameCountry(String rawNum, PhoneNumberUtil.PhoneNumberFormat format) throws GCPhoneNumberException {
		Phonenumber.PhoneNumber number = null;
		if (deviceNumber != null) {
			try {
				number = phoneUtil.parse(rawNum, deviceNumber.getCountryIso());
			} catch (NumberParseException e) {
				throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.PARSE_ERROR, deviceNumber, new GCPhoneNumber(rawNum));
			}
		}
		if (number != null && phoneUtil.isValidNumber(number)) {
			return phoneUtil.format(number, format);
		} else {
			throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.INVALID_FOR_DEVICE_COUNTRY, deviceNumber, new GCPhoneNumber(rawNum));
		}
	}
	
	private boolean possibleInDeviceCountry(String rawNum){
		boolean isPossible=false;
		if(deviceNumber!=null){
			isPossible = phoneUtil.isPossibleNumber(rawNum,deviceNumber.getCountryIso());
		}
		return isPossible;
	}

	private boolean validInDeviceCountry(String rawNum) {
		boolean isValid=false;
		if (deviceNumber != null) {
				Phonenumber.PhoneNumber number;
				try {
					number = phoneUtil.parse(rawNum, deviceNumber.getCountryIso());
					if(number!=null){
						isValid=phoneUtil.isValidNumber(number);
					}
				} catch (NumberParseException npe) {
				}
		}
		return isValid;
	}
	
	@Override
	public String toString() {
		// Returns null when the device number did not parse.
		String val=null;
		if(deviceNumber!=null){
			val=deviceNumber.toString();
		}
		return val;
	}

	public static void main(String[] args) throws GCPhoneNumberException {
		System.out.println(new GCPhoneNumber("00 1 555 010 0123", "GB").toString());
	}

	/**
	 * Takes in a string, and extracts only the digits, returning a fresh
	 * string.
	 */
	public String sanitize(String number) {
		// For example, "+1 (555) 010" gives "1555010", and null gives "".
		if (number == null) {
			return "";
		} else {
			StringBuilder sanitizedString = new StringBuilder(16);
			for (int i = 0; i < number.length(); i++) {
				char c = number.charAt(i);
				if (Character.isDigit(c)) {
					sanitizedString.append(c);
				}
			}
			return sanitizedString.toString();
		}
	}

}
