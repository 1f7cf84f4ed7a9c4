/*
 * Maps a generator name to a closure that, given a Gradle task, builds a command line for an
 * Atlassian-style CLI from that task's user map. Names the parent class resolves take precedence.
 * Most generators resolve the CLI executable, read the action, file, product-specific keys, extra
 * parameter strings and redirect from the map, and interpolate them into one space-separated
 * command. The Confluence macro generator instead returns a 'run' command and puts its actions on
 * the task's standard input, one per line: store a page, render it, render the macro alone and
 * fetch an attachment. Page content is built as either wiki markup or storage-format XML.
 */
package org.nortera.atlassian.helpers

import org.nortera.atlassian.tasks.GintConfluenceConnectMacroTask
import org.nortera.helpers.Helper
import org.nortera.helpers.HtmlHelper
import org.nortera.interfaces.CmdGenerator
import org.nortera.plugin.Constants
import org.nortera.plugin.Gint
import org.nortera.tasks.GintTask
import org.gradle.api.Task

/** Generates the script command for a Gint task. */
class CmdGeneratorHelper extends org.nortera.helpers.CmdGeneratorHelper {

	CmdGeneratorHelper(Gint gint) {
		super(gint)
	}

	/**
	 * Only when the parent returns null are product names checked. A Groovy list case matches when
	 * the list contains the name, so 'jira' and 'jiracloud' share a generator. Unknown names reach
	 * default and return that same null.
	 */
	@Override
	public CmdGenerator getCmdGenerator(String name, Map parameters = null) {
		CmdGenerator cmdGenerator = super.getCmdGenerator(name, parameters)
		if (cmdGenerator != null) {
			return cmdGenerator
		} else {
			switch (name) {
				case ['cli', 'atlassian', 'acli']:
					return getCmdGeneratorForAtlassian(parameters)
				case ['confluence', 'confluencecloud']:
					return getCmdGeneratorForConfluence(parameters)
				case 'confluenceMacro':
					return getCmdGeneratorForConfluenceMacro(parameters)
				case ['jira', 'jiracloud']:
					return getCmdGeneratorForJira(parameters)
				case ['servicedesk', 'servicedeskcloud']:
					return getCmdGeneratorForServiceDesk(parameters)
				case 'bamboo':
					return getCmdGeneratorForBamboo(parameters)
				case ['bitbucket', 'bitbucketcloud']:
					return getCmdGeneratorForBitbucket(parameters)
				case 'slack':
					return getCmdGeneratorForSlack(parameters)
				case 'jsap':
					return getCmdGeneratorForJsap(parameters)
				default:
					return cmdGenerator
			}
		}
	}

	/**
	 * The executable is resolved once, when the generator is built, using the key 'atlassianCli'
	 * with 'acli' as fallback. The product comes from the task map, then the generator parameters,
	 * and may be empty.
	 */
	public CmdGenerator getCmdGeneratorForAtlassian(Map parameters) {
		String cli = helper.getWithExtendedLookup(parameters?.cli, 'atlassianCli', 'acli')

		return { Task task ->
			def map = getUserMap(task)

			def action = map?.action ?: map?.name
			def product = map?.product ?: parameters?.product ?: ''
			// A file value of true means the task's default output file for its name. Any other
			// truthy value is used as the path, and a falsy one omits the parameter. The other
			// generators below repeat this rule.
			String fileParameter = map?.file ? helper.jsapParameter('file', map?.file == true ? gint.getOutputFile(map?.name) : map?.file) : ''
			def parameterString = this.getParameterStringForJsapGenerator(map)
			def redirect = map?.redirect ?: ''

			// Missing pieces are interpolated as empty strings, so the command can contain runs of
			// spaces.
			return "$cli $product --action $action $fileParameter ${parameterString ?: ''} ${map?.parameters2 ?: ''} $redirect"
		}
	}

	/**
	 * getCli is called inside the closure, so the executable is resolved each time a task's
	 * command is generated, not when the generator is created.
	 */
	public CmdGenerator getCmdGeneratorForConfluence(Map parameters = null) {

		return { Task task ->

			def map = getUserMap(task)
			return getCmdForConfluence(getCli('confluence', parameters), map)
		}
	}

