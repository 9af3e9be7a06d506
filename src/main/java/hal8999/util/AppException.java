/*
 * Checked exception whose message is built by the Utils formatters. Each formatted constructor
 * uses the ERROR template and picks a layout by which of title, message, details, file and cause
 * it gets; only the one-string constructor keeps its text unchanged.
 */
package hal8999.util;

import java.io.File;

public final class AppException extends Exception {
	
	public AppException(String msg) {
		super(msg);
	}

	/**
	 * Unlike the other constructors, this one adds no header: the message is the cause's message
	 * followed by a tab-indented File line.
	 */
	public AppException(Exception e, File file) {
		super(Utils.formatExceptionAtFile(e, file));
	}

	public AppException(String title, String msg, String details) {
		super(Utils.formatLog(Utils.ERROR, title, msg, details));
	}

	public AppException(String title, String msg, String details, File file) {
		super(Utils.formatLogWithFile(Utils.ERROR, title, msg, details, file));
	}

	public AppException(String title, String msg, File file) {
		super(Utils.formatFileLog(Utils.ERROR, title, msg, file));
	}

	public AppException(String title, String msg) {
		super(Utils.formatSimpleLog(Utils.ERROR, title, msg));
	}

	public AppException(String title, Exception e, String details) {
		super(Utils.formatExceptionLog(Utils.ERROR, title, e, details));
	}

	public AppException(String title, Exception e, File file) {
		super(Utils.formatExceptionFileLog(Utils.ERROR, title, e, file));
	}

	public AppException(String title, Exception e) {
		super(Utils.formatExceptionSimpleLog(Utils.ERROR, title, e));
	}

}
