/*
 * Makes 'jira' the default application of the Atlassian Selenium helper it extends.
 */
package org.nortera.atlassian.helpers

import org.nortera.plugin.Gint

class SeleniumHelperForJira extends SeleniumHelperForAtlassian {

    SeleniumHelperForJira(Gint gint) {
        super(gint)
    }

    @Override
    String getDefaultApplication() {
        return 'jira'
    }
}