	public String getCli(String application, Map parameters = null) {
		// Uses parameters.cli, then the global 'cli' parameter, with the key application + 'Cli'
		// and the fallback 'acli ' + application. For 'jira' that gives 'jiraCli' and 'acli jira'.
		return helper.getWithExtendedLookup(parameters?.cli ?: helper.getParameterValue('cli'), application + 'Cli', 'acli ' + application)
	}

	public String getCmdForConfluence(String cli, Map map) {
		def action = map?.action ?: map?.name
		// As in the other generators, a false or empty file value leaves the parameter out.
		String fileParameter = map?.file ? helper.jsapParameter('file', map?.file == true ? gint.getOutputFile(map?.name) : map?.file) : ''
		String space = map?.space ? helper.jsapParameter('space', map?.space) : ''
		String title = map?.title ? helper.jsapParameter('title', map?.title) : ''
		def parameterString = this.getParameterStringForJsapGenerator(map)
		def redirect = map?.redirect ?: ''

		return "$cli --action $action $space $title $fileParameter $parameterString ${map?.parameters2 ?: ''} $redirect"
	}

	public CmdGenerator getCmdGeneratorForConfluenceMacro(Map parameters = null) {

		def cli = getCli('confluence', parameters)

		return { Task t ->

			Map map = getUserMap(t)

			// Tasks that are not GintTasks, or that name neither a macro nor a render task, get an
			// ordinary Confluence command.
			if (!(t instanceof GintTask) || (map?.macro == null && map?.render == null)) {
				return getCmdGeneratorForConfluence(parameters).callback(t)
			}

			GintTask task = t

			// Output path with an empty extension; the rendered page is written next to it with
			// '.html' appended.
			def name = gint.getOutputFile(task.name, '')
			def rendered = name + '.html'

			Task referencedTask = null
			Map referencedMap = null

			String render = map?.render?.toString()
			// render names another Gradle task whose map supplies the space, the title and
			// possibly the macro. getByName throws when no task has that name.
			if (helper.isNotBlank(render)) {
				referencedTask = gint.project.tasks.getByName(render)
				referencedMap = getUserMap(referencedTask)
			}

			// isReferenced is true only when render points at a different task. A task naming
			// itself and carrying its own content counts as new content to store.
			def isReferenced = referencedTask != null && referencedTask.name != map?.name
			def isNewContent = helper.isNotBlank(render) && !isReferenced && map?.content != null

			def updatePage = (map?.macro || isNewContent)
			// wiki true forces wiki markup. Otherwise the task's storageFormat true wins, and a
			// generator-wide storageFormat true applies unless the task sets false.
			def isStorageFormat = map?.wiki != true && ((map?.storageFormat == true) || (parameters?.storageFormat == true && map?.storageFormat != false))

			if (referencedMap == null) {
				referencedMap = map
			}

			// An output check with no file of its own is pointed at the rendered HTML.
			if (map?.output instanceof Map && map?.output.file == null) {
				map.output.file = rendered
			}

			def encoding = null

			// This runs before task.expected is overwritten below, so it sees the user's own
			// expectation. A task expected to succeed gets the error indicator in failData,
			// meaning it must not appear; otherwise it goes in data.
			def errorIndicatorLocation = task.isExpectedResult(0, map?.expected, map?.name) ? 'failData' : 'data'
			map[errorIndicatorLocation] = helper.getAsCollection(map[errorIndicatorLocation])
			// The macro error indicator is added only when there is no render task, and a null
			// entry in the list suppresses it.
			if (parameters?.macroErrorIndicator && map?.render == null && !(map[errorIndicatorLocation] instanceof List && map[errorIndicatorLocation]?.contains(null))) {
				map[errorIndicatorLocation] += [parameters.macroErrorIndicator]
			}

			// From here the expected value applies to the CLI exit code: cliExpected if given,
			// else 0.
			task.expected = (map?.cliExpected != null) ? task.convertExpectedToInteger(map?.cliExpected) : 0
			encoding = (map?.encoding ?: (parameters?.encoding ?: task.encoding))

			// Macro definition and content come from this task when it defines a macro, otherwise
			// from the referenced task.
			def macroMap = (map?.macro != null) ? map : referencedMap

			// Newlines become a literal backslash-n escape, so the content stays on one line of
			// the standard input assembled at the end.
			def content = (macroMap?.content ?: generateMacroPageContent(macroMap, parameters, isStorageFormat)).replace('\n', ' \\n ')

			def builder = new StringBuilder()
			builder.append(' --space ')
			// Space falls back from the referenced task, to the generator parameters, to the
			// Confluence helper's default. Title falls back to the referenced task's name.
			builder.append(helper.doubleQuoteString(referencedMap?.space ?: parameters?.space ?: gint.getConfluenceHelper().getSpaceKey()))
			builder.append(' --title ')
			builder.append(helper.doubleQuoteString(referencedMap?.title ?: referencedMap?.name))
			if (encoding != null) {
				builder.append(' --encoding ').append(encoding)
			}
			def common = builder.toString()

			List actionList = []

			if (updatePage) {
				// storePage uses the task's parent, then the generator's, then the helper's
				// default. Storage format adds a valueless noConvert flag. storeParameters is
				// appended raw.
				actionList << helper.jsapParameter([
					action: 'storePage',
					parent: (map?.parent ?: (parameters?.parent ?: gint.getConfluenceHelper().getParent())),
					content: content
				] + (isStorageFormat ? [noConvert: null] : [:]), '"') +
				(map?.storeParameters ?: '') + common

			}

			// With skipRender, any earlier rendered file is deleted so a stale page is not
			// checked.
			if (map.skipRender == true) {
				gint.project.ant.delete(file: rendered, quiet: true)
			} else {
				actionList << '-a renderPage -f ' + gint.helper.doubleQuoteString(rendered) + common
			}

			// Connect macro tasks get no render action. Other tasks render the macro alone into a
			// .txt file, which is deleted first so an old result cannot be read.
			if (!(task instanceof GintConfluenceConnectMacroTask) && (map?.macro != null || (isReferenced && referencedMap?.macro != null))) {
				map.renderedMacroFile = gint.getOutputFile(map?.name, '.txt')
				gint.project.ant.delete(file: map?.renderedMacroFile, quiet: true)
				actionList << helper.jsapParameter([
					action: 'render',
					file: map?.renderedMacroFile,
					content: getMacroContent(macroMap, parameters, isStorageFormat).replace('\n', ' \\n '),
					clean: null
				] +
				(isStorageFormat ? [noConvert: null] : [:]) +
				((map?.cookies != null) ? [cookies: map?.cookies] : [:]), '"') + common
			}

			if (map?.attachment != null && map.attachment != false) {
				// A string attachment is the attachment name itself. Any other non-false value
				// takes macroMap.attachment, or failing that macroMap.name. The target file
				// defaults to a .txt output file named after the attachment.
				def attachmentName = (map.attachment instanceof String || map.attachment instanceof GString) ? map.attachment : (macroMap.attachment ?: macroMap.name)
				if (!helper.isNotBlank(map.attachmentFile)) {
					map.attachmentFile = gint.getOutputFile(attachmentName, '.txt')
				}
				actionList << helper.jsapParameter([action: 'getAttachment', file: map.attachmentFile, name: attachmentName], '"') + common
			}

			builder = new StringBuilder()
			// The returned command only invokes the CLI's run action, with --quiet unless Gint is
			// verbose. The actions are supplied on standard input, one per line.
			builder.append(cli).append(' -a run ').append(!gint.getVerbose() ? ' --quiet' : '')
			task.standardInput = actionList.join(Constants.EOL)
			return builder.toString()
		}
	}

