/*
 * The Gint extension: holds the helpers shared by the framework's tasks, the default command
 * generator and the closures installed by plug-ins, and collects failures of the run.
 */
package org.nortera.plugin

import org.gradle.api.Project
import org.nortera.helpers.CmdGeneratorHelper
import org.nortera.helpers.Helper
import org.nortera.helpers.ParallelHelper
import org.nortera.helpers.SeleniumHelper
import org.nortera.helpers.TaskHelper
import org.nortera.interfaces.CmdGenerator

class Gint {
    Project project
    Helper helper
    TaskHelper taskHelper
    CmdGeneratorHelper cmdGeneratorHelper
    ParallelHelper parallelHelper
    CmdGenerator cmdGenerator
    Closure addTaskClosure
    Closure cmdLogClosure
    String constructName
    String tearDownStrategy
    SeleniumHelper seleniumHelper
    boolean verbose
    boolean stopNow
    List<String> failedMessages = []

    Gint(Project project) {
        this.project = project
        helper = new Helper(this)
        parallelHelper = new ParallelHelper(this)
        taskHelper = new TaskHelper(this)
        cmdGeneratorHelper = new CmdGeneratorHelper(this)
        verbose = helper.isParameterTrue('verbose')
        constructName = helper.getParameterValue('constructName') ?: project.name
    }

    /** Sets the default command generator by its name, as the command generator helper resolves it. */
    void setCmdGenerator(String name, Map parameters) {
        cmdGenerator = cmdGeneratorHelper.getCmdGenerator(name, parameters)
    }

    void setSeleniumHelperIfNotDefined(SeleniumHelper seleniumHelper) {
        if (this.seleniumHelper == null) {
            this.seleniumHelper = seleniumHelper
        }
    }

    /** Records a failure of the run; printed unless print is false. */
    void addFailedMessage(String message, boolean print = true) {
        failedMessages << message
        if (print) {
            println 'FAILED: ' + message
        }
    }

    void printStackTrace(Throwable throwable) {
        throwable.printStackTrace()
    }

    /** Path of a named output file in the project's build/gint folder. */
    String getOutputFile(String name, String extension = '.txt') {
        File directory = new File(project.buildDir, 'gint')
        directory.mkdirs()
        new File(directory, name + extension).path
    }
}
