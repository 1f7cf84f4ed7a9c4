/*
 * Tests the Confluence Connect macro task and how each Atlassian helper picks its Selenium helper.
 * connectProject makes a project whose settings declare 'addon' as a Connect macro, adds one
 * connect task for it and runs the project, so each test only reads the finished task. Any
 * parameters passed in override the project defaults, which is how the failure test swaps the
 * content id and the Confluence URL.
 */
package org.nortera.atlassian

import org.gradle.api.Project
import org.junit.Test
import org.nortera.atlassian.helpers.SeleniumHelperForAtlassian
import org.nortera.atlassian.helpers.SeleniumHelperForConfluence
import org.nortera.atlassian.helpers.SeleniumHelperForJira

class ConnectMacroTest {

    static Project connectProject(Map parameters) {
        Project project = TestProjects.create(parameters, 'confluence.connectMacros=addon\n')
        // Asking through the Confluence helper first makes the shared Selenium helper the
        // Confluence kind, as the last test shows for a fresh project.
        project.gint.getConfluenceHelper().getSeleniumHelper()
        project.gint.taskHelper.add(name: 'connect', cmdGenerator: 'confluenceMacro', isConnect: true, macro: 'addon', body: 'Hello add-on')
        project.run()
        project
    }

    @Test
    void connectMacroTaskCapturesTheContentElement() {
        def task = connectProject([:]).tasks.getByName('connect')
        String html = '<div id="connect-content" class="addon">Hello add-on</div>'
        assert task.result == 0 && task.outData == [html]
        assert new File(task.gint.getOutputFile('connect', '-connect.html')).text == html
        // The content must be captured without the task sending a "render" action on its standard
        // input.
        assert !task.standardInput.contains('"render"')
    }

    @Test
    void connectCaptureFailures() {
        // A content id the rendered frame does not hold leaves nothing captured and fails the
        // task, and a URL with an unknown scheme fails it too.
        def notFound = connectProject(connectContentId: 'other').tasks.getByName('connect')
        assert notFound.result == 1 && notFound.outData == []
        assert connectProject(confluenceUrl: 'nosuchscheme://host').tasks.getByName('connect').result == 1
    }

    @Test
    void seleniumHelperFollowsTheHelperAndKeepsTheFirst() {
        def gint = TestProjects.create().gint
        def jira = gint.getJiraHelper().getSeleniumHelper()
        assert jira instanceof SeleniumHelperForJira
        // Whichever helper asks first decides the Selenium helper, and later helpers of the same
        // gint get that very object.
        assert gint.getConfluenceHelper().getSeleniumHelper().is(jira)
        assert TestProjects.create().gint.getConfluenceHelper().getSeleniumHelper() instanceof SeleniumHelperForConfluence
        def other = TestProjects.create().gint.getBambooHelper().getSeleniumHelper()
        assert other.getClass() == SeleniumHelperForAtlassian && other.defaultApplication == 'confluence'
    }
}
