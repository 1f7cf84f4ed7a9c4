/*
 * Base helper for the Atlassian application helpers. It sets the helper name and a default tear
 * down strategy, and it defines the server-info methods that subclasses override. Availability and
 * version checks build on getServerInfo, and the verify variant records failures on gint. The
 * Selenium helper class is chosen from the runtime type of this object.
 */
package org.nortera.atlassian.helpers

import org.nortera.helpers.Helper
import org.nortera.helpers.SeleniumHelper
import org.nortera.plugin.Gint

class AtlassianHelper extends JsapHelper {

  /**
   * Holds a &lt;Set&gt; of keys for the applications compatible with this helper.
    * Intended to be used in methods loop through the keys and perform a similar process on each of the applications.
   */
  protected static Set<String> applications = ["confluence", "jira"] as Set

  /**
   * Create a new AtlassianHelper object.
   */
  AtlassianHelper(Gint gint, String name = null) {
    // A null or empty name falls back to 'cli', so both new AtlassianHelper(gint) and new
    // AtlassianHelper(gint, '') register under 'cli'.
    super(gint, name ? name : 'cli')

    // Default the tear down strategy to "before" when none is set.
    if (gint.getTearDownStrategy() == null) {
      gint.setTearDownStrategy("before")
    }
  }
  /**
   * Return the list of the names of the applications supported by this Helper.<br>
    * The returned set is NOT clonned.
   */
  Set<String> getApplications() {
    // The shared static set itself is returned, so a caller that adds or removes keys changes it
    // for every instance and subclass.
    return(this.applications)
  }

  /**
   * Return whether the server is currently available or not.
   * @param parameters An optional Map with additional parameters which might affect how the test is performed.
   */
  boolean isServerAvailable(Map parameters = null) {
    // Groovy picks the overload at run time from the value: a Map under 'cli' reaches
    // getServerInfo(Map), and anything else reaches getServerInfo(def), which here returns null
    // unless a subclass overrides it.
    Map info = getServerInfo(parameters?.get('cli'))
    boolean result = (info != null)
    if (result && parameters?.get('log') == true) {
      helper.log('serverInfo', info)
      helper.log('cli', parameters?.get('cli'))
    }
    result
  }

  /**
   * Returns a Map with information on the server, or null if it could not be obtained.
   * This base implementation always returns null.
   * @param cli An optional CLI string which may be used to access the server required info.
   */
  Map getServerInfo(def cli = null) {
    return (null)
  }

  /**
   * This gets the server info using a Map for parameters.
   */
  Map getServerInfo(Map parameters) {
    Map info = [cli: parameters?.get('cli') ?: getCli()]
    
    return (info)
  }

  /**
   * This method invokes getServerInfo(cli), and then makes other checks. If any error/problem is detected, gint will be
   * updated accordingly (addFailedMessage(), setStopNow()).
   * @param cli An optional CLI string which may be used to access the server required info. See getServerInfo(cli) for more info.
   * @return The value returned by getServerInfo(cli).
   */
  Map getServerInfoWithVerify(def cli) {
    return (getServerInfoWithVerify([cli: cli]))
  }

  /**
   * This method does the same as <i>getServerInfoWithVerify(def cli)</i>, but the App version, if specified,
   * can be tested also.
   * @param parameters a Map with the following elements:
   *   cli: An optional CLI string which may be used to access the server required info. See getServerInfo(cli) for more info.
   *   minVersion: The minimum version that the app must have in order to return a valid value.
   *   Returns The value returned by getServerInfo(cli).
   */
  Map getServerInfoWithVerify(Map<String, Object> parameters = null) {
    Map info = getServerInfo(parameters)
    // A null info counts as an unreachable server. The message names the cli only when one was
    // given, and stopNow is set on gint.
    if (info == null) {
      gint.addFailedMessage("Server is not available${parameters?.get('cli') == null ? '' : ' with cli ' + Helper.quoteString(parameters.get('cli'))}.")
      gint.setStopNow(true)
    } else if (parameters?.get('minVersion') != null && (parameters.get('minVersion') instanceof Integer) && (info.get('version') instanceof Integer) && (parameters.get('minVersion') > info.get('version'))) {
      // The version check runs only when minVersion and the returned version are both Integer
      // values. For minVersion 8 and version 7 it fails, while equal values or any non-Integer
      // value pass without a message.
      gint.addFailedMessage("Server version ${info.get('version')} is less than the required version ${parameters.get('minVersion')}.")
      gint.setStopNow(true)
    }

    info
  }

  /**
   * Return an Atlassian SeleniumHelper instance, creating one if necessary.
   * If gint has a SeleniumHelper instance already defined,
   * the instance will not be created and the one already defined will be returned instead.
   */
  def getSeleniumHelper(){
	  SeleniumHelper newHelper = null
	  if ( this instanceof JiraHelper ) {
		  newHelper = new SeleniumHelperForJira(gint)
	  } else if ( this instanceof ConfluenceHelper ) {
		  newHelper = new SeleniumHelperForConfluence(gint)
	  } else {
		  //Default Selenium Helper
		  newHelper = new SeleniumHelperForAtlassian(gint)
	  }
	  // A new helper is built on every call but is stored only when gint has none, so the returned
	  // instance may be an earlier one and newHelper is then dropped.
	  gint.setSeleniumHelperIfNotDefined(newHelper)
	  return(gint.getSeleniumHelper())
  }
}
