/*
 * Builds Jira project setup and teardown task definitions, checks whether a Jira server can be
 * reached, and extracts issue keys and page tokens from text. The project name is stored on the
 * shared Gint object as its construct name. The project key is derived from that name once and
 * then cached here. Server checks and issue queries shell out to a CLI command, resolved through
 * getCli or the command generator helper, and parse its text output into maps. The static search
 * methods are pure regex helpers that need no instance.
 */
package org.nortera.atlassian.helpers

import org.nortera.helpers.Helper
import org.nortera.helpers.ParallelHelper
import org.nortera.plugin.Gint
import org.nortera.tasks.GintTask

import java.util.regex.Matcher

@SuppressWarnings("GroovyUnusedDeclaration")
class JiraHelper extends AtlassianHelper {

  /**
   * Null until first read or explicitly set; getProjectKey fills it lazily.
   */
  protected String projectKey

  JiraHelper(Gint gint, String name) {
    super(gint, name)
  }

  JiraHelper(Gint gint) {
    this(gint, 'jira')
  }

  /**
   * Reads and writes the construct name on the shared gint object, so renaming the project renames
   * the construct.
   */
  String getProjectName() {
    return gint.constructName
  }

  void setProjectName(String value) {
    gint.constructName = value
  }

  String getProjectKey() {
    // Derived only once, e.g. "My Project" becomes "MYPROJECT"; a later setProjectName does not
    // change an already cached key.
    if (projectKey == null)
      projectKey = projectName.replace(' ', '').toUpperCase()

    return projectKey
  }

  void setProjectKey(projectKey) {
    this.projectKey = projectKey
  }

  void limitProjectKey(int size = 10) {
    // Replaces the cached key with the abbreviated form, so every later task map uses the
    // shortened key.
    setProjectKey(Helper.abbreviateText(getProjectKey(), size))
  }

  GintTask addCreateProjectTask(Map map = null) {
    gint.taskHelper.addSetUp(getCreateProjectTaskMap(map))
  }

  Map<String, Object> getCreateProjectTaskMap(Map map = null) {
    // Accepts either spelling of postFix; it falls back to an empty string so the concatenations
    // below never add "null".
    def postFix = map?.postFix ?: map?.postfix ?: ''
    // An explicit project wins over postFix, e.g. [postFix: '2'] gives 'createProject2' and
    // [project: 'ABC'] gives 'createProjectABC'.
    def name = 'createProject' + (map?.project ?: postFix)

    // tearDown turns the name into the deleteProject task name that getDeleteProjectTaskMap builds
    // for the same map. Caller parameters are added last, so they override name and lead.
    // cmdGenerator is included only when truthy.
    [
        action           : 'createProject',
        name             : name,
        level            : map?.level,
        dependsOn        : map?.dependsOn ?: map?.depends ?: null,
        mustRunAfter     : map?.mustRunAfter ?: map?.mustRunAfter ?: null,
        ignoreDependsResult: map?.ignoreDependsResult ?: false,
        project          : map?.project ?: getProjectKey() + postFix,
        parameters       : [
            name: map?.project ?: getProjectName() + postFix,
            lead: 'automation'
        ] + (map?.parameters ?: [:]),
        tearDown         : name.replace('create', 'delete')
    ] + (map?.cmdGenerator ? [cmdGenerator: map?.cmdGenerator] : [:])
  }

  GintTask addDeleteProjectTask(Map map = null) {
    gint.taskHelper.addTearDown(getDeleteProjectTaskMap(map))
  }

  Map<String, Object> getDeleteProjectTaskMap(Map map = null) {
    def postFix = map?.postFix ?: map?.postfix ?: ''

    // The project key is built the same way as in the create map, so the same postFix targets the
    // same project.
    [
        action           : 'deleteProject',
        name             : ('deleteProject' + (map?.project ?: postFix)),
        dependsOn        : map?.dependsOn ?: map?.depends ?: null,
        mustRunAfter     : map?.mustRunAfter ?: map?.mustRunAfter ?: null,
        ignoreDependsResult: map?.ignoreDependsResult ?: false,
        parameters       : [
            project: map?.project ?: getProjectKey() + postFix,
            continue: null,
        ] + (map?.parameters ?: [:])
    ] + (map?.cmdGenerator ? [cmdGenerator: map?.cmdGenerator] : [:])
  }

