/*
 * Stand-in for Gradle's Task interface (Gradle is a host that is not served here).
 */
package org.gradle.api

interface Task {
    String getName()

    Project getProject()
}
