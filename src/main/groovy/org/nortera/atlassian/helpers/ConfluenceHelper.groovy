/*
 * Confluence helper: the space and parent page used when a macro task names none, whether macros
 * are Connect add-on macros, the id of the Connect content element, and the Confluence client.
 */
package org.nortera.atlassian.helpers

import org.nortera.plugin.Gint

class ConfluenceHelper extends AtlassianHelper {

  ConfluenceHelper(Gint gint) {
    super(gint, 'confluence')
  }

  /** Whether macros are Connect add-on macros, from the 'isConnect' parameter; off by default. */
  boolean getIsConnect() {
    helper.isParameterTrue('isConnect')
  }

  /** The 'space' parameter, else the construct name without blanks in upper case. */
  String getSpaceKey() {
    helper.getParameterValue('space') ?: gint.getConstructName().replace(' ', '').toUpperCase()
  }

  String getParent() {
    helper.getParameterValue('parent') ?: 'Home'
  }

  String getConnectContentId() {
    helper.getParameterValue('connectContentId') ?: 'connect-content'
  }

  String getCli(def inCli = null) {
    helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'confluenceCli', 'acli confluence')
  }
}
