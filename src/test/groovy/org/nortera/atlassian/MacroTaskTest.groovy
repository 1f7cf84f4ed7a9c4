/*
 * Tests Confluence macro tasks run through the client: rendering a named macro in wiki or storage
 * format, rendering an earlier task's page again with an attachment, skipping the render, and the
 * ways a macro task fails. The macro helper gives each task map the confluenceMacro generator and
 * 'Unknown macro' as the error marker. Keys in the given map override these defaults, because the
 * right-hand map of + wins on shared keys.
 */
package org.nortera.atlassian

import org.gradle.api.Project
import org.junit.Test

class MacroTaskTest {

    static Map macro(Map map) {
        [cmdGenerator: 'confluenceMacro', cmdGeneratorParameters: [macroErrorIndicator: 'Unknown macro']] + map
    }

    @Test
    void macroTasksRenderAndReadTheRenderedMacro() {
        // Only info is a known macro here, so any other macro name renders as an Unknown macro
        // error.
        Project project = TestProjects.create([:], 'confluence.macros=info\n')
        def gint = project.gint
        File attachment = new File(project.projectDir, 'data.txt')
        attachment.text = 'attached data'
        // A rendered file left from before for the skip task; the final assert shows the run
        // deletes it even though that task skips rendering.
        File oldRendered = new File(gint.getOutputFile('skip', '') + '.html')
        oldRendered.text = 'old'
        gint.taskHelper.add(macro(name: 'wiki', macro: 'info', parameters: [title: 'T'], body: 'Hello wiki',
                data: ['<div class="macro info" data-parameters="title=T">Hello wiki</div>']))
        gint.taskHelper.add(macro(name: 'storage', macro: 'info', storageFormat: true, parameters: [title: 'S'], body: 'Hello storage',
                data: ['<div class="macro info" data-parameters="title=S"><p>Hello storage</p></div>']))
        gint.taskHelper.add(name: 'attach', dependsOn: 'wiki',
                cmd: "${TestProjects.ACLI} confluence -a addAttachment --space TESTPROJECT --title wiki --file data.txt")
        // Renders the page of the wiki task again once attach has added data.txt, and the
        // attachment is fetched to this task's attachmentFile.
        gint.taskHelper.add(macro(name: 'again', render: 'wiki', attachment: 'data.txt', dependsOn: 'attach', data: 'Hello wiki'))
        gint.taskHelper.add(macro(name: 'skip', macro: 'info', body: 'x', skipRender: true))
        project.run()
        assert project.tasks*.result.every { it == 0 }
        def wiki = project.tasks.getByName('wiki')
        assert wiki.outData == new File(wiki.map.renderedMacroFile).readLines()
        assert new File(gint.getOutputFile('wiki', '') + '.html').text.contains('<h4>Test')
        assert new File(project.tasks.getByName('again').map.attachmentFile).text == 'attached data'
        assert !oldRendered.exists()
    }

    @Test
    void macroTaskFailures() {
        Project project = TestProjects.create([:], 'confluence.macros=info\n')
        project.gint.taskHelper.add(macro(name: 'unknown', macro: 'chart'))
        // With expected: false the same unknown macro counts as success, so the results read 1, 0,
        // 1 in task order; rendering a task that does not exist fails.
        project.gint.taskHelper.add(macro(name: 'unknownExpected', macro: 'chart', expected: false))
        project.gint.taskHelper.add(macro(name: 'missingReference', render: 'nowhere'))
        project.run()
        assert project.tasks*.result == [1, 0, 1]

        // The false command exits non-zero, so the client fails and so does the macro task.
        Project failing = TestProjects.create(confluenceCli: 'false')
        failing.gint.taskHelper.add(macro(name: 'failingClient', macro: 'info'))
        failing.run()
        assert failing.tasks.getByName('failingClient').result == 1
    }
}
