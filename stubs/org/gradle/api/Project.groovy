/*
 * Stand-in for Gradle's Project (Gradle is a host that is not served here): project properties
 * (the -P parameters), plugins applied by class or by id through META-INF/gradle-plugins, named
 * extensions, tasks created by type and name, an AntBuilder, and run(), which executes the tasks
 * in dependsOn / mustRunAfter order.
 */
package org.gradle.api

import groovy.ant.AntBuilder

class Project {
    String name
    File projectDir
    File buildDir
    Map<String, Object> propertyMap
    PluginManager pluginManager = new PluginManager(this)
    ExtensionContainer extensions = new ExtensionContainer()
    TaskContainer tasks = new TaskContainer()
    AntBuilder ant = new AntBuilder()

    static {
        // Methods that plug-ins add through a class's metaClass reach objects made before.
        ExpandoMetaClass.enableGlobally()
    }

    Project(String name, File projectDir, Map<String, Object> properties = [:]) {
        this.name = name
        this.projectDir = projectDir
        this.buildDir = new File(projectDir, 'build')
        this.propertyMap = properties
    }

    /**
     * Only the map given to the constructor is searched in this stub, whereas Gradle's
     * findProperty also finds extensions, extra properties and the project's own properties such
     * as name.
     */
    Object findProperty(String propertyName) {
        propertyMap.get(propertyName)
    }

    TaskContainer getTasks() {
        tasks
    }

    Task task(Map args, String taskName) {
        if (tasks.findByName(taskName) != null) {
            throw new IllegalStateException("Cannot add task '${taskName}' as a task with that name already exists.")
        }
        Class type = (Class) (args.type ?: DefaultTask)
        def task = type.getDeclaredConstructor().newInstance()
        task.name = taskName
        task.project = this
        tasks.add((Task) task)
        (Task) task
    }

    def propertyMissing(String propertyName) {
        def extension = extensions.findByName(propertyName)
        if (extension == null) throw new MissingPropertyException(propertyName, Project)
        extension
    }

    /** Executes every task once, each after the tasks it depends on or must run after. */
    List<Task> run() {
        List<Task> done = []
        Closure visit
        visit = { Task task, Set<Task> path ->
            if (task in done) return
            if (task in path) throw new IllegalStateException("Circular task order at ${task.name}")
            ((task.dependsOn + task.mustRunAfter) as List).each { def other ->
                Task before = other instanceof Task ? other : tasks.findByName(other.toString())
                // A task named in mustRunAfter is executed here even when nothing else needs it,
                // whereas Gradle only uses mustRunAfter for ordering and never schedules a task
                // because of it.
                if (before != null) visit(before, path + task)
            }
            task.execute()
            done << task
        }
        tasks.toList().each { visit(it, [] as Set) }
        done
    }
}

class PluginManager {
    Project project
    Set<Class> applied = []

    PluginManager(Project project) {
        this.project = project
    }

    void apply(Class type) {
        if (applied.add(type)) {
            ((Plugin) type.getDeclaredConstructor().newInstance()).apply(project)
        }
    }

    void apply(String id) {
        InputStream stream = getClass().classLoader.getResourceAsStream("META-INF/gradle-plugins/${id}.properties")
        if (stream == null) throw new IllegalArgumentException("Plugin with id '${id}' not found.")
        Properties properties = new Properties()
        stream.withStream { properties.load(it) }
        apply(Class.forName(properties.getProperty('implementation-class')))
    }
}

class ExtensionContainer {
    Map<String, Object> extensions = [:]

    def <T> T create(String name, Class<T> type, Object... args) {
        T extension = type.newInstance(args)
        // An existing extension with the same name is silently replaced here, whereas Gradle
        // refuses to register a second extension under one name.
        extensions.put(name, extension)
        extension
    }

    def <T> T getByType(Class<T> type) {
        def extension = extensions.values().find { type.isInstance(it) }
        if (extension == null) throw new IllegalArgumentException("Extension of type '${type.simpleName}' does not exist.")
        (T) extension
    }

    Object findByName(String name) {
        extensions.get(name)
    }
}

class TaskContainer implements Iterable<Task> {
    Map<String, Task> taskMap = new LinkedHashMap<>()

    void add(Task task) {
        taskMap.put(task.name, task)
    }

    Task findByName(String name) {
        taskMap.get(name)
    }

    Task getByName(String name) {
        Task task = findByName(name)
        if (task == null) throw new IllegalArgumentException("Task with name '${name}' not found in project.")
        task
    }

    boolean contains(Object task) {
        taskMap.containsValue(task)
    }

    Iterator<Task> iterator() {
        new ArrayList<Task>(taskMap.values()).iterator()
    }
}
