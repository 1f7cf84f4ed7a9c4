/*
 * General helper of the Gint framework: parameters, logging, running commands, the text forms of
 * client parameters, CSV and pretty-format parsing, and small text and collection utilities.
 */
package org.nortera.helpers

import java.util.regex.Matcher

import org.nortera.plugin.Gint

class Helper {
    /** Date format handed to command line clients so that their dates can be parsed back. */
    static final String jsonDateFormatString = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    Gint gint
    Closure messageClosure = { String text -> println text }

    Helper(Gint gint) {
        this.gint = gint
    }

    void setMessageClosure(Closure closure) {
        messageClosure = closure
    }

    /** A message closure that appends each message on a new line of the builder. */
    static Closure getStandardMessageClosure(StringBuilder builder) {
        return { String text -> builder.append('\n').append(text) }
    }

    void log(String label, def value) {
        messageClosure.call(label + ': ' + value)
    }

    Object getParameterValue(String name) {
        gint.project.findProperty(name)
    }

    boolean isParameterTrue(String name) {
        def value = getParameterValue(name)
        value == true || value == '' || value?.toString()?.equalsIgnoreCase('true')
    }

    boolean isDebug() {
        isParameterTrue('debug')
    }

    /** The value when it is not blank, else the parameter named by key when not blank, else the default. */
    String getWithExtendedLookup(Object value, String key, String defaultValue) {
        if (isNotBlank(value)) return value.toString()
        Object parameter = getParameterValue(key)
        return isNotBlank(parameter) ? parameter.toString() : defaultValue
    }

    String getWithExtendedLookup(Object value, String defaultValue) {
        isNotBlank(value) ? value.toString() : defaultValue
    }

    /**
     * Runs cmd in a shell. log prints the command, logOutput (or verbose) its output. Returns the
     * ParallelHelper when returnParallel is true, else whether the exit code was 0.
     */
    Object runCmd(Map parameters) {
        String cmd = parameters.cmd.toString()
        if (parameters.log == true) {
            log('cmd', gint.cmdLogClosure ? gint.cmdLogClosure.call(cmd) : cmd)
        }
        ParallelHelper parallel = gint.parallelHelper.shell(cmd)
        int returnCode = parallel.end(parameters.logOutput == true || parameters.verbose == true)
        return parameters.returnParallel == true ? parallel : returnCode == 0
    }

    /** A client parameter: --name "value", with quotes and backslashes escaped. */
    String jsapParameter(String name, def value) {
        '--' + name + ' ' + doubleQuoteString(value)
    }

    /** Client parameters of a map; a null value gives a flag, other values are quoted with quote. */
    String jsapParameter(Map map, String quote) {
        map.collect { key, value ->
            value == null ? '--' + key : '--' + key + ' ' + quote + escape(value.toString(), quote) + quote
        }.join(' ')
    }

    protected static String escape(String text, String quote) {
        text.replace('\\', '\\\\').replace(quote, '\\' + quote).replace('$', '\\$').replace('`', '\\`')
    }

    static String doubleQuoteString(def value) {
        '"' + escape(value.toString(), '"') + '"'
    }

    static String quoteString(def value) {
        "'" + value + "'"
    }

    static String stripQuotes(String text, String quote) {
        (text != null && text.length() >= 2 * quote.length() && text.startsWith(quote) && text.endsWith(quote)) ?
                text.substring(quote.length(), text.length() - quote.length()) : text
    }

    static String mapToSeparatedString(Map map, String separator, String keySeparator) {
        map.collect { key, value -> key.toString() + keySeparator + value }.join(separator)
    }

    static String listToSeparatedString(Map parameters) {
        (parameters.list as List).join(parameters.separator?.toString() ?: ',')
    }

    static List<String> readFileToList(def file) {
        File input = file instanceof File ? file : new File(file.toString())
        input.exists() ? input.readLines() : []
    }

    /** The fields of one CSV line; quoted fields may hold commas and doubled quotes. */
    static List<String> csvDataAsList(Map parameters) {
        List<String> fields = []
        Matcher matcher = parameters.data.toString() =~ /\s*(?:"((?:[^"]|"")*)"|([^,]*?))\s*(?:,|$)/
        while (matcher.find() && matcher.start() < parameters.data.toString().length()) {
            fields << (matcher.group(1) != null ? matcher.group(1).replace('""', '"') : matcher.group(2))
        }
        fields
    }

    /** The rows after the first as maps keyed by the first row's fields. */
    static List<Map<String, String>> convertRowListToMapList(List<List> rows) {
        if (rows.isEmpty()) return []
        List header = rows[0]
        rows.drop(1).collect { List row ->
            Map<String, String> map = [:]
            header.eachWithIndex { name, int i -> map.put(name.toString(), i < row.size() ? row[i] : null) }
            map
        }
    }

    /**
     * The value of a pretty-format line 'label . . . : value', label being a case insensitive
     * regular expression. Whole numbers are returned as Integer, blank or missing values as null.
     */
    static Object getPrettyFormatValue(String text, String label) {
        Matcher matcher = text =~ /(?im)^\s*${label}(?:\s*\.)*\s*:[ \t]*(.*?)\s*$/
        if (!matcher.find() || matcher.group(1).isEmpty()) return null
        String value = matcher.group(1)
        value ==~ /\d{1,9}/ ? Integer.valueOf(value) : value
    }

    static Map removeNullValues(Map map) {
        map.values().removeAll([null])
        map
    }

    static Map removeNulls(Map map) {
        map.findAll { key, value -> value != null }
    }

    /** Whether the first separated number (a version such as 9.4.1) is at least the second. */
    static boolean compareSeparatedGreaterThanOrEqual(String first, String second, String separator = '.') {
        if (first == null || second == null) return false
        List<String> a = first.tokenize(separator)
        List<String> b = second.tokenize(separator)
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            int x = i < a.size() && a[i].isInteger() ? a[i].toInteger() : 0
            int y = i < b.size() && b[i].isInteger() ? b[i].toInteger() : 0
            if (x != y) return x > y
        }
        true
    }

    static String abbreviateText(String text, int size) {
        (text == null || text.length() <= size) ? text : text.substring(0, size)
    }

    static Collection getAsCollection(def value) {
        value == null ? [] : (value instanceof Collection ? new ArrayList(value) : [value])
    }

    static boolean isBlank(def value) {
        value == null || value.toString().trim().isEmpty()
    }

    static boolean isNotBlank(def value) {
        !isBlank(value)
    }
}
