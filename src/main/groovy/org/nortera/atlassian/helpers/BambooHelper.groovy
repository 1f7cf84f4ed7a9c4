/*
 * Supports Bamboo test setup and teardown through a Bamboo command-line client, plus static
 * parsing of Bamboo keys from text. The project key is derived from the Gint construct name and
 * cached, and it becomes the prefix for every project this helper deletes. getServerInfo runs the
 * client's getServerInfo action, parses its labelled output into a map, and returns null when the
 * client is blank or fails. When newProject is true, it then calls
 * getProjectKeyVerifyNewWithDelete, which picks a key and replaces the cached project key with it.
 * The delete helpers only register teardown tasks, so the client runs them later as part of
 * teardown.
 */
package org.nortera.atlassian.helpers

import groovy.transform.CompileStatic

import java.util.regex.Matcher

import org.nortera.helpers.Helper
import org.nortera.helpers.ParallelHelper
import org.nortera.plugin.Gint
import org.nortera.tasks.GintTask

class BambooHelper extends AtlassianHelper {

  /**
   * Stays null until getProjectKey derives it or a setter assigns it; once set, later project name
   * changes no longer affect it.
   */
  protected String projectKey

  BambooHelper( Gint gint ) {
    super( gint, 'bamboo' )
  }

  /**
   * Get the name of the Bamboo project.
   * @return the name of the Bamboo project
   */
  @CompileStatic
  String getProjectName() { gint.constructName }

  /**
   * Set the name of the Bamboo project.
   * @param name the name of the Bamboo project
   */
  @CompileStatic
  void setProjectName( String name ) { gint.constructName = name }

  /**
   * Get the key of the Bamboo project.
   * @return the key of the Bamboo project
   */
  @CompileStatic
  String getProjectKey() {
    if( projectKey == null )
      // Removes spaces and upper-cases the name, for example "My Test" becomes "MYTEST".
      projectKey = projectName.replace(' ', '').toUpperCase()
    projectKey
  }

  /**
   * Set the key of the Bamboo project.
   * @param key the key of the Bamboo project
   */
  @CompileStatic
  void setProjectKey( def key ) { this.projectKey = (String) key }

  /**
   * Shortcut method to add a Bamboo cli task to delete the Bamboo project with
   * a key matching the project key.
   * @param parameters configuration parameters:  a <code>postFix</code>
   *                   postfix is appended to the project key
   * @return the created task
   */
  @CompileStatic
  protected GintTask addDeleteProjectTask( Map parameters = null ) {
    gint.taskHelper.addTearDown( getDeleteProjectMap( parameters ) )
  }

  /**
   * Get the map to pass to the Bamboo cli task to delete the Bamboo project with
   * a key matching the project key.
   * @param parameters configuration parameters:  a <code>postFix</code>
   *                   postfix is appended to the project key
   * @return the created map
   */
  @CompileStatic
  protected Map<String, Object> getDeleteProjectMap( Map parameters = null ) {
    // Accepts either spelling of the key and defaults to an empty string; with key MYTEST and
    // postFix "2", the task deletes project MYTEST2 and uses "2" as its ext.
    def postFix = parameters?.get('postFix') ?: parameters?.get('postfix') ?: ''

    [
        action: 'deleteProject', ext: postFix,
        parameters: [project: getProjectKey() + postFix]
    ]
  }

  /**
   * Shortcut method to add a Bamboo cli task to delete all the Bamboo projects
   * with a key that begin with the project key.
   * @param parameters configuration parameters:
   *                     <ul>
   *                       <li>excludeList - a list with the keys of the
   *                                         projects to not delete.
   *                     </ul>
   * @return the created task
   */
  protected GintTask addDeleteProjectsTask( Map parameters = null ) {
    def excludeList = []
    // Entries are upper-cased so they compare equal to the upper-case project keys read back from
    // the client.
    parameters?.excludeList.each { String entry -> excludeList << entry?.toUpperCase() }

    // Works in two steps: the getProjectList action writes matching keys to the task's output
    // file, then the success closure deletes each listed key.
    gint.taskHelper.addTearDown( [
        name: parameters?.name ?: 'deleteProjects',
        action: 'getProjectList', file: true,
        parameters: [regex: getProjectKey() + '.*', columns: 'key'],
        output: [:],
        successClosure: { GintTask task -> // delete the projects
          def projectLines = helper.readFileToList( task.output.file )

          def projectList = []
          projectLines.each {
            def key = helper.stripQuotes( it, '"' )
            // Skips the "Key" column header line and any excluded key.
            if( (key != 'Key') && (! (key in excludeList)) )
              projectList << key
          }

          helper.log( 'projects to delete', projectList )

          def result = true
          projectList.each { key ->
            def cmd = task.cmd.replace( 'getProjectList',
                                        'deleteProject --project ' + key )
            // runCmd stands on the left of && so every key is still deleted after an earlier
            // failure, while any failure makes the result false.
            result = helper.runCmd( cmd: cmd, log: true ) && result
          }

          return result
        }
    ] )
  }

