/*
 * Drives a browser through Selenium WebDriver with the HtmlUnit driver. Page addresses start at
 * the base URL given by the parameter '<application>Url' of the default application.
 */
package org.nortera.helpers

import org.nortera.plugin.Gint
import org.openqa.selenium.By
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.htmlunit.HtmlUnitDriver

class SeleniumHelper extends BaseHelper {
    protected WebDriver driver

    SeleniumHelper(Gint gint) {
        super(gint)
    }

    /** Name of the application whose pages this helper opens. */
    String getDefaultApplication() {
        null
    }

    String getBaseUrl() {
        helper.getParameterValue(getDefaultApplication() + 'Url')?.toString()?.replaceAll('/$', '')
    }

    WebDriver getDriver() {
        if (driver == null) {
            driver = new HtmlUnitDriver()
        }
        driver
    }

    /** Opens url; failures throw when throwException is true and otherwise give false. */
    boolean gotoUrl(String url, boolean throwException) {
        try {
            getDriver().get(url)
            return true
        } catch (Exception e) {
            if (throwException) throw e
            helper.log('error', "Unable to open ${url}: ${e.message}")
            return false
        }
    }

    /**
     * The first element found by id, name, css or xpath; null when none is found within wait
     * seconds (checked every half second), after delay milliseconds. visible asks for a
     * displayed element.
     */
    WebElement findElement(Map parameters) {
        By by = parameters.id ? By.id(parameters.id.toString()) : parameters.name ? By.name(parameters.name.toString()) :
                parameters.css ? By.cssSelector(parameters.css.toString()) : By.xpath(parameters.xpath.toString())
        if (parameters.delay) sleep(parameters.delay as long)
        long end = System.currentTimeMillis() + 1000L * (parameters.wait ?: 0 as int)
        while (true) {
            WebElement element = getDriver().findElements(by).find { parameters.visible != true || it.displayed }
            if (element != null || System.currentTimeMillis() >= end) {
                if (element == null && parameters.verbose == true) helper.log('not found', by)
                return element
            }
            sleep(500)
        }
    }
}
