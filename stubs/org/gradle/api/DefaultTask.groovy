/*
 * Stand-in for Gradle's DefaultTask (Gradle is a host that is not served here): a named task of a
 * project with dependsOn / mustRunAfter edges, whose @TaskAction methods run when it executes.
 */
package org.gradle.api

import org.gradle.api.tasks.TaskAction

class DefaultTask implements Task {
    String name
    Project project
    Set<Object> dependsOn = new LinkedHashSet<>()
    Set<Object> mustRunAfter = new LinkedHashSet<>()

    Task dependsOn(Object... paths) {
        dependsOn.addAll(paths.flatten())
        this
    }

    Task mustRunAfter(Object... paths) {
        mustRunAfter.addAll(paths.flatten())
        this
    }

    void execute() {
        getClass().methods.findAll { it.isAnnotationPresent(TaskAction) }.each { it.invoke(this) }
    }
}
