/*
 * Stand-in for the Atlassian command line client and the servers it commands (Jira, Confluence,
 * Bamboo, Bitbucket, Service Desk, Slack), which cannot be had here. It takes an optional product
 * word, --action (-a) and --name value parameters, keeps projects, issues, pages and attachments
 * as files in a state folder (environment ACLI_STATE, else build/acli under the current folder),
 * with settings in settings.properties there (<product>.version, <product>.url, <product>.user,
 * confluence.macros, confluence.connectMacros). Pages render its own plain way: wiki
 * {name:params}body{name}, h1. to h6. and storage <ac:macro> become simple HTML; Connect macros
 * become an iframe holding <div id="connect-content">. Started by stubs/bin/acli.
 */
package acli

import java.text.SimpleDateFormat

class Acli {
    static final List<String> PRODUCTS = ['jira', 'confluence', 'bamboo', 'bitbucket', 'servicedesk', 'slack']
    static final List<String> FLAGS = ['continue', 'quiet', 'noConvert', 'clean', 'help', 'verbose']
    static final Map<String, String> SHORT = [a: 'action', f: 'file', i: 'input', l: 'list', p: 'project']
    static final Map<String, String> ACTIONS = [
        getServerInfo: 'Server information', getClientInfo: 'Client information',
        createProject: 'Create a project', deleteProject: 'Delete a project', getProject: 'Get a project',
        getProjectList: 'List projects', createIssue: 'Create an issue', getIssueList: 'List issues',
        storePage: 'Store a page', renderPage: 'Render a page to a file', render: 'Render content to a file',
        addAttachment: 'Add an attachment', getAttachment: 'Get an attachment to a file',
        run: 'Run actions from standard input', runFromList: 'Run an action for each list entry', help: 'This help']

    File state
    String product
    Properties settings = new Properties()
    PrintStream out = System.out

    static void main(String[] args) {
        List<String> list = args as List
        String product = (list && !list[0].startsWith('-')) ? list.remove(0) : null
        File state = new File(System.getenv('ACLI_STATE') ?: 'build/acli').absoluteFile
        if (product != null && !(product in PRODUCTS)) {
            System.err.println "Error: Unknown product: ${product}"
            System.exit(1)
        }
        System.exit(new Acli(state, product).execute(list, System.in.newReader('UTF-8')))
    }

    Acli(File state, String product) {
        this.state = state
        this.product = product
        File file = new File(state, 'settings.properties')
        if (file.exists()) file.withReader('UTF-8') { settings.load(it) }
    }

    /** Runs one action line; 0 is success. */
    int execute(List<String> args, Reader input = null) {
        Map<String, String> p = parse(args)
        try {
            switch (p.action) {
                case 'run':
                    return runLines(input.readLines().findAll { it.trim() }, p)
                case 'runFromList':
                    List entries = p.list.split(',').collect { it.replace("'", '').trim() }
                    return runLines(entries.collect { p.input.replace('@entry@', it) }, p)
                default:
                    String text = invoke(p)
                    if (text != null && p.file && !(p.action in ['renderPage', 'render', 'getAttachment', 'addAttachment'])) {
                        write(new File(p.file), text, p)
                        text = "Output written to file: ${p.file}"
                    }
                    if (text != null && (!p.containsKey('quiet') || p.action.startsWith('get'))) out.println text
                    return 0
            }
        } catch (AcliException e) {
            System.err.println 'Error: ' + e.message
            return 1
        }
    }

    protected int runLines(List<String> lines, Map p) {
        int result = 0
        for (String line : lines) {
            int rc = execute(tokenize(line), null)
            result = Math.max(result, rc)
            if (rc != 0 && !p.containsKey('continue')) break
        }
        if (!p.containsKey('quiet')) out.println "Run completed: ${lines.size()} actions, ${result == 0 ? 'no errors' : 'errors'}."
        result
    }

