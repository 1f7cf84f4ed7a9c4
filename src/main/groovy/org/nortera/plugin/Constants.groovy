/*
 * Constants shared by the Gint framework and its plug-ins.
 */
package org.nortera.plugin

class Constants {
    /** Line separator used when joining lines such as a task's standard input. */
    public static final String EOL = '\n'
    /** Name of the GintTask property that holds the user's task map. */
    public static final String FIELD_NAME_USER_MAP = 'map'
}
