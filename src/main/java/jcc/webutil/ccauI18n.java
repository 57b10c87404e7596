package jcc.webutil;

import java.util.ResourceBundle;

/**
 * The web pages' labels: the bundle "ccau" on the classpath, with keys
 * proc.&lt;page&gt;.&lt;imp&gt;.&lt;attr&gt;, supplied by whoever defines the pages.
 */
public class ccauI18n {
	public static final String BUNDLE_NAME = "ccau";

	public static ResourceBundle getResourceBundle() {
		return ResourceBundle.getBundle(BUNDLE_NAME);
	}
}