    protected Map<String, String> parse(List<String> args) {
        Map<String, String> p = [:]
        for (int i = 0; i < args.size(); i++) {
            String arg = args[i]
            if (!arg.startsWith('-')) continue
            String key = arg.startsWith('--') ? arg.substring(2) : (SHORT[arg.substring(1)] ?: arg.substring(1))
            p[key] = (key in FLAGS || i + 1 >= args.size()) ? '' : args[++i]
        }
        p
    }

    /** Splits a line as a shell does: blanks separate, quotes group, backslash escapes. */
    static List<String> tokenize(String line) {
        List<String> tokens = []
        StringBuilder token = null
        String quote = null
        for (int i = 0; i < line.length(); i++) {
            String c = line[i]
            if (quote == null && c.trim().isEmpty()) {
                if (token != null) tokens << token.toString()
                token = null
                continue
            }
            token = token ?: new StringBuilder()
            if (c == quote) {
                quote = null
            } else if (quote == null && (c == '"' || c == "'")) {
                quote = c
            } else if (c == '\\' && quote != "'" && i + 1 < line.length() && (quote == null || line[i + 1] in ['"', '\\', '$', '`'])) {
                token.append(line[++i])
            } else {
                token.append(c)
            }
        }
        if (token != null) tokens << token.toString()
        tokens
    }

    protected String invoke(Map<String, String> p) {
        switch (p.action) {
            case 'getServerInfo': return serverInfo(p)
            case 'getClientInfo': return clientInfo()
            case 'createProject':
                File file = projectFile(p.project)
                if (file.exists()) throw new AcliException("Project ${p.project} already exists.")
                file.parentFile.mkdirs()
                file.text = p.name ?: p.project
                return "Project ${p.project} created."
            case 'deleteProject':
                File file = projectFile(p.project)
                if (!file.exists()) {
                    if (p.containsKey('continue')) return "Project ${p.project} not found, continuing."
                    throw new AcliException("Project ${p.project} not found.")
                }
                file.delete()
                new File(dir('issues'), p.project).deleteDir()
                return "Project ${p.project} deleted."
            case 'getProject':
                File file = projectFile(p.project)
                if (!file.exists()) throw new AcliException("Project ${p.project} not found.")
                return pretty(['Key': p.project, 'Name': file.text])
            case 'getProjectList':
                List<File> files = (dir('projects').listFiles() ?: []).findAll { !p.regex || it.name ==~ p.regex }.sort { it.name }
                boolean keyOnly = p.columns == 'key'
                return ([keyOnly ? '"Key"' : '"Key","Name"'] + files.collect { keyOnly ? csv(it.name) : csv(it.name) + ',' + csv(it.text) }).join('\n')
            case 'createIssue':
                if (!projectFile(p.project).exists()) throw new AcliException("Project ${p.project} not found.")
                File issues = new File(dir('issues'), p.project)
                issues.mkdirs()
                int number = (issues.list()?.length ?: 0) + 1
                new File(issues, "${p.project}-${number}").text = (p.type ?: 'Task') + '\n' + (p.summary ?: '')
                // The id is 10000 plus the issue's number within its project, so ids repeat across
                // projects in this stub, unlike a real Jira server, which gives every issue its
                // own id.
                return "Issue ${p.project}-${number} created with id ${10000 + number} in project ${p.project}."
            case 'getIssueList':
                if (!projectFile(p.project).exists()) throw new AcliException("Project ${p.project} not found.")
                List<File> issues = (new File(dir('issues'), p.project).listFiles() ?: []).sort { it.name.tokenize('-').last() as int }
                return (['"Key","Type","Summary"'] + issues.collect { File f ->
                    List lines = f.readLines()
                    [f.name, lines[0], lines.size() > 1 ? lines[1] : ''].collect { csv(it) }.join(',')
                }).join('\n')
            case 'storePage':
                File page = pageFile(p)
                page.parentFile.mkdirs()
                write(page, (p.containsKey('noConvert') ? 'storage\n' : 'wiki\n') + p.content.replace('\\n', '\n'), p)
                File display = new File(state, "display/${p.space}/${p.title}")
                display.parentFile.mkdirs()
                write(display, renderPage(p), p)
                return "Page ${p.title} stored in space ${p.space}${p.parent ? ' under ' + p.parent : ''}."
            case 'renderPage':
                write(new File(p.file), renderPage(p), p)
                return "Page ${p.title} rendered to file: ${p.file}"
            case 'render':
                String html = render(p.content.replace('\\n', '\n'), p.containsKey('noConvert'), p)
                write(new File(p.file), p.containsKey('clean') ? html : "<html><body>${html}</body></html>", p)
                return "Content rendered to file: ${p.file}"
            case 'addAttachment':
                if (!pageFile(p).exists()) throw new AcliException("Page ${p.title} not found in space ${p.space}.")
                File attachment = attachmentFile(p, p.name ?: new File(p.file).name)
                attachment.parentFile.mkdirs()
                attachment.bytes = new File(p.file).bytes
                return "Attachment ${attachment.name} added to page ${p.title}."
            case 'getAttachment':
                File attachment = attachmentFile(p, p.name)
                if (!attachment.exists()) throw new AcliException("Attachment ${p.name} not found on page ${p.title}.")
                new File(p.file).bytes = attachment.bytes
                return "Attachment ${p.name} written to file: ${p.file}"
            case 'help':
                System.err.println "Usage: acli [product] --action <action> [--name value ...]\nActions:"
                ACTIONS.each { name, text -> System.err.println "  ${name.padRight(16)}${text}" }
                return null
            default:
                throw new AcliException("Unknown action: ${p.action}. Use --action help for the list of actions.")
        }
    }

