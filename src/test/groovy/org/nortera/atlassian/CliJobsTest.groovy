/*
 * Exercises the Atlassian helpers and GintTasks against the stub client, each test on fresh
 * projects from TestProjects: server and client information, project create and delete tasks,
 * every named command generator, the help text task, and failure handling. Direct
 * TestProjects.acli calls outside any task check the client's state before and after
 * project.run().
 */
package org.nortera.atlassian

import org.gradle.api.Project
import org.junit.Test

class CliJobsTest {

    @Test
    void serverInfoOfJiraBambooAndBitbucket() {
        def gint = TestProjects.create().gint
        assert gint.getJiraHelper().getServerInfo().product == 'Jira'
        Map bamboo = gint.getBambooHelper().getServerInfo()
        assert bamboo.product == 'Bamboo' && bamboo.version == 9 && bamboo.isServer
        assert gint.getBitbucketHelper().getServerInfo().product == 'Bitbucket'
        Map parameters = [:]
        // The test expects isServerAvailable to leave the server information under 'info' in the
        // map it is given.
        assert gint.getJiraHelper().isServerAvailable(parameters) && parameters.info.product == 'Jira'
        assert gint.getJiraHelper().getServerInfoWithVerify(minVersion: 9).version == 9
        // Successful lookups neither set stopNow nor record a failure.
        assert !gint.stopNow && !gint.failedMessages
    }

    @Test
    void clientInfo() {
        Map info = TestProjects.create().gint.getJsapHelper().getClientInfo(TestProjects.ACLI)
        assert info.clientName == 'acli' && info.javaVersion == System.getProperty('java.version')
        assert info.maxMemory instanceof Integer
    }

    @Test
    void jiraProjectSetUpIssuesAndTearDown() {
        Project project = TestProjects.create()
        def jira = project.gint.getJiraHelper()
        jira.limitProjectKey(5)
        jira.addCreateProjectTask()
        jira.addDeleteProjectTask()
        assert TestProjects.acli(project, 'jira -a createProject --project TESTP')
        List rows = null
        // The summary holds a comma and double quotes, which the expected row must keep intact.
        project.gint.taskHelper.add(action: 'createIssue', project: 'TESTP', parameters: [summary: 'One, "two"'])
        // The inline closure returns 0, so the task passes; dependsOn makes it run after
        // createIssue and be skipped if that fails.
        project.gint.taskHelper.add(name: 'list', dependsOn: 'createIssue', inline: { rows = jira.getIssueList(project: 'TESTP'); 0 })
        project.run()
        assert project.tasks.every { it.result == 0 }
        assert rows == [[Key: 'TESTP-1', Type: 'Task', Summary: 'One, "two"']]
        assert !TestProjects.acli(project, 'jira -a getProject --project TESTP')
    }

    @Test
    void bambooNewProjectKeyAndDeleteProjects() {
        Project project = TestProjects.create()
        def bamboo = project.gint.getBambooHelper()
        assert TestProjects.acli(project, 'bamboo -a createProject --project TESTPROJECT')
        bamboo.getServerInfo(newProject: true)
        // With TESTPROJECT already present, the new key is expected to be TESTPROJECT followed by
        // one digit from 1 to 5.
        assert bamboo.projectKey ==~ /TESTPROJECT[1-5]/
        assert !TestProjects.acli(project, 'bamboo -a getProject --project TESTPROJECT')

        ['TESTPROJECT', 'TESTPROJECT1', 'TESTPROJECT2', 'OTHER'].each { TestProjects.acli(project, 'bamboo -a createProject --project ' + it) }
        bamboo.projectKey = 'TESTPROJECT'
        // TESTPROJECT2 is excluded here, but the separate task with postFix '2' still deletes it,
        // while OTHER is left alone.
        bamboo.addDeleteProjectsTask(excludeList: ['testproject2'])
        bamboo.addDeleteProjectTask(postFix: '2')
        project.run()
        assert project.tasks.every { it.result == 0 }
        assert ['TESTPROJECT', 'TESTPROJECT1', 'TESTPROJECT2'].every { !TestProjects.acli(project, 'bamboo -a getProject --project ' + it) }
        assert TestProjects.acli(project, 'bamboo -a getProject --project OTHER')

        // A second project with no exclusions checks that the default delete-projects task removes
        // TESTPROJECT3.
        Project again = TestProjects.create()
        TestProjects.acli(again, 'bamboo -a createProject --project TESTPROJECT3')
        again.gint.getBambooHelper().projectKey = 'TESTPROJECT'
        again.gint.getBambooHelper().addDeleteProjectsTask()
        again.run()
        assert !TestProjects.acli(again, 'bamboo -a getProject --project TESTPROJECT3')
    }