  @Override
  boolean isServerAvailable(Map parameters = null) {
    String cli = getCli(parameters?.get('cli'))
    Map info = getServerInfo(cli)
    boolean result = info != null
    // Hands the fetched info back through the caller's map so it need not be fetched again.
    if (parameters != null)
      parameters.info = info
    result
  }

  @Override
  Map<String, Object> getServerInfo(Object inCli = null) {
    // A non-Map argument is treated as the cli value itself.
    getServerInfo(inCli instanceof Map ? inCli : [cli: inCli])
  }

  @Override
  Map<String, Object> getServerInfo(Map parameters) {
    Map serverInfo = null
    String cli = getCli(parameters?.get('cli'))
    if (Helper.isNotBlank(cli)) {
      String cmd = cli.trim() + " --action getServerInfo --outputFormat 2 --dateFormat \"${Helper.jsonDateFormatString}\""
      ParallelHelper p = gint.parallelHelper.shell(cmd)
      // Output is read only after the process ends, so the return code and the complete output
      // list are both available.
      int rc = p.end(false)
      List data = p.outList

      // A failed or empty run leaves serverInfo null, which isServerAvailable reports as
      // unavailable.
      if (rc == 0 && data.size() > 0) {
        serverInfo = [:]
        serverInfo.cli = cli
        String string = Helper.listToSeparatedString(list: data, separator: '\n')
        serverInfo.product = Helper.getPrettyFormatValue(string, 'product')
        serverInfo.hosting = Helper.getPrettyFormatValue(string, 'hosting')
        serverInfo.version = Helper.getPrettyFormatValue(string, 'version')
        serverInfo.productIsLicensed = Helper.getPrettyFormatValue(string, 'product is licensed')
        serverInfo.url = Helper.getPrettyFormatValue(string, 'base url')
        serverInfo.title = Helper.getPrettyFormatValue(string, 'title')
        serverInfo.build = Helper.getPrettyFormatValue(string, 'build')
        serverInfo.buildDate = Helper.getPrettyFormatValue(string, 'build date')
        serverInfo.time = Helper.getPrettyFormatValue(string, 'current time')
        serverInfo.timeZone = Helper.getPrettyFormatValue(string, 'time zone')
        serverInfo.connectorVersion = Helper.getPrettyFormatValue(string, 'connector version')
        serverInfo.license = Helper.getPrettyFormatValue(string, 'license information')
        serverInfo.client = Helper.getPrettyFormatValue(string, 'client')
        serverInfo.user = Helper.getPrettyFormatValue(string, 'user')

        // Cloud is detected three ways: the hosting field, the client text, or a version comparing
        // at least "1000".
        serverInfo.isCloud = serverInfo.hosting == 'cloud' || serverInfo.client?.contains('cloud') ||
            Helper.compareSeparatedGreaterThanOrEqual(serverInfo.version?.toString(), "1000")
        serverInfo.isServer = serverInfo.hosting == 'server'
        serverInfo.isDatacenter = serverInfo.hosting == 'datacenter'

        if (serverInfo.url != null) {
          Matcher matcher = serverInfo.url =~ /\S*\/\/[^\/]*(\S*)/
          serverInfo.contextPath = matcher.matches() ? (matcher.group(1) ?: '') : ''
        }

        // Drops fields the output did not contain, so callers see missing keys rather than null
        // values.
        Helper.removeNullValues(serverInfo)

        // The map is still returned here, so the server counts as available even though no product
        // could be parsed.
        if (serverInfo.product == null) {
          p.printOutList()
          addMessage('warning', 'Could not determine server information from the data returned from the request.')
        }
      }
      else if (gint.verbose) {
        p.printOutList()
        p.printErrorList()
      }
    }
    else {
      addMessage('warning', 'Configuration missing: cli and jiraCli properties are blank or not defined.')
    }

    if (gint.verbose) {
      if (serverInfo) {
        helper.log 'serverInfo', serverInfo
        helper.log 'projectKey', getProjectKey()
        helper.log 'projectName', projectName
      }
      else
        helper.log 'cli', cli
    }

    serverInfo
  }

