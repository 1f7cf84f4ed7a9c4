package org.nortera.atlassian

import java.nio.file.Files

import org.gradle.api.Project

/** Makes a stand-in project in a new folder with the plug-in applied and the client stand-in as cli. */
class TestProjects {
    static final String ACLI = new File('stubs/bin/acli').absolutePath

    static Project create(Map parameters = [:], String settings = '') {
        File dir = Files.createTempDirectory('gint').toFile()
        File state = new File(dir, 'build/acli')
        state.mkdirs()
        new File(state, 'settings.properties').text = settings
        Map all = ['jira', 'confluence', 'bamboo', 'bitbucket', 'servicedesk', 'slack'].collectEntries { [(it + 'Cli'): ACLI + ' ' + it] }
        all += [atlassianCli: ACLI, jsapCli: ACLI, constructName: 'Test Project', confluenceUrl: state.toURI().toString()]
        Project project = new Project('test', dir, all + parameters)
        project.pluginManager.apply('org.nortera.atlassian')
        project
    }

    /** Runs the client stand-in in the project folder; true when it succeeds. */
    static boolean acli(Project project, String arguments) {
        project.gint.helper.runCmd(cmd: ACLI + ' ' + arguments)
    }
}
