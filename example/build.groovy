/*
 * Does the host's part of Gradle for the example: applies org.nortera.atlassian to a stand-in
 * project in example/, adds a few tasks through gint.taskHelper, runs them and prints each task's
 * command, result and output. The client is the stand-in stubs/bin/acli; its state is kept in
 * example/build/acli. Run from the repository root.
 */
import org.gradle.api.Project
import org.nortera.tasks.GintTask

File root = new File('.').canonicalFile
File dir = new File(root, 'example')
File state = new File(dir, 'build/acli')
new File(dir, 'build').deleteDir()
state.mkdirs()
new File(state, 'settings.properties').text = 'confluence.connectMacros=connect-demo\nconfluence.macros=info,connect-demo\n'

String acli = new File(root, 'stubs/bin/acli').path
Map parameters = ['jira', 'confluence', 'bamboo', 'bitbucket', 'servicedesk', 'slack'].collectEntries { [(it + 'Cli'): "${acli} ${it}".toString()] }
parameters += [atlassianCli: acli, jsapCli: acli, confluenceUrl: state.toURI().toString(), constructName: 'Example']

Project project = new Project('example', dir, parameters)
project.pluginManager.apply('org.nortera.atlassian')
def gint = project.gint

println 'Jira server: ' + gint.getJiraHelper().getServerInfo()
println 'Client: ' + gint.getJsapHelper().getClientInfo(acli).subMap('clientName', 'javaVersion')

gint.getJiraHelper().addCreateProjectTask()
gint.getJiraHelper().addDeleteProjectTask()
gint.taskHelper.add(action: 'createIssue', project: 'EXAMPLE', parameters: [summary: 'First issue'], dependsOn: 'createProject', data: ['EXAMPLE-1'])
gint.taskHelper.add(name: 'infoMacro', cmdGenerator: 'confluenceMacro', cmdGeneratorParameters: [macroErrorIndicator: 'Unknown macro'],
        macro: 'info', parameters: [title: 'Note'], body: 'Hello from the info macro', data: ['Hello from the info macro'])
gint.taskHelper.add(name: 'missingReference', cmdGenerator: 'confluenceMacro', render: 'noSuchTask')
gint.getConfluenceHelper().getSeleniumHelper()
gint.taskHelper.add(name: 'connectMacro', cmdGenerator: 'confluenceMacro', isConnect: true,
        macro: 'connect-demo', body: 'Hello from the add-on', data: ['Hello from the add-on'])
gint.getJsapHelper().addHelpTextTask()

project.run().findAll { it instanceof GintTask }.each { GintTask task ->
    println "\n== ${task.name}: result ${task.result}"
    println "command: ${task.cmd}"
    task.outData.each { println "  ${it}" }
}
println "\nFailed: ${gint.failedMessages ?: 'none'}"