	public String generateMacroPageContent(Map map, Map parameters, boolean isStorageFormat) {
		// Builds, in order: page begin, a Test heading, an optional {wiki} wrapper around the
		// macro, a documentation table and page end. A task's macroPageBegin or macroPageEnd
		// overrides the generator's value, which has separate storage-format and wiki variants.
		StringBuilder content = new StringBuilder()

		content << '\n'
		content << ((map?.macroPageBegin != null) ? map?.macroPageBegin : ((isStorageFormat ? parameters?.macroStoragePageBegin : parameters?.macroPageBegin) ?: ''))

		if (map?.omitDocumentation != true) {
			content << (isStorageFormat ? '<h4>Test</h4>' : '\n\nh4. Test')
			content << '\n'
		}

		// The wrapper is used when the task sets wiki true, or the generator does and the task
		// does not set false. This check must match the closing one below.
		if (map?.wiki == true || (parameters?.wiki == true && map?.wiki != false)) {
			content << '\n{wiki}'
		}

		content << getMacroContent(map, parameters, isStorageFormat)

		if (map?.wiki == true || (parameters?.wiki == true && map?.wiki != false)) {
			content << '\n{wiki}'
		}

		if (map?.omitDocumentation != true) {
			if (isStorageFormat) {
				// The documentation table is wiki markup, so in storage format it is embedded as a
				// CDATA body of an unmigrated-inline-wiki-markup macro.
				content << generateMacroStorageFormat([macro: 'unmigrated-inline-wiki-markup', body: HtmlHelper.cdataWrapper(getMacroPageContentHeadSection(map, parameters, isStorageFormat)), bodyType: 'plain-text-body', inlineBody: true])
			} else {
				content << getMacroPageContentHeadSection(map, parameters, isStorageFormat)
			}
		}

		content << '\n' << ((map?.macroPageEnd != null) ? map?.macroPageEnd : ((isStorageFormat ? parameters?.macroStoragePageEnd : parameters?.macroPageEnd) ?: ''))
		content.toString()
	}