  @Override
  String getCli(Object inCli = null) {
    // An explicit cli wins, then the 'cli' parameter, with 'jiraCli' and 'acli jira' passed as the
    // extended lookup name and default.
    helper.getWithExtendedLookup(
        inCli ? inCli : helper.getParameterValue('cli'),
        'jiraCli', 'acli jira')
  }

  static String getProjectFromIssue(issue) {
    // Returns the prefix of the first key found anywhere, e.g. "see ABC-123" gives "ABC"; a
    // single-letter prefix never matches.
    Matcher matcher = issue =~ /([a-zA-Z][a-zA-Z0-9]+)-\d+/
    matcher.find() ? matcher.group(1) : null
  }

  static String searchForIssueKey(data, int occurrence) {
    String text = data.toString()
    // The lookarounds reject keys glued to word characters or hyphens, e.g. "x-ABC-12" yields
    // nothing while "(ABC-12)" yields "ABC-12".
    Matcher matcher = text =~ /(?<![-\w])([a-zA-Z][a-zA-Z0-9]+-\d+)(?![-\w])/

    int i = 1
    // For occurrence 3 the loop consumes two matches and the final find returns the third; values
    // of 1 or less skip nothing, and running out of matches gives null.
    while (i++ < occurrence && matcher.find()) {} // skip to just before the nth occurrence

    matcher.find() ? matcher.group(1) : null
  }

  static String searchForAtlassianToken(data) {
    // Expects the id and content attributes inside a single meta tag on one line.
    Matcher matcher = data.toString() =~ /<meta id="atlassian-token".*content="([^"]*)">/
    matcher.find() ? matcher.group(1) : null
  }

  static String searchForAtlassianToken(File file) {
    def token = null
    // Keeps the first token found; later lines are still read but ignored.
    file.eachLine {
      if (token == null)
        token = searchForAtlassianToken(it)
    }
    token
  }

  static String searchForIssueKey(data) {
    searchForIssueKey(data, 1)
  }

  /**
   * Runs the getIssueList action and converts the returned rows into a list of maps
   * @param parameters Parameters for this method including:
   * <ul>
   *   <li><b>cli</b> - CLI to use for Jira</li>
   *   <li><b>outputFormat</b> - output format, defaults to 999</li>
   *   <li><b>verbose</b> - log the command and the result</li>
   * </ul>
   *
   * All other parameters are merged into the 'parameters' parameter for the 'getIssueList' action
   *
   * @return list of row maps, empty if the command failed
   */
  List<Map<String, String>> getIssueList(Map parameters) {
    assert parameters != null // getIssueList needs some parameters

    List info = []
    Map cmgMap = [
        action    : 'getIssueList',
        parameters: new HashMap(parameters) + [
            outputFormat: parameters.outputFormat ?: '999', quiet: null
        ]
    ]
    if (cmgMap.parameters instanceof Map) {
      cmgMap.parameters.remove('verbose')
      cmgMap.parameters.remove('cmdGenerator')
    }
    def cmd = gint.cmdGeneratorHelper.getCmdForJira(parameters.cli ?: gint.cmdGeneratorHelper.getCli('jira', parameters), cmgMap)
    ParallelHelper p = helper.runCmd(cmd: cmd, returnParallel: true, verbose: parameters.verbose == true)
    // A non-zero return code leaves the result as the empty list.
    if (p.returnCode == 0) {
      List list = []
      // Blank rows are skipped; each remaining row is split as CSV before the row list is turned
      // into maps.
      p.outList.each { row ->
        if (helper.isNotBlank(row))
          list << helper.csvDataAsList(data: row)
      }
      info = helper.convertRowListToMapList(list)
    }

    if (gint.verbose || parameters.verbose == true)
      helper.log 'info', info

    return info
  }

}