  @CompileStatic
  @Override
  boolean isServerAvailable( Map parameters = null ) {
    String cli = getCli( parameters?.get('cli') )

    Map info = getServerInfo( cli )

    boolean result = info != null
    // Passes the fetched info back through the caller's map, so callers get the details without a
    // second client call.
    if( parameters != null ) parameters.info = info
    result
  }

  @CompileStatic
  @Override
  Map<String, Object> getServerInfo( def inCli = null ) {
    // Passes a map straight through; any other value, including null, is wrapped as the cli entry.
    getServerInfo( (( inCli instanceof Map ) ? inCli : [cli: inCli]) as Map )
  }

  /**
   * Get server information using the Bamboo cli.
   * @param parameters configuration parameters:  the
   *                   <code>cli</code> parameter specifies the cli command
   * @return a map with meta-information about the Bamboo instance,
   *         or null if <code>cli</code> is null, or the Bamboo cli can not
   *         connect to the Bamboo instance
   */
  @CompileStatic
  @Override
  Map<String, Object> getServerInfo( Map parameters ) {
    String cli = getCli( parameters?.get('cli') )

    Map info = null

    if( Helper.isNotBlank( cli ) ) {
      // Output format 2 gives labelled lines, and each value below is picked out by its label.
      String cmd = cli.trim() + ' --action getServerInfo' +
                   ' --outputFormat 2 --dateFormat "' +
                   Helper.jsonDateFormatString + '"'

      ParallelHelper p = gint.parallelHelper.shell( cmd )
      int rc = p.end( false )
      List lines = p.outList

      // Info is built only when the client exits with 0 and prints at least one line.
      if( (rc == 0) && (lines.size() > 0) ) {
        info = new LinkedHashMap<String, Object>()
        info.cli = cli

        String string = Helper.listToSeparatedString( list: lines, separator: '\n' )

        info.product = Helper.getPrettyFormatValue( string, 'product' )
        info.hosting =  Helper.getPrettyFormatValue( string, 'hosting' )
        info.version = Helper.getPrettyFormatValue( string, 'version' )
        info.productIsLicensed = Helper.getPrettyFormatValue( string, 'product is licensed' )
        info.url = Helper.getPrettyFormatValue( string, 'base url' )
        info.title = Helper.getPrettyFormatValue( string, 'title' )
        info.build = Helper.getPrettyFormatValue( string, 'build' )
        info.buildDate = Helper.getPrettyFormatValue( string, 'build date' )
        info.time = Helper.getPrettyFormatValue( string, 'current time' )
        info.timeZone = Helper.getPrettyFormatValue( string, 'time zone' )
        info.connectorVersion = Helper.getPrettyFormatValue( string, 'connector version' )
        info.license = Helper.getPrettyFormatValue( string, 'license information' )
        info.client = Helper.getPrettyFormatValue( string, 'client' )
        info.user = Helper.getPrettyFormatValue( string, 'user' )
        // True only when the hosting value is exactly "server".
        info.isServer = info.get('hosting') == 'server'

        if( info.get('url') != null ) {
          Matcher matcher = info.get('url') =~ /\S*\/\/[^\/]*(\S*)/
          info.contextPath = matcher.matches() ? (matcher.group(1) ?: '') : ''
        }

        Helper.removeNullValues( info )

        // With no product value, the output is not server info, so the raw lines are printed for
        // diagnosis.
        if( info.get('product') == null ) {
          p.printOutList()
          addMessage( 'warning',
                      'Could not determine server information from the data returned from the request.' )
        }
      }
      else {
        if( gint.verbose ) {
          p.printOutList()
          p.printErrorList()
        }
      }
    }
    else
      addMessage( 'warning', 'Configuration missing: cli and bambooCli properties are blank or not defined.' )

    // Runs only after a successful fetch and only when newProject is the boolean true.
    if( info && (parameters?.get('newProject') == true) )
      setProjectKey( getProjectKeyVerifyNewWithDelete( cli: info?.get('cli') ) )

    if( gint.verbose ) {
      if( info ) {
        helper.log( 'serverInfo', info )
        helper.log( 'projectKey', getProjectKey() )
        helper.log( 'projectName', projectName )
      }
      else
        helper.log( 'cli', cli )
    }

    info
  }

