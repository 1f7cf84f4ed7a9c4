/*
 * Connects a command-line client to the Gint plugin. The constructor installs three things on the
 * shared Gint object: a command generator, a task-naming closure and a command-logging closure,
 * each only where none is set yet. getClientInfo resolves the client command through getCli, runs
 * it in a shell with a client-info action, and parses the pretty-printed output into a map of
 * client, OS, Java and memory fields. addHelpTextTask collects the actions of plain GintTasks and
 * adds one help task for them. The static search methods pull an id or URL out of output text.
 */
package org.nortera.atlassian.helpers

import java.util.regex.Matcher

import org.nortera.helpers.BaseHelper
import org.nortera.helpers.Helper
import org.nortera.helpers.ParallelHelper
import org.nortera.plugin.Gint
import org.nortera.tasks.GintTask
import org.gradle.api.Task

class JsapHelper extends BaseHelper {

    protected String name

    JsapHelper(Gint gint, String nameInput = null) {
        super(gint)
        name = nameInput ?: 'jsap'
        // Each step runs only when the shared gint field is still null, so a value set by any
        // earlier code is kept.
        if (gint.cmdGenerator == null) setCmdGenerator()
        if (gint.addTaskClosure == null) gint.addTaskClosure = getAddTaskClosure()
        if (gint.cmdLogClosure == null) gint.cmdLogClosure = getCmdLogClosure(name)
    }

    def setCmdGenerator() {
        // The generator takes the helper name, 'jsap' by default, and a map holding the current
        // 'cli' parameter value.
        gint.setCmdGenerator(cmdGeneratorName, cmdGeneratorParameters)
    }

    String getCmdGeneratorName() {
        name
    }

    Map<String, Object> getCmdGeneratorParameters() {
        ['cli': helper.getParameterValue('cli')]
    }

    // Replaces the java command and jar in logged command lines with the client name
    Closure getCmdLogClosure(String nameInput) {
        // The pattern is greedy and its dot matches any character, so everything from "java " to
        // the last "jar" is replaced; "java -jar cli.jar --action run" becomes "jsap --action run"
        // under the default name.
        return { String line -> line?.replaceAll('java .*.jar', nameInput)
        }
    }

    // Derives a missing task name from the action and the optional extension
    Closure getAddTaskClosure() {
        // Action 'getIssue' with ext 2 gives 'getIssue2'; a null action adds nothing before the
        // ext. The name is returned whether or not it was set here.
        return { Map task -> if (helper.isBlank(task.name)) task.name = (task.action ?: '') + (task.ext != null ? task.ext : '')
            task.name
        }
    }

    def Map<String, Object> getClientInfo(def inCli = null) {
        // A non-Map argument, including null, is wrapped as the 'cli' entry so both overloads
        // share one path.
        getClientInfo(inCli instanceof Map ? inCli : [cli: inCli])
    }

    def Map<String, Object> getClientInfo(Map parameters) {
        String cli = getCli(parameters?.get('cli'))
        def Map info = null
        if (Helper.isNotBlank(cli)) {
            // The labels read below must match the lines this action prints.
            String cmd = cli.trim() + ' --action getClientInfo --outputFormat 2'
            ParallelHelper p = gint.parallelHelper.shell(cmd)
            int rc = p.end(false)
            List lines = p.outList
            // info stays null on a non-zero return code or empty output; in verbose mode both
            // output streams are printed instead.
            if (rc == 0 && lines.size() > 0) {
                info = [:]
                info.cli = cli
                String string = Helper.listToSeparatedString([list: lines, separator: '\n'])
                info.clientName = Helper.getPrettyFormatValue(string, 'client name')
                info.clientVersion = Helper.getPrettyFormatValue(string, 'client version')
                info.clientDescription = Helper.getPrettyFormatValue(string, 'client description')
                info.clientUsage = Helper.getPrettyFormatValue(string, 'client usage')
                info.clientBuildDate = Helper.getPrettyFormatValue(string, 'client build date')
                info.clientBuildRevision = Helper.getPrettyFormatValue(string, 'client build revision')
                info.clientJavaCompatibility = Helper.getPrettyFormatValue(string, 'client java compatibility')
                info.osName = Helper.getPrettyFormatValue(string, 'os name')
                info.osVersion = Helper.getPrettyFormatValue(string, 'os version')
                info.javaName = Helper.getPrettyFormatValue(string, 'java name')
                info.javaVersion = Helper.getPrettyFormatValue(string, 'java version')
                info.javaArguments = Helper.getPrettyFormatValue(string, 'java arguments')
                // Labels are regular expressions, so the parentheses are escaped.
                info.usedMemory = Helper.getPrettyFormatValue(string, 'used memory \\(MB\\)')
                info.freeMemory = Helper.getPrettyFormatValue(string, 'free memory \\(MB\\)')
                info.totalMemory = Helper.getPrettyFormatValue(string, 'total memory \\(MB\\)')
                info.maxMemory = Helper.getPrettyFormatValue(string, 'max memory \\(MB\\)')
            } else if (gint.verbose) {
                p.printOutList()
                p.printErrorList()
            }
        } else {
            addMessage('warning', 'Configuration missing: cli or similar properties are blank or not defined.')
        }
        if (gint.verbose) {
            if (info) helper.log('clientInfo', info)
            else helper.log('cli', cli)
        }
        return info
    }

    String getCli(def inCli = null) {
        // An explicit argument wins over the 'cli' parameter.
        return helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'acli')
    }

    protected GintTask addHelpTextTask(def ignoreList = []) {
        def actionList = [] as Set
        gint.project.getTasks().each { Task entry ->
            if (entry instanceof GintTask) {
                GintTask task = entry
                // Only tasks with no inline closure, no render entry and a String action are
                // counted; the Set drops repeated actions.
                if (task.closures.inline == null) {
                    if (task.map?.render == null && task.map?.action != null && task.map.action instanceof String) {
                        actionList << task.map.action
                    }
                }
            }
        }
        // Ignored actions are removed before the help task is built.
        actionList = actionList - ignoreList
        Map mapHelp = [
                name      : 'helpText',
                action    : 'help',
                redirect  : "2> ${gint.getOutputFile('helpText')}",
                parameters: ['help': null],
                expected  : -2,
                output    : [data: [actionList]]
        ]
        return gint.taskHelper.add(mapHelp)
    }

    // Finds the id in forms like "(123)", "id: 123", "id=123" or ". : 123"
    static String searchForId(def data, int occurrence = 1) {
        // The three alternatives fill groups 1, 2 and 3 in turn, and the first non-null group is
        // returned.
        Matcher matcher = data.toString() =~ /(?:\((\d+)\))|(?:id[:=]{0,1} {0,1}(\d+)|(?:\. : (\d+)))/
        int i = 1
        // This skips occurrence minus one matches, so for "(12) id: 34" with occurrence 2 the
        // result is '34'; fewer matches give null.
        while (i < occurrence && matcher.find()) i++
        return matcher.find() ? matcher.group(1) ?: matcher.group(2) ?: matcher.group(3) : null
    }

    static String searchForUrl(def data, int occurrence = 1) {
        // A match is any run of non-space characters around "://", so trailing punctuation such as
        // a period stays in the result.
        Matcher matcher = data.toString() =~ /(\S+:\/\/\S+)/
        int i = 1
        while (i < occurrence && matcher.find()) i++
        String result = matcher.find() ? matcher.group(1) : null
        // a collection's string form ends with "]" after the last element
        if (result?.endsWith(']') && data instanceof Collection) {
            result = result.substring(0, result.size() - 1)
        }
        return result
    }
}
