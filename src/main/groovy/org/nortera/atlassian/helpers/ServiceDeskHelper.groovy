/*
 * Service Desk helper: the Atlassian helper registered under 'servicedesk' with its client.
 */
package org.nortera.atlassian.helpers

import org.nortera.plugin.Gint

class ServiceDeskHelper extends AtlassianHelper {

  ServiceDeskHelper(Gint gint) {
    super(gint, 'servicedesk')
  }

  String getCli(def inCli = null) {
    helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'servicedeskCli', 'acli servicedesk')
  }
}