    protected String serverInfo(Map<String, String> p) {
        String name = product ?: 'atlassian'
        String format = p.dateFormat ?: 'yyyy-MM-dd HH:mm:ss'
        // Product, version, build, URL and user come from settings or fixed defaults such as
        // version 9, not from any server, and the title is made from the product name.
        pretty([
            'Product'          : setting('product', name == 'servicedesk' ? 'Service Desk' : name.capitalize()),
            'Hosting'          : setting('hosting', 'server'),
            'Version'          : setting('version', '9'),
            'Build'            : setting('build', '1'),
            'Base URL'         : setting('url', state.toURI().toString()),
            'Title'            : setting('title', name.capitalize() + ' stand-in'),
            'Current time'     : new SimpleDateFormat(format).format(new Date()),
            'Time zone'        : TimeZone.default.ID,
            'User'             : setting('user', 'automation')])
    }

    protected String clientInfo() {
        Runtime runtime = Runtime.runtime
        long mb = 1024 * 1024
        // The client name, version, description and Java compatibility are fixed strings here, not
        // facts about any installed client.
        pretty([
            'Client name'              : 'acli',
            'Client version'           : '1.0',
            'Client description'       : 'Command line client stand-in',
            'Client usage'             : 'acli [product] --action <action>',
            'Client java compatibility': '17',
            'OS name'                  : System.getProperty('os.name'),
            'OS version'               : System.getProperty('os.version'),
            'Java name'                : System.getProperty('java.vm.name'),
            'Java version'             : System.getProperty('java.version'),
            'Java arguments'           : java.lang.management.ManagementFactory.runtimeMXBean.inputArguments.join(' '),
            'Used memory (MB)'         : (runtime.totalMemory() - runtime.freeMemory()).intdiv(mb),
            'Free memory (MB)'         : runtime.freeMemory().intdiv(mb),
            'Total memory (MB)'        : runtime.totalMemory().intdiv(mb),
            'Max memory (MB)'          : runtime.maxMemory().intdiv(mb)])
    }

    protected String setting(String name, String defaultValue) {
        settings.getProperty("${product}.${name}", defaultValue)
    }

    /** Labelled lines: label, dots to a common column, colon, value. */
    protected static String pretty(Map map) {
        int width = map.keySet()*.length().max() + 2
        map.collect { key, value ->
            String label = key.toString() + ' '
            while (label.length() < width) label += '. '
            "${label.padRight(width + 1)}: ${value}"
        }.join('\n')
    }

