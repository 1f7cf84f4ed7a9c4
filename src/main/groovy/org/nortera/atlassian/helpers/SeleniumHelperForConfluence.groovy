/*
 * Selenium helper for Confluence: opens a page by space and title and enters the iframe that a
 * Connect macro renders in.
 */
package org.nortera.atlassian.helpers

import org.nortera.plugin.Gint
import org.openqa.selenium.By
import org.openqa.selenium.WebElement

class SeleniumHelperForConfluence extends SeleniumHelperForAtlassian {

    SeleniumHelperForConfluence(Gint gint) {
        super(gint)
    }

    /** Opens the page of the title in the space, by default the Confluence helper's space. */
    boolean gotoPage(Map parameters) {
        String space = parameters.space ?: gint.getConfluenceHelper().getSpaceKey()
        String title = URLEncoder.encode(parameters.title.toString(), 'UTF-8').replace('+', '%20')
        gotoUrl("${getBaseUrl()}/display/${space}/${title}", parameters.throwException == true)
    }

    /** Switches to the first iframe of the page and gives it, or null when the page has none. */
    WebElement switchToConnectMacroFrame(Map parameters) {
        WebElement frame = getDriver().findElements(By.tagName('iframe')).find()
        if (frame != null) {
            getDriver().switchTo().frame(frame)
        }
        frame
    }
}
