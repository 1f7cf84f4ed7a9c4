/*
 * Slack helper: the client helper registered under 'slack' with its client.
 */
package org.nortera.atlassian.helpers

import org.nortera.plugin.Gint

class SlackHelper extends JsapHelper {

  SlackHelper(Gint gint) {
    super(gint, 'slack')
  }

  String getCli(def inCli = null) {
    helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'slackCli', 'acli slack')
  }
}
