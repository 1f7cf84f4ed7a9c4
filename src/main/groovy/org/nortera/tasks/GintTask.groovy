/*
 * A task made from a task map: runs the command that its command generator builds from the map,
 * checks the exit code against expected, keeps the output in outData, checks data and failData
 * against it, calls successClosure and sets result (0 is success).
 */
package org.nortera.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.nortera.helpers.Helper
import org.nortera.helpers.ParallelHelper
import org.nortera.helpers.TaskHelper
import org.nortera.interfaces.CmdGenerator
import org.nortera.plugin.Gint

/**
 * Fields are filled before the run: TaskHelper.addTask sets map, stage and closures, and run()
 * sets expected, encoding and standardInput from the map.
 */
class GintTask extends DefaultTask {
    /**
     * The user's task map; Constants.FIELD_NAME_USER_MAP names this property, which is how
     * CmdGeneratorHelper.getUserMap reads it.
     */
    Map map = [:]
    /**
     * TaskHelper.SET_UP, NORMAL or TEAR_DOWN; runTearDownBefore acts only for SET_UP.
     */
    int stage
    /**
     * A Closure under 'inline' replaces the command entirely.
     */
    Map closures = [:]
    String cmd
    Integer expected
    String encoding
    String standardInput
    List outData = []
    /**
     * The raw standard output; resetOutData copies it into outData, which is what the data checks
     * read.
     */
    List<String> outList = []
    /**
     * Stays -1 when the task is skipped, so a skipped task is told apart from a passed (0) or
     * failed (1) one.
     */
    int result = -1

    Gint getGint() {
        project.extensions.getByType(Gint)
    }

    Helper getHelper() {
        gint.helper
    }

    def getOutput() {
        map.output
    }

    @TaskAction
    void run() {
        // A skip returns before the failure bookkeeping below, so skipped tasks add no failed
        // message.
        if (gint.stopNow || dependsOnFailed()) {
            println "Skipped: ${name}"
            return
        }
        expected = convertExpectedToInteger(map.expected)
        encoding = map.encoding
        standardInput = map.standardInput
        try {
            if (closures.inline instanceof Closure) {
                def value = ((Closure) closures.inline).call(this)
                // A Number is the result, false gives 1 and anything else, null included, gives 0:
                // { 0 } is 0, { false } is 1, { 'x' } is 0.
                result = (value instanceof Number) ? ((Number) value).intValue() : (value == false ? 1 : 0)
            } else {
                runCmd()
            }
            // Only an explicit false from successClosure fails the task; a null return does not.
            if (result == 0 && map.successClosure instanceof Closure && ((Closure) map.successClosure).call(this) == false) {
                message('error', 'successClosure returned false.')
            }
        } catch (Exception exception) {
            // message() with type error sets result to 1, so any exception fails the task.
            message('error', exception.toString())
        }
        if (result != 0) {
            gint.addFailedMessage(name)
        }
    }

    protected boolean dependsOnFailed() {
        // Entries may be names or task objects. A dependency skipped with result -1 also counts as
        // failed, so skips cascade down the chain.
        map.ignoreDependsResult != true && dependsOn.any {
            def task = (it instanceof String) ? project.tasks.findByName(it) : it
            task instanceof GintTask && task.result != 0
        }
    }

