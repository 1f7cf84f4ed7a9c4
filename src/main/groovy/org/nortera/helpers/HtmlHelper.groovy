/*
 * HTML and XML text helpers.
 */
package org.nortera.helpers

class HtmlHelper {

    static String cdataWrapper(String text) {
        '<![CDATA[' + text + ']]>'
    }
}
