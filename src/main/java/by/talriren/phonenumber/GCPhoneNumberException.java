package by.talriren.phonenumber;

public class GCPhoneNumberException  extends Exception{
	/**
	 * Holds the error type and both numbers. No message is set.
	 */
	private ExceptionContext context;

	public GCPhoneNumberException(ErrorType errorType, GCPhoneNumber device, GCPhoneNumber contact) {
		this.context = new ExceptionContext(errorType, device, contact);
	}
	
	/**
	 * Wraps the raw device string without parsing it. A null string becomes "0000000", so building
	 * this cannot fail on format.
	 */
	public GCPhoneNumberException(ErrorType errorType, String deviceNumber) {
		this.context = new ExceptionContext(errorType, new GCPhoneNumber(deviceNumber), null);
	}
	
	static class ExceptionContext {
		private ErrorType errorType;
		@SuppressWarnings("unused")
		private GCPhoneNumber device;
		@SuppressWarnings("unused")
		private GCPhoneNumber contact;
		
		public ExceptionContext(ErrorType errorType, GCPhoneNumber device, GCPhoneNumber contact) {
			this.errorType = errorType;
			this.device = device;
			this.contact = contact;
		}
	}
	public enum ErrorType {
		DEVICE_NUMBER_PARSE_ERROR, 
		PARSE_ERROR, 
		PARSE_ERROR_LEADING_PLUS, 
		NOT_POSSIBLE_FOR_DEVICE_COUNTRY, 
		INVALID_FOR_DEVICE_COUNTRY, 
		TOO_SHORT, 
		UNRECOGNIZED_NUMBER
	}
}
