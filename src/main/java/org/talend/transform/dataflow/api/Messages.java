/*
 * Looks up localized messages from the messages bundle, loaded once for the default locale when
 * the class initializes, and formats them with MessageFormat when arguments are given.
 */
package org.talend.transform.dataflow.api;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	private static final String BUNDLE_NAME = "org.talend.transform.dataflow.api.messages"; //$NON-NLS-1$

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());

	private Messages() {
	}

	public static String getString(final String key, final Object... args) {
		try {
			String pattern = BUNDLE.getString(key);

			// Without arguments the raw pattern is returned, so MessageFormat quoting is not
			// processed.
			if (args == null || args.length == 0) {

				return pattern;
			} else {
				MessageFormat msgFormat = new MessageFormat(pattern);

				return msgFormat.format(args);
			}

		} catch (MissingResourceException e) {
			// A missing key yields "!key!" instead of an exception.
			return '!' + key + '!';
		}
	}
}
