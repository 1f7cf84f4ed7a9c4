/*
 * Builds the command line that a task runs; Groovy closures taking the task are cast to it.
 */
package org.nortera.interfaces

import org.gradle.api.Task

interface CmdGenerator {
    def callback(Task task)
}
