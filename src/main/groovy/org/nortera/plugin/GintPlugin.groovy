/*
 * The base Gint plug-in: registers the Gint extension, named 'gint', on the project.
 */
package org.nortera.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class GintPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.extensions.create('gint', Gint, project)
    }
}
