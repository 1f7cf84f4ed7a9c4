/*
 * Resolves command generators by name and gives generators the pieces they share: the user map
 * of a task and the text of its client parameters. The framework itself defines no named
 * generator; plug-ins extend this class with theirs.
 */
package org.nortera.helpers

import org.gradle.api.Task
import org.nortera.interfaces.CmdGenerator
import org.nortera.plugin.Constants
import org.nortera.plugin.Gint

class CmdGeneratorHelper extends BaseHelper {

    CmdGeneratorHelper(Gint gint) {
        super(gint)
    }

    /** The generator of the given name, or null when the name is unknown. */
    CmdGenerator getCmdGenerator(String name, Map parameters = null) {
        null
    }

    Map getUserMap(Task task) {
        task.hasProperty(Constants.FIELD_NAME_USER_MAP) ? (Map) task[Constants.FIELD_NAME_USER_MAP] : null
    }

    /** The map's parameters as client parameters: a map in --name "value" form, anything else as it is. */
    String getParameterStringForJsapGenerator(Map map) {
        def parameters = map?.parameters
        parameters instanceof Map ? helper.jsapParameter(parameters, '"') : (parameters ?: '').toString()
    }
}