	protected def getMacroPageContentHeadSection(Map map, Map parameters, boolean isStorageFormat = false) {

		// Builds a wiki table with rows for Macro, Description and Details, plus Before and After
		// text when given. Details shows the macro content without before or after text inside a
		// noformat block.
		StringBuilder content = new StringBuilder()

		content << '\n\nh4. Documentation'
		content << '\n'
		content << "\n || Macro | ${map?.macro} |"
		if (map?.description) {
			content << "\n || Description | ${map?.description} |"
		}
		content << '\n || Details | {noformat:nopanel=true}'
		content << getMacroContent(map, parameters, isStorageFormat, false)
		if (isStorageFormat) {
			content << '\n'
			LinkedHashMap macro = [
				name: map?.macro,
				parameters: map?.parameters,
				inlineBody: map?.inlineBody,
				bodyType: map?.bodyType,
				body: map?.body
			]
			// In storage format the macro definition, with null entries removed, is also written
			// into the same buffer by a Helper whose message closure appends to content.
			def macroHelper = new Helper(helper.gint)
			macroHelper.setMessageClosure(Helper.getStandardMessageClosure(content))
			macroHelper.log('macro', Helper.removeNulls(macro))
		}
		content << ' {noformat} |'

		if (map?.beforeText) {
			content << "\n || Before text | {noformat:nopanel=true} ${map?.beforeText} {noformat} |"
		}
		if (map?.afterText) {
			content << "\n || After text | {noformat:nopanel=true} ${map?.afterText} {noformat} |"
		}
		return content.toString()
	}

	protected String getMacroContent(Map map, Map parameters, boolean isStorageFormat, boolean includeBeforeAfter = true) {
		return isStorageFormat ? getStorageFormatMacroContent(map, parameters, includeBeforeAfter) : getWikiMacroContent(map, parameters, includeBeforeAfter)
	}

	protected String getWikiMacroContent(Map map, Map parameters, includeBeforeAfter = true) {
		// Example: macro 'info', parameters 'title=x' and body 'hi' give
		// "\n{info:title=x}\nhi\n{info}". A parameters map is joined with '|' between entries and
		// '=' between key and value. parameters2 follows after '|'.
		def builder = new StringBuilder()
		builder.append('\n')
		if (includeBeforeAfter && map?.beforeText != null) {
			builder.append(map?.beforeText)
		}
		builder.append('{').append(map?.macro)
		if (map?.parameters != null) {
			builder.append(':')
			builder.append(map?.parameters instanceof Map ? helper.mapToSeparatedString(map.parameters, '|', '=') : map?.parameters)
		}
		if (map?.parameters2 != null) {
			builder.append('|').append(map?.parameters2 instanceof Map ? helper.mapToSeparatedString(map.parameters2, '|', '=') : map?.parameters2)
		}
		builder.append('}')
		if (map?.body != null) {
			// A closure body is called to produce its text. inlineBody true drops the line breaks
			// around the body.
			def body = (map?.body instanceof Closure) ? map.body.call() : map?.body
			def bodyBreak = (map?.inlineBody != true) ? '\n' : ''
			builder.append(bodyBreak).append(body).append(bodyBreak)
			builder.append('{').append(map?.macro).append('}')
		}
		if (includeBeforeAfter && map?.afterText != null) {
			builder.append(map?.afterText)
		}
		return builder.toString()
	}

