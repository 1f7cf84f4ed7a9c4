/*
 * Bitbucket helper that builds project create and delete action maps from the gint construct name.
 * It reads server details by running the CLI's getServerInfo action as a shell command. The
 * resulting map feeds the inherited availability and version checks. A blank CLI, a failing
 * command or empty output gives null.
 */
package org.nortera.atlassian.helpers

import java.util.regex.Matcher

import org.nortera.helpers.Helper
import org.nortera.helpers.ParallelHelper
import org.nortera.plugin.Gint

class BitbucketHelper extends AtlassianHelper {

  /**
   * Holds the key of the Project to be used.
   * If no key is set, it is derived from the project name (the gint constructName).
   */
  protected String projectKey
  /**
   * Create a new BitbucketHelper object.
   */
  BitbucketHelper(Gint gint) {
    super(gint, "bitbucket")
  }

  /**
   * This helps set the project name parameter (projectName)
   */
  String getProjectName() {
    return (gint.getConstructName())
  }

  void setProjectName(String name) {
    gint.setConstructName(name)
  }

  /**
   * This helps set the project key parameter (projectKey)
   */
  String getProjectKey() {
    // The key is derived once and cached: 'My Project' becomes 'MYPROJECT', and later
    // setProjectName calls do not change it; setProjectKey(null) makes the next call derive it
    // again.
    if (null == this.projectKey) {
      this.projectKey = getProjectName().replace(' ', '').toUpperCase()
    }
    return (this.projectKey)
  }

  void setProjectKey(def key) {
    this.projectKey = key
  }

  protected Map<String, Object> getCreateProjectMap(String postFix = '') {
    // With postFix '2' and the name 'My Project', this yields project 'MYPROJECT2', name 'My
    // Project2' and tearDown 'deleteProject2', which pairs with getDeleteProjectMap('2').
    return ([
      'action' : 'createProject',
      'ext'    : postFix,
      'project'  : getProjectKey() + postFix,
      'parameters' : [
        'name' : getProjectName() + postFix,
      ],
      'tearDown' : 'deleteProject' + postFix
    ])
  }

  protected Map<String, Object> getDeleteProjectMap(String postFix = '') {
    return ([
      'action' : 'deleteProject',
      'ext'    : postFix,
      'parameters' : helper.jsapParameter('project', getProjectKey() + postFix)
    ])
  }

  @Override
  Map<String, Object> getServerInfo(def inCli = null) {
    // A Map argument is used as the parameters; any other value, including null, is wrapped as the
    // cli entry.
    getServerInfo(inCli instanceof Map ? inCli : [cli: inCli])
  }

  @Override
  Map<String, Object> getServerInfo(Map parameters) {
    String cli = getCli(parameters?.get('cli'))
    Map info = null

    if (Helper.isNotBlank(cli)) {
      String cmd = "${cli.trim()} --action getServerInfo --outputFormat 2 --dateFormat \"${Helper.getJsonDateFormatString()}\""

      ParallelHelper p = gint.getParallelHelper().shell(cmd)
      // end(false) gives the exit code, and only a zero code with at least one output line is
      // parsed.
      int rc = p.end(false)
      List lines = p.getOutList()

      if (rc == 0 && (lines.size() > 0)) {
        info = [:]
        info.cli = cli
        String text = Helper.listToSeparatedString(list: lines, separator: '\n')
        info.product = Helper.getPrettyFormatValue(text, 'product')
        info.hosting = Helper.getPrettyFormatValue(text, 'hosting')
        info.version = Helper.getPrettyFormatValue(text, 'version')
        info.productIsLicensed = Helper.getPrettyFormatValue(text, 'product is licensed')
        info.url = Helper.getPrettyFormatValue(text, 'base url')
        info.title = Helper.getPrettyFormatValue(text, 'title')
        info.build = Helper.getPrettyFormatValue(text, 'build')
        info.buildDate = Helper.getPrettyFormatValue(text, 'build date')
        info.time = Helper.getPrettyFormatValue(text, 'current time')
        info.timeZone = Helper.getPrettyFormatValue(text, 'time zone')
        info.connectorVersion = Helper.getPrettyFormatValue(text, 'connector version')
        info.license = Helper.getPrettyFormatValue(text, 'license information')
        info.client = Helper.getPrettyFormatValue(text, 'client')
        info.user = Helper.getPrettyFormatValue(text, 'user')
        // isCloud is null when no client value was found, and true only when the client text
        // contains 'cloud'.
        info.isCloud = (info.get('client')?.contains('cloud'))
        info.isServer = (info.get('hosting') == 'server')
        info.isDatacenter = (info.get('hosting') == 'datacenter')

        if (info.get('url') != null) {
          Matcher matcher = (info.get('url') =~ /\S*\/\/[^\/]*(\S*)/)
          info.contextPath = matcher.matches() ? (matcher.group(1) ?: '') : ''
        }

        // Drop the entries whose value could not be determined.
        Helper.removeNullValues(info)

        // Output without a product still returns the partial map, after the output is printed and
        // a warning is added.
        if (info.get('product') == null) {
          p.printOutList()
          addMessage('warning', 'Could not determine server information from the data returned from the request.')
        }
      } else if (gint.getVerbose()) {
        p.printOutList()
        p.printErrorList()
      }
    } else {
      addMessage('warning', 'Configuration missing: cli and bitbucketCli properties are blank or not defined.')
    }
    if (gint.getVerbose()) {
      if (info) {
        helper.log('serverInfo', info)
      } else {
        helper.log('cli', cli)
      }
    }

    info
  }

  @Override
  String getCli(def inCli = null) {
    // A non-empty argument takes precedence over the 'cli' parameter, and the result goes through
    // getWithExtendedLookup with the 'bitbucketCli' key and a default command.
    return (helper.getWithExtendedLookup(inCli ? inCli : helper.getParameterValue('cli'), 'bitbucketCli', 'acli bitbucket'))
  }

}
