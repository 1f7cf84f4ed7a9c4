/*
 * Routes task definitions that carry a truthy macro or render entry to one of the two Confluence
 * macro task types, and leaves every other definition to TaskHelper.
 */
package org.nortera.atlassian.helpers

import org.nortera.atlassian.tasks.GintConfluenceConnectMacroTask
import org.nortera.atlassian.tasks.GintConfluenceMacroTask
import org.nortera.helpers.TaskHelper
import org.nortera.plugin.Gint
import org.nortera.tasks.GintTask

class AtlassianTaskHelper extends TaskHelper {

  /**
   * Create a new task helper.
   */
  public AtlassianTaskHelper(Gint gint) {
    super(gint)
  }

  /**
   * Create a new task given a name and a map of parameters.
   * Macro and render tasks are created as Confluence macro tasks; all others are handled by TaskHelper.
   * @param name The name for the new task.
   * @param map Parameters for the new task.
   */
  @Override
  protected GintTask newTask(String name, Map map) {

    if (map?.macro || map?.render) {
      // An explicit isConnect key wins, and only the value true selects Connect; without the key,
      // the Confluence helper's isConnect setting decides.
      boolean isConnect = (map?.containsKey("isConnect")) ? (map.isConnect == true) : gint.getConfluenceHelper().isConnect
      return(gint.project.task(type:(isConnect ? GintConfluenceConnectMacroTask : GintConfluenceMacroTask), name))
    }

    return(super.newTask(name, map))
  }
}