	protected String getStorageFormatMacroContent(Map map, Map parameters, includeBeforeAfter = true) {
		// Storage-format counterpart of the wiki builder above, with the same optional before and
		// after text.
		StringBuilder builder = new StringBuilder()
		builder.append('\n')
		if (includeBeforeAfter && map?.beforeText != null) {
			builder.append(map?.beforeText)
		}
		builder.append(generateMacroStorageFormat(map))
		if (includeBeforeAfter && map?.afterText != null) {
			builder.append(map?.afterText)
		}
		return builder.toString()
	}

	/** Generates the storage format XML for the given macro definition. */
	public String generateMacroStorageFormat(Map map) {

		// Example: macro 'info', parameters [title: 'T'] and body 'B' give "<ac:macro
		// ac:name='info'><ac:parameter
		// ac:name='title'>T</ac:parameter><ac:rich-text-body><p>B</p></ac:rich-text-body></ac:macro>".
		// A falsy parameter value yields an empty element, and a non-map parameters value is
		// inserted verbatim.
		StringBuilder builder = new StringBuilder()
		builder.append("<ac:macro ac:name='").append(map?.macro).append("'>")
		if (map?.parameters instanceof Map) {
			map.parameters.each {key, value ->
				builder.append("<ac:parameter ac:name='").append(key).append("'>")
				builder.append(value ?: '')
				builder.append('</ac:parameter>')
			}
		} else if (map?.parameters != null) {
			builder.append(map?.parameters)
		}
		if (map?.body != null) {
			// The body type defaults to rich-text-body. inlineBody true leaves out the surrounding
			// paragraph tags.
			def bodyType = map?.bodyType ?: 'rich-text-body'
			builder.append('<ac:').append(bodyType).append('>')
			builder.append((map?.inlineBody != true) ? '<p>' : '')
			builder.append(map?.body)
			builder.append((map?.inlineBody != true) ? '</p>' : '')
			builder.append('</ac:').append(bodyType).append('>')
		}
		builder.append('</ac:macro>')
		builder.toString()
	}

	public CmdGenerator getCmdGeneratorForJira(Map parameters = null) {

		// As with Confluence, the executable is resolved through getCli each time a command is
		// generated.
		return { Task task ->

			def map = getUserMap(task)
			return getCmdForJira(getCli('jira', parameters), map)
		}
	}

	public String getCmdForJira(String cli, Map map) {
		def action = map?.action ?: map?.name
		// Project and issue are emitted only when truthy, ahead of the file parameter.
		String fileParameter = map?.file ? helper.jsapParameter('file', map?.file == true ? gint.getOutputFile(map?.name) : map?.file) : ''
		String project = map?.project ? helper.jsapParameter('project', map?.project) : ''
		String issue = map?.issue ? helper.jsapParameter('issue', map?.issue) : ''
		def parameterString = this.getParameterStringForJsapGenerator(map)
		def redirect = map?.redirect ?: ''

		return "$cli --action $action $project $issue $fileParameter $parameterString ${map?.parameters2 ?: ''} $redirect"
	}

	public CmdGenerator getCmdGeneratorForServiceDesk(Map parameters = null) {
		// Resolved once at creation, with 'acli servicedesk' as fallback. Requests are addressed
		// by project and request.
		String cli = helper.getWithExtendedLookup(parameters?.cli, 'servicedeskCli', 'acli servicedesk')

		return { Task task ->

			def map = getUserMap(task)

			def action = map?.action ?: map?.name
			String fileParameter = map?.file ? helper.jsapParameter('file', map?.file == true ? gint.getOutputFile(map?.name) : map?.file) : ''
			String project = map?.project ? helper.jsapParameter('project', map?.project) : ''
			String request = map?.request ? helper.jsapParameter('request', map?.request) : ''
			def parameterString = this.getParameterStringForJsapGenerator(map)
			def redirect = map?.redirect ?: ''

			return "$cli --action $action $project $request $fileParameter $parameterString ${map?.parameters2 ?: ''} $redirect"
		}
	}

