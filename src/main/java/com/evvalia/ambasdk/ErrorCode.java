/*
 * Integer status codes used by the SDK: 0 is success and every listed failure code is negative,
 * grouped roughly by source (session, JSON, socket, file and device state). An instance wraps one
 * mutable code, which starts at ERROR_CODE_OK unless another value is passed to the constructor.
 */
package com.evvalia.ambasdk;

public class ErrorCode {
	
	public static final int ERROR_CODE_OK = 0;

	public static final int ERROR_CODE_SESSION_START_FAIL = -1;

	public static final int ERROR_CODE_INVALID_TOKEN = -4;

	public static final int ERROR_CODE_MAX_CLNT = -5;

	public static final int ERROR_CODE_JSON_PACKAGE_ERROR = -7;
	public static final int ERROR_CODE_JSON_PACKAGE_TIMEOUT = -8;
	public static final int ERROR_CODE_JSON_SYNTAX_ERROR = -9;

	/**
	 * The larger magnitudes below sit in separate blocks from the small device-state codes, so
	 * each group can be matched as a whole.
	 */
	public static final int ERROR_CODE_PARAMETER_ERROR = -256;

	public static final int ERROR_CODE_JSON_PARSE_ERROR = -8192;

	public static final int ERROR_CODE_SOCKET_CREATE_FAILED = -4096;
	public static final int ERROR_CODE_SOCKET_TIMEOUT = -4608;
	public static final int ERROR_CODE_SOCKET_ERROR = -4609;
	public static final int ERROR_CODE_SOCKET_CONNECT_FAILED = -4352;
	
	public static final int ERROR_CODE_MD5_CHECK_FAILED = -12544;
	
	public static final int ERROR_CODE_FILE_PATH_INVALID = -12288;
	
	public static final int ERROR_CODE_HDMI_INSERTED = -16;
	public static final int ERROR_CODE_NO_MORE_SPACE = -17;
	public static final int ERROR_CODE_CARD_PROTECTED = -18;
	public static final int ERROR_CODE_NO_MORE_MEMORY = -19;
	public static final int ERROR_CODE_PIV_NOT_ALLOWED = -20;
	public static final int ERROR_CODE_SYSTEM_BUSY = -21;
	public static final int ERROR_CODE_APP_NOT_READY = -22;
	public static final int ERROR_CODE_OPERATION_UNSUPPORTED = -23;
	public static final int ERROR_CODE_INVALID_TYPE = -24;
	public static final int ERROR_CODE_INVALID_PARAM = -25;
	public static final int ERROR_CODE_INVALID_PATH = -26;
	
	public static final int ERROR_CODE_INVALID_OPERATION = -14;
	public static final int ERROR_CODE_INVALID_OPTION_VALUE = -13;

	/**
	 * A hex literal with the top bit set is a negative int in Java, so this code stays negative
	 * like the others.
	 */
	public static final int ERROR_CODE_UNKNOWN = 0xFFFF0001;
	
	public ErrorCode() {
		// Delegates so the no-argument form explicitly stores ERROR_CODE_OK.
		this(ERROR_CODE_OK);
	}
	
	public ErrorCode(int code) {
		mErrorCode = code;
	}
	
	/**
	 * The field initializer runs before the constructor body, so the value passed to
	 * ErrorCode(int) overwrites this default.
	 */
	private int				mErrorCode = ERROR_CODE_OK;
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}
}