  @CompileStatic
  String getCli( def inCli = null ) {
    // Looks first at the explicit value, then the cli parameter, then the bambooCli lookup, and
    // falls back to "acli bamboo".
    helper.getWithExtendedLookup( inCli ?: helper.getParameterValue('cli'), 'bambooCli', "acli bamboo" )
  }

  @CompileStatic
  protected String getProjectKeyVerifyNewWithDelete( Map parameters = null ) {
    String cli  = parameters?.get('cli')?.toString() ?: getCli().trim()

    List postfixList = [ '1', '2', '3', '4', '5' ]
    // Shuffling makes each run try the numbered suffixes in a random order.
    Collections.shuffle( postfixList )

    String key = null
    boolean doDelete = false
    String postfix = null
    // Tries the bare key first; a successful getProject means that project exists, so the loop
    // moves on. It stops at the first key that is not found, or ends on the last suffix tried if
    // all six exist. For example, if MYTEST exists and 3 comes first in the shuffle and is
    // missing, key becomes MYTEST3.
    for( def o in [ '' ] + postfixList ) {
      postfix = o
      key = getProjectKey() + postfix
      String cmd = cli + ' -a getProject --project ' + key
      if( helper.runCmd( cmd: cmd, log: false, logOutput: false ) )
        doDelete = true
      else
        break
    }
    // This makes the cleanup below run on every call, whatever the probe found.
    doDelete = true

    if( doDelete ) {
      if( key == null ) key = getProjectKey()

      // Deletes the base key and suffixes 1 to 5 through runFromList, and --continue keeps a
      // missing project from stopping the rest.
      GString cmd = "${cli} -a runFromList --list \"' ',1,2,3,4,5\" -i \"-a deleteProject --project ${getProjectKey()}@entry@ --continue\" --quiet --continue"
      helper.runCmd( cmd: cmd, log: true, logOutput: false )
    }

    key
  }

  /**
   * Search for the first occurrence of a Bamboo build key (PROJECT-PLAN-BUILD)
   * is a string.
   * @param data the string to be searched
   * @return the build key if it was found or null otherwise
   */
  @CompileStatic
  static String searchForBuildKey( def data ) {
    // Needs exactly two segments, each a letter followed by at least one letter or digit and then
    // a hyphen, and then digits. The lookarounds reject matches inside a longer token, so
    // "PROJ-PLAN-12" matches but a job key such as "PROJ-PLAN-JOB1-7" does not.
    Matcher matcher = (data =~ /(?<![-\w])((?:[a-zA-Z][a-zA-Z0-9]+-){2}\d+)(?![-\w])/)
    matcher.find() ? matcher.group(1) : null
  }

  /**
   * Search for the first occurrence of a Bamboo job key
   * (PROJECT-PLAN-BUILD-TASK) is a string.
   * @param data the string to be searched
   * @return the job key if it was found or null otherwise
   */
  @CompileStatic
  static String searchForJobKey( def data ) {
    // Same segment rule with three segments, so "PROJ-PLAN-JOB1-7" matches.
    Matcher matcher = (data =~ /(?<![-\w])((?:[a-zA-Z][a-zA-Z0-9]+-){3}\d+)(?![-\w])/)
    matcher.find() ? matcher.group(1) : null
  }

  /**
   * Search for the first occurrence of a Bamboo build number (BUILD or
   * BUILD-TASK) is a string.
   * @param data the string to be searched
   * @return the build number if it was found or null otherwise
   */
  @CompileStatic
  static String searchForBuildNumber( def data ) {
    // Accepts both build and job keys but captures only the trailing digits, so "PROJ-PLAN-JOB1-7"
    // gives "7".
    Matcher matcher = (data =~ /(?<![-\w])(?:[a-zA-Z][a-zA-Z0-9]+-){2,3}(\d+)(?![-\w])/)
    matcher.find() ? matcher.group(1) : null
  }

}