	public CmdGenerator getCmdGeneratorForBamboo(Map parameters = null) {
		// Bamboo options appear in the fixed order project, plan, build, job, number; each is
		// omitted when falsy.
		String cli = helper.getWithExtendedLookup(parameters?.cli, 'bambooCli', 'acli bamboo')

		return { Task task ->
			def map = getUserMap(task)

			def action = map?.action ?: map?.name
			String fileParameter = map?.file ? helper.jsapParameter('file', map?.file == true ? gint.getOutputFile(map?.name) : map?.file) : ''
			String project = map?.project ? helper.jsapParameter('project', map?.project) : ''
			String plan = map?.plan ? helper.jsapParameter('plan', map?.plan) : ''
			String build = map?.build ? helper.jsapParameter('build', map?.build) : ''
			String job = map?.job ? helper.jsapParameter('job', map?.job) : ''
			String number = map?.number ? helper.jsapParameter('number', map?.number) : ''
			def parameterString = this.getParameterStringForJsapGenerator(map)
			def redirect = map?.redirect ?: ''

			return "$cli --action $action $project $plan $build $job $number $fileParameter $parameterString ${map?.parameters2 ?: ''} $redirect"
		}
	}

	public CmdGenerator getCmdGeneratorForBitbucket(Map parameters = null) {
		// Bitbucket commands address project, repository and pull request, each omitted when
		// falsy.
		String cli = helper.getWithExtendedLookup(parameters?.cli, 'bitbucketCli', 'acli bitbucket')

		return { Task task ->
			def map = getUserMap(task)

			def action = map?.action ?: map?.name
			String fileParameter = map?.file ? helper.jsapParameter('file', map?.file == true ? gint.getOutputFile(map?.name) : map?.file) : ''
			String project = map?.project ? helper.jsapParameter('project', map?.project) : ''
			String repository = map?.repository ? helper.jsapParameter('repository', map?.repository) : ''
			String pullRequest = map?.pullRequest ? helper.jsapParameter('pullRequest', map?.pullRequest) : ''
			def parameterString = this.getParameterStringForJsapGenerator(map)
			def redirect = map?.redirect ?: ''

			return "$cli --action $action $project $repository $pullRequest $fileParameter $parameterString ${map?.parameters2 ?: ''} $redirect"
		}
	}

	public CmdGenerator getCmdGeneratorForSlack(Map parameters = null) {
		// Slack commands carry only an optional channel besides the common pieces.
		String cli = helper.getWithExtendedLookup(parameters?.cli, 'slackCli', 'acli slack')

		return { Task task ->
			def map = getUserMap(task)

			def action = map?.action ?: map?.name
			String fileParameter = map?.file ? helper.jsapParameter('file', map?.file == true ? gint.getOutputFile(map?.name) : map?.file) : ''
			String channel = map?.channel ? helper.jsapParameter('channel', map?.channel) : ''
			def parameterString = this.getParameterStringForJsapGenerator(map)
			def redirect = map?.redirect ?: ''

			return "$cli --action $action $channel $fileParameter $parameterString ${map?.parameters2 ?: ''} $redirect"
		}
	}

	public CmdGenerator getCmdGeneratorForJsap(Map parameters = null) {
		// Plain jsap commands have no product-specific options, and the executable falls back to
		// 'jsap'.
		String cli = helper.getWithExtendedLookup(parameters?.cli, 'jsapCli', 'jsap')

		return { Task task ->
			def map = getUserMap(task)

			def action = map?.action ?: map?.name
			String fileParameter = map?.file ? helper.jsapParameter('file', map?.file == true ? gint.getOutputFile(map?.name) : map?.file) : ''
			def parameterString = this.getParameterStringForJsapGenerator(map)
			def redirect = map?.redirect ?: ''

			return "$cli --action $action $fileParameter $parameterString ${map?.parameters2 ?: ''} $redirect"
		}
	}
}
