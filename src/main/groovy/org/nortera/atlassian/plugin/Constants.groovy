/*
 * Extends the shared plugin constants with this plugin's own identifier.
 */
package org.nortera.atlassian.plugin

class Constants extends org.nortera.plugin.Constants {
	public static final String PLUGIN_ID = 'org.nortera.atlassian'
}