    @Test
    void bitbucketProjectMapsRunAsTasks() {
        Project project = TestProjects.create()
        def bitbucket = project.gint.getBitbucketHelper()
        // TaskHelper orders the stages, so check runs after the set-up map and the delete map runs
        // last.
        project.gint.taskHelper.addSetUp(bitbucket.getCreateProjectMap())
        project.gint.taskHelper.add(name: 'check', action: 'getProject', project: 'TESTPROJECT', data: 'Test Project')
        project.gint.taskHelper.addTearDown(bitbucket.getDeleteProjectMap())
        project.run()
        assert project.tasks*.result == [0, 0, 0]
        assert !TestProjects.acli(project, 'bitbucket -a getProject --project TESTPROJECT')
    }

    @Test
    void everyCommandGeneratorRunsThroughATask() {
        Project project = TestProjects.create()
        List names = ['cli', 'atlassian', 'acli', 'confluence', 'jira', 'servicedesk', 'bamboo', 'bitbucket', 'slack', 'jsap']
        // Each output map lacks a file, so GintTask gives it build/gint/<name>.txt; the
        // servicedesk check below reads that file.
        names.each { project.gint.taskHelper.add(name: it, action: 'getServerInfo', cmdGenerator: it, file: true, output: [data: 'Product']) }
        File redirected = new File(project.projectDir, 'redirected.txt')
        // The redirect entry is expected to send the client output into redirected.txt instead.
        project.gint.taskHelper.add(name: 'redirect', action: 'getClientInfo', cmdGenerator: 'jira', redirect: "> ${redirected}")
        project.run()
        assert project.tasks.every { it.result == 0 }
        assert new File(project.gint.getOutputFile('servicedesk')).text.contains('Service Desk')
        assert redirected.text.contains('Client name')
    }

    @Test
    void helpTextListsTheActionsOfTheTasks() {
        Project project = TestProjects.create()
        def gint = project.gint
        gint.getJiraHelper()
        gint.taskHelper.add(action: 'getServerInfo')
        gint.taskHelper.add(action: 'getProjectList', parameters: [regex: 'X.*'])
        // An inline task with an unknown action, which the help data is expected to leave out.
        gint.taskHelper.add(name: 'inline', action: 'notAnAction', inline: { 0 })
        def help = gint.getJsapHelper().addHelpTextTask()
        project.run()
        // The help output data is expected to be a list holding one Set of the actions of the
        // tasks that run commands.
        assert help.result == 0 && help.output.data == [['getServerInfo', 'getProjectList'] as Set]

        Project unknown = TestProjects.create()
        unknown.gint.getJiraHelper()
        // expected -1 lets this task pass on a failing exit code, but the help task still fails on
        // the unknown action.
        unknown.gint.taskHelper.add(action: 'notAnAction', expected: -1)
        def failing = unknown.gint.getJsapHelper().addHelpTextTask()
        unknown.run()
        assert failing.result == 1
    }

    @Test
    void failurePaths() {
        // Empty jiraCli and cli parameters and a nonexistent bamboo client.
        Project missing = TestProjects.create(jiraCli: '', cli: '', bambooCli: 'no-such-client')
        def gint = missing.gint
        assert gint.getBambooHelper().getServerInfo() == null
        assert !gint.getBambooHelper().isServerAvailable()
        assert gint.getJiraHelper().getServerInfoWithVerify('no-such-client') == null
        // Only the verify call records a failure and sets stopNow; the plain lookups before it add
        // nothing.
        assert gint.stopNow && gint.failedMessages == ["Server is not available with cli 'no-such-client'."]

        // The stub reports Jira version 7.
        Project old = TestProjects.create([:], 'jira.version=7\n')
        def jira = old.gint.getJiraHelper()
        assert jira.getServerInfoWithVerify(minVersion: 8).version == 7
        assert old.gint.stopNow && old.gint.failedMessages == ['Server version 7 is less than the required version 8.']
        old.gint.taskHelper.add(action: 'getServerInfo')
        old.run()
        // stopNow, set by the failed version check, makes run() skip the task, so its result keeps
        // the initial -1.
        assert old.tasks.getByName('getServerInfo').result == -1

        Project unknown = TestProjects.create()
        unknown.gint.getJiraHelper()
        // An unknown project gives an empty list rather than a failure.
        assert unknown.gint.getJiraHelper().getIssueList(project: 'NOPE') == []
        unknown.gint.taskHelper.add(action: 'deleteProject', project: 'NOPE')
        unknown.gint.taskHelper.add(action: 'noSuchAction')
        unknown.run()
        // Deleting an unknown project and an unknown action both fail with result 1.
        assert unknown.tasks*.result == [1, 1]
        assert !TestProjects.acli(unknown, 'nosuchproduct -a getServerInfo')
    }
}
