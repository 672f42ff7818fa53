package org.talend.transform.dataflow;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

	private static final String BUNDLE_NAME = "org.talend.transform.dataflow.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded when the class initializes, so a missing bundle makes every getMessage
	 * call fail.
	 */
	private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * This method will return message for given messageKey with arguments
	 * applied in the messages
	 * 
	 * @param msgId
	 * @param args
	 * @return
	 */
	public static String getMessage(String msgId, Object... args) {
		return getString(msgId, MESSAGE_BUNDLE, args);
	}
}
