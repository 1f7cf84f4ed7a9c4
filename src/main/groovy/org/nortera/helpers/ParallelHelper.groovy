/*
 * Runs shell commands alongside the build: shell() starts a command and collects its output
 * streams in the background, end() waits for it and gives its exit code.
 */
package org.nortera.helpers

import org.nortera.plugin.Gint

class ParallelHelper {
    Gint gint
    Process process
    List<String> outList = Collections.synchronizedList([])
    List<String> errorList = Collections.synchronizedList([])
    List<Thread> readers = []
    Integer returnCode

    ParallelHelper(Gint gint) {
        this.gint = gint
    }

    /** Starts cmd in a shell in the project folder, writing input to its standard input. */
    ParallelHelper shell(String cmd, String input = null, String encoding = null) {
        ParallelHelper parallel = new ParallelHelper(gint)
        ProcessBuilder builder = new ProcessBuilder('sh', '-c', cmd)
        builder.directory(gint.project.projectDir)
        parallel.process = builder.start()
        String charset = encoding ?: 'UTF-8'
        parallel.readers << parallel.reader(parallel.process.inputStream, parallel.outList, charset)
        parallel.readers << parallel.reader(parallel.process.errorStream, parallel.errorList, charset)
        parallel.process.outputStream.withWriter(charset) { if (input != null) it.write(input) }
        parallel
    }

    protected Thread reader(InputStream stream, List<String> list, String charset) {
        Thread.start { stream.eachLine(charset) { String line -> list << line } }
    }

    /** Waits for the command; print shows both output lists. Returns the exit code. */
    int end(boolean print) {
        returnCode = process.waitFor()
        readers*.join()
        if (print) {
            printOutList()
            printErrorList()
        }
        returnCode
    }

    void printOutList() {
        outList.each { println it }
    }

    void printErrorList() {
        errorList.each { System.err.println it }
    }
}
