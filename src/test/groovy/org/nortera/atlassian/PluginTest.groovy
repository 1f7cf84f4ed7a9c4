/*
 * Tests what applying the plug-in gives a project. These are the Atlassian helpers, text searches
 * for ids, URLs and issue keys, and the choice of task class from the keys of the task map. The
 * static key searches of the Bamboo and Jira helpers are checked on sample strings. The last test
 * runs set-up, normal and tear-down tasks together to pin down their run order, and how the
 * expected code, data, failData, a success closure and dependencies decide each result.
 */
package org.nortera.atlassian

import org.gradle.api.Project
import org.junit.Test
import org.nortera.atlassian.helpers.AtlassianTaskHelper
import org.nortera.atlassian.helpers.BambooHelper
import org.nortera.atlassian.helpers.ConfluenceHelper
import org.nortera.atlassian.helpers.JiraHelper
import org.nortera.atlassian.helpers.SlackHelper
import org.nortera.atlassian.tasks.GintConfluenceConnectMacroTask
import org.nortera.atlassian.tasks.GintConfluenceMacroTask
import org.nortera.tasks.GintTask

class PluginTest {

    @Test
    void applyingThePluginGivesHelpersSearchesAndTaskRouting() {
        Project project = TestProjects.create()
        def gint = project.gint
        assert gint.getJiraHelper() instanceof JiraHelper
        // Each helper is made once and then kept, so two calls give the same object.
        assert gint.getJiraHelper().is(gint.getJiraHelper())
        assert gint.getConfluenceHelper() instanceof ConfluenceHelper
        assert gint.getSlackHelper() instanceof SlackHelper
        assert gint.taskHelper instanceof AtlassianTaskHelper
        assert gint.searchForId('created with id 10001.') == '10001'
        assert gint.searchForUrl('see http://host/page for it') == 'http://host/page'
        // The second argument picks which match to return, counting from 1: here the second key,
        // DEF-2.
        assert gint.searchForIssueKey('ABC-1 and DEF-2', 2) == 'DEF-2'

        // A map with neither macro nor render stays a plain GintTask, macro or render gives a
        // macro task, and isConnect gives the Connect kind.
        assert gint.taskHelper.add(name: 'plain', action: 'getServerInfo').getClass() == GintTask
        assert gint.taskHelper.add(name: 'macro', macro: 'info').getClass() == GintConfluenceMacroTask
        assert gint.taskHelper.add(name: 'render', render: 'macro').getClass() == GintConfluenceMacroTask
        assert gint.taskHelper.add(name: 'connect', macro: 'info', isConnect: true) instanceof GintConfluenceConnectMacroTask

        // An isConnect project parameter makes Connect the default for macro tasks, and a task can
        // turn it off with isConnect: false.
        def connectProject = TestProjects.create(isConnect: 'true')
        assert connectProject.gint.taskHelper.add(name: 'macro', macro: 'info') instanceof GintConfluenceConnectMacroTask
        assert connectProject.gint.taskHelper.add(name: 'wiki', macro: 'info', isConnect: false).getClass() == GintConfluenceMacroTask
        assert gint.getJiraHelper().gint.is(gint) && connectProject.gint.getJiraHelper().gint.is(connectProject.gint)
    }

    @Test
    void staticKeySearches() {
        assert BambooHelper.searchForBuildKey('Build PROJ-PLAN-12 done.') == 'PROJ-PLAN-12'
        // A job key has one more part than a build key, so the build search finds none in it,
        // while the job search takes it whole and its last part is the build number.
        assert BambooHelper.searchForBuildKey('job PROJ-PLAN-JOB1-7') == null
        assert BambooHelper.searchForJobKey('job PROJ-PLAN-JOB1-7') == 'PROJ-PLAN-JOB1-7'
        assert BambooHelper.searchForBuildNumber('job PROJ-PLAN-JOB1-7') == '7'
        // A key joined to a preceding word does not count: if x-ABC-12 gave ABC-12 the second
        // match would be DEF-3, not GHI-4.
        assert JiraHelper.searchForIssueKey('x-ABC-12 (DEF-3) GHI-4', 2) == 'GHI-4'
        assert JiraHelper.searchForIssueKey('none here') == null
        assert JiraHelper.getProjectFromIssue('see ABC-123') == 'ABC'
        String meta = '<meta id="atlassian-token" name="atlassian-token" content="abc123">'
        // The token is found the same way in a string and in a file's text.
        assert JiraHelper.searchForAtlassianToken(meta) == 'abc123'
        File file = File.createTempFile('page', '.html')
        file.text = "<html>\n${meta}\n</html>"
        assert JiraHelper.searchForAtlassianToken(file) == 'abc123'
    }

    @Test
    void tasksRunBySetUpNormalTearDownAndChecksDecideTheResult() {
        Project project = TestProjects.create()
        def helper = project.gint.taskHelper
        List order = []
        // Added as tear-down, normal, set-up, yet they run as set-up, normal, tear-down, as the
        // order list checks.
        helper.addTearDown(name: 'down', inline: { order << 'down'; 0 })
        helper.add(name: 'normal', inline: { order << 'normal'; 0 })
        helper.addSetUp(name: 'up', inline: { order << 'up'; 0 })
        // expected -2 lets exit code 3 pass, false requires a failing code, and the number 2 fails
        // exit code 3.
        helper.add(name: 'anyCode', cmd: 'exit 3', expected: -2)
        helper.add(name: 'failureExpected', cmd: 'exit 3', expected: false)
        helper.add(name: 'wrongCode', cmd: 'exit 3', expected: 2)
        // A data line must be found in the output and a failData line must not be: 'hello world'
        // holds hello and no error, so this task passes.
        helper.add(name: 'data', cmd: 'echo hello world', data: ['hello'], failData: ['error'])
        helper.add(name: 'missingData', cmd: 'echo hello', data: ['bye'])
        helper.add(name: 'failData', cmd: 'echo an error', failData: 'error')
        // A success closure that returns false fails the task even though its command succeeds.
        helper.add(name: 'successClosure', cmd: 'echo x', successClosure: { false })
        helper.add(name: 'afterFailure', cmd: 'echo x', dependsOn: 'wrongCode')
        helper.add(name: 'ignoresFailure', cmd: 'echo x', dependsOn: 'wrongCode', ignoreDependsResult: true)
        project.run()
        assert order == ['up', 'normal', 'down']
        Map results = project.tasks.collectEntries { [(it.name): it.result] }
        assert results.subMap('anyCode', 'failureExpected', 'data', 'ignoresFailure').values().every { it == 0 }
        assert results.subMap('wrongCode', 'missingData', 'failData', 'successClosure').values().every { it == 1 }
        // A task whose dependency failed gets -1 instead of a run result; with ignoreDependsResult
        // it runs and passes.
        assert results.afterFailure == -1
        // The names of the failed tasks appear in the gint's failed messages.
        assert project.gint.failedMessages.containsAll(['wrongCode', 'missingData'])
    }
}