    protected void runCmd() {
        // A literal cmd in the map wins over any generator.
        cmd = map.cmd ?: getCmdGenerator()?.callback(this)
        if (cmd == null) {
            throw new Exception('No command and no command generator for task ' + name)
        }
        // An output map without a file gets the path build/gint/<task name>.txt.
        if (output instanceof Map && output.file == null) {
            output.file = gint.getOutputFile(name)
        }
        String logged = gint.cmdLogClosure != null ? gint.cmdLogClosure.call(cmd) : cmd
        if (gint.verbose) {
            helper.log('cmd', logged)
        }
        // Runs before the shell, so a leftover from a previous run is removed before the set-up
        // command.
        runTearDownBefore()
        ParallelHelper parallel = gint.parallelHelper.shell(cmd, standardInput, encoding)
        int returnCode = parallel.end(gint.verbose)
        outList = parallel.outList
        // For example, exit code 1 with expected false (-1) gives result 0.
        result = isExpectedResult(returnCode, expected, name) ? 0 : 1
        if (result != 0) {
            message('error', "Return code ${returnCode} is not the expected ${expected}.")
            parallel.errorList.each { println it }
        }
        resetOutData()
        checkData(outData, map.data, map.failData, 'output')
        if (output instanceof Map) {
            File file = new File(output.file.toString())
            // A missing file is checked as no lines, so every data entry fails and no failData
            // entry can.
            checkData(file.exists() ? readFileToList(file) : [], output.data, output.failData, 'file ' + output.file)
        }
    }

    /** With tear-down strategy "before", a set-up task's named tear-down command runs first, unchecked. */
    protected void runTearDownBefore() {
        // The tear-down task's command is rebuilt from its own map or generator; its exit code is
        // ignored.
        def task = (gint.tearDownStrategy == 'before' && stage == TaskHelper.SET_UP && map.tearDown) ? project.tasks.findByName(map.tearDown.toString()) : null
        def tearDownCmd = task instanceof GintTask ? (task.map.cmd ?: task.getCmdGenerator()?.callback(task)) : null
        if (tearDownCmd != null) {
            gint.parallelHelper.shell(tearDownCmd.toString()).end(false)
        }
    }

    protected CmdGenerator getCmdGenerator() {
        def generator = map.cmdGenerator
        if (generator instanceof CharSequence) {
            return gint.cmdGeneratorHelper.getCmdGenerator(generator.toString(), map.cmdGeneratorParameters)
        }
        // A closure is coerced to the interface; any other non-null object is used as it is;
        // otherwise the extension's default generator is used.
        generator instanceof Closure ? (generator as CmdGenerator) : (generator ?: gint.cmdGenerator)
    }

    /** Checks that every data entry occurs in the lines, and no failData entry does. */
    protected void checkData(List lines, def data, def failData, String where) {
        String text = lines.join('\n')
        // The match is a plain substring of the joined lines, so an entry may span lines; nested
        // lists are flattened and null entries skipped.
        Helper.getAsCollection(data).flatten().findAll { it != null }.each {
            if (!text.contains(it.toString())) {
                message('error', "Data not found in ${where}: ${it}")
            }
        }
        Helper.getAsCollection(failData).flatten().findAll { it != null }.each {
            if (text.contains(it.toString())) {
                message('error', "Fail data found in ${where}: ${it}")
            }
        }
    }

    /** By default the output data is the command's standard output. */
    protected void resetOutData() {
        outData = new ArrayList(outList)
    }

    List<String> readFileToList(File file) {
        Helper.readFileToList(file)
    }

    /** Prints the message; an error fails the task. */
    void message(String type, String text) {
        println "${type}: ${name}: ${text}"
        if (type == 'error') {
            // Any error message fails the task, even after an expected exit code.
            result = 1
        }
    }

    /** -2 accepts any exit code, -1 any non-zero one, others must match. */
    boolean isExpectedResult(int returnCode, def expected, String name) {
        int value = convertExpectedToInteger(expected)
        // For example, expected '3' parses to 3 and accepts only exit code 3.
        value == -2 || (value == -1 ? returnCode != 0 : returnCode == value)
    }

    /** null and true mean 0 (success), false means -1 (any failure). */
    int convertExpectedToInteger(def expected) {
        if (expected == null || expected == true) {
            return 0
        }
        if (expected == false) {
            return -1
        }
        expected instanceof Number ? ((Number) expected).intValue() : Integer.parseInt(expected.toString().trim())
    }
}
