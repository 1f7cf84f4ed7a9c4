/*
 * Adds GintTasks to the project from task maps. Set-up tasks run before the other tasks and
 * tear-down tasks after them; dependsOn and mustRunAfter entries of a map are handed on.
 */
package org.nortera.helpers

import org.nortera.plugin.Gint
import org.nortera.tasks.GintTask

class TaskHelper extends BaseHelper {
    static final int SET_UP = 0
    static final int NORMAL = 1
    static final int TEAR_DOWN = 2

    TaskHelper(Gint gint) {
        super(gint)
    }

    GintTask add(Map map) {
        addTask(map, NORMAL)
    }

    GintTask addSetUp(Map map) {
        addTask(map, SET_UP)
    }

    GintTask addTearDown(Map map) {
        addTask(map, TEAR_DOWN)
    }

    protected GintTask addTask(Map map, int stage) {
        String name = gint.addTaskClosure?.call(map) ?: map.name ?: map.action
        map.name = name
        GintTask task = newTask(name, map)
        task.map = map
        task.stage = stage
        task.closures = [inline: map.inline]
        gint.project.tasks.each { other ->
            if (other instanceof GintTask && other != task && other.stage != stage) {
                other.stage < stage ? task.mustRunAfter(other) : other.mustRunAfter(task)
            }
        }
        if (map.dependsOn) task.dependsOn(map.dependsOn)
        if (map.mustRunAfter) task.mustRunAfter(map.mustRunAfter)
        task
    }

    /** Creates the task of the given name for a task map. */
    protected GintTask newTask(String name, Map map) {
        (GintTask) gint.project.task(type: GintTask, name)
    }
}