    protected static String csv(Object value) {
        '"' + value.toString().replace('"', '""') + '"'
    }

    protected File dir(String name) {
        new File(state, "${product ?: 'default'}/${name}")
    }

    protected File projectFile(String key) {
        if (!key) throw new AcliException('Missing project.')
        new File(dir('projects'), key)
    }

    protected File pageFile(Map p) {
        new File(dir('pages'), "${p.space}/${p.title}")
    }

    protected File attachmentFile(Map p, String name) {
        new File(dir('pages'), "${p.space}/${p.title}.attachments/${name}")
    }

    protected void write(File file, String text, Map p) {
        file.absoluteFile.parentFile.mkdirs()
        file.setText(text, p.encoding ?: 'UTF-8')
    }

    protected String renderPage(Map p) {
        File page = pageFile(p)
        if (!page.exists()) throw new AcliException("Page ${p.title} not found in space ${p.space}.")
        List<String> lines = page.getText(p.encoding ?: 'UTF-8').readLines()
        "<html><head><title>${p.title}</title></head><body>\n${render(lines.drop(1).join('\n'), lines[0] == 'storage', p)}\n</body></html>"
    }

    /** Renders wiki or storage-format content to simple HTML. */
    protected String render(String content, boolean storage, Map p) {
        String text = content
        String previous = null
        while (text != previous) {
            previous = text
            text = storage ?
                text.replaceFirst(/(?s)<ac:macro ac:name=['"]([\w-]+)['"]>((?:(?!<ac:macro ).)*?)<\/ac:macro>/) { all, name, inner ->
                    String parameters = (inner =~ /(?s)<ac:parameter ac:name=['"]([\w-]+)['"]>(.*?)<\/ac:parameter>/).collect { it[1] + '=' + it[2] }.join('|')
                    def body = inner =~ /(?s)<ac:([\w-]+-body)>(.*)<\/ac:\1>/
                    macro(name, parameters, body.find() ? body.group(2).replaceAll(/(?s)<!\[CDATA\[(.*?)]]>/, '$1') : '', p)
                } :
                text.replaceFirst(/(?s)\{([\w-]+)(?::([^}]*))?}((?:(?!\{\1[:}]).)*?)\{\1}/) { all, name, parameters, body ->
                    macro(name, parameters ?: '', body, p)
                }
        }
        if (!storage) {
            text = text.replaceAll(/\{([\w-]+)(?::([^}]*))?}/) { all, name, parameters -> macro(name, parameters ?: '', '', p) }
            text = text.replaceAll(/(?m)^\s*h([1-6])\.\s*(.*)$/, '<h$1>$2</h$1>')
        }
        text.trim()
    }

    /**
     * Macros become a plain div named after the macro, with parameters in data-parameters, and
     * Connect macros become a local frame file, unlike real Confluence, where each macro produces
     * its own markup.
     */
    protected String macro(String name, String parameters, String body, Map p) {
        List<String> connect = settings.getProperty('confluence.connectMacros', '').tokenize(', ')
        List<String> known = settings.getProperty('confluence.macros', '').tokenize(', ')
        if (name in connect) {
            File frames = new File(state, "display/${p.space}/frames")
            frames.mkdirs()
            File frame = new File(frames, "${p.title.replaceAll(/\W/, '_')}-${name}-${(frames.list()?.length ?: 0) + 1}.html")
            frame.text = "<html><body><div id=\"connect-content\" class=\"${name}\">${body.trim()}</div></body></html>"
            return "<iframe src=\"frames/${frame.name}\"></iframe>"
        }
        if (known && !(name in known)) {
            return "<div class=\"error\">Unknown macro: ${name}</div>"
        }
        "<div class=\"macro ${name}\" data-parameters=\"${parameters.replace('"', '&quot;')}\">${body.trim()}</div>"
    }
}

class AcliException extends Exception {
    AcliException(String message) {
        super(message)
    }
}
