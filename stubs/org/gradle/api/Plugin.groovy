/*
 * Stand-in for Gradle's Plugin interface (Gradle is a host that is not served here).
 */
package org.gradle.api

interface Plugin<T> {
    void apply(T target)
}
