/*
 * When applied to a Gradle project, this applies the base Gint plugin, gets its Gint extension and
 * extends it. It sets a command generator helper, adds getters for the Atlassian, Jsap and Slack
 * helpers through Gint's metaClass, adds search methods that delegate to those helpers, and
 * finally sets a task helper. Each helper is built on first access and kept in this plugin
 * object's fields. The methods are added to the metaClass of the extension passed to apply, so
 * each project's Gint keeps its own helpers.
 */
package org.nortera.atlassian.plugin

import org.nortera.atlassian.helpers.AtlassianHelper
import org.nortera.atlassian.helpers.AtlassianTaskHelper
import org.nortera.atlassian.helpers.BambooHelper
import org.nortera.atlassian.helpers.BitbucketHelper
import org.nortera.atlassian.helpers.CmdGeneratorHelper
import org.nortera.atlassian.helpers.ConfluenceHelper
import org.nortera.atlassian.helpers.JiraHelper
import org.nortera.atlassian.helpers.JsapHelper
import org.nortera.atlassian.helpers.ServiceDeskHelper
import org.nortera.atlassian.helpers.SlackHelper
import org.nortera.plugin.Gint
import org.nortera.plugin.GintPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Main gradle plugin class, contains all the custom helper methods used, core functionality and configurations of additional plugins
 *
 */
public class GintAtlassianPlugin implements Plugin<Project> {

    /**
     * Cached helpers stay null until the matching getter added in setHelpers first runs, which
     * then fills the field.
     */
    JsapHelper jsapHelper
    AtlassianHelper atlassianHelper
    BambooHelper bambooHelper
    BitbucketHelper bitbucketHelper
    ConfluenceHelper confluenceHelper
    JiraHelper jiraHelper
    ServiceDeskHelper serviceDeskHelper
    SlackHelper slackHelper

    @Override
    void apply(Project project) {
        // GintPlugin must be applied first so that the Gint extension exists; getByType throws if
        // no extension of that type is registered.
        project.pluginManager.apply(GintPlugin.class)
        Gint gint = project.extensions.getByType(Gint)
        gint.cmdGeneratorHelper = new CmdGeneratorHelper(gint)
        setHelpers(gint)
        setGintMethods(gint)
        gint.taskHelper = new AtlassianTaskHelper(gint)
    }

    // Helpers are created lazily on first access and then reused
    protected Object setHelpers(Gint gint) {
        // Each getter closure captures this plugin's field and the gint passed to apply, so the
        // helper is built with that extension.
        gint.metaClass.getJsapHelper {
            if (jsapHelper == null ) {
                jsapHelper = new JsapHelper(gint)
            }
            return jsapHelper
        }
        gint.metaClass.getAtlassianHelper {
            if (atlassianHelper == null ) {
                atlassianHelper = new AtlassianHelper(gint)
            }
            return atlassianHelper
        }
        gint.metaClass.getBambooHelper {
            if (bambooHelper == null ) {
                bambooHelper = new BambooHelper(gint)
            }
            return bambooHelper
        }
        gint.metaClass.getBitbucketHelper {
            if (bitbucketHelper == null ) {
                bitbucketHelper = new BitbucketHelper(gint)
            }
            return bitbucketHelper
        }
        gint.metaClass.getConfluenceHelper {
            if (confluenceHelper == null ) {
                confluenceHelper = new ConfluenceHelper(gint)
            }
            return confluenceHelper
        }
        gint.metaClass.getJiraHelper {
            if (jiraHelper == null ) {
                jiraHelper = new JiraHelper(gint)
            }
            return jiraHelper
        }
        gint.metaClass.getServiceDeskHelper {
            if (serviceDeskHelper == null ) {
                serviceDeskHelper = new ServiceDeskHelper(gint)
            }
            return serviceDeskHelper
        }
        gint.metaClass.getSlackHelper {
            if (slackHelper == null ) {
                slackHelper = new SlackHelper(gint)
            }
            return slackHelper
        }
    }

    protected Object setGintMethods(Gint gint){
        // Occurrence defaults to 1, so gint.searchForId(text) runs jsapHelper.searchForId(text,
        // 1), building the JsapHelper on first use.
        gint.metaClass.searchForId { def data, int occurrence=1 ->
            gint.getJsapHelper().searchForId (data, occurrence)
        }
        gint.metaClass.searchForUrl { def data, int occurrence=1 ->
            gint.getJsapHelper().searchForUrl (data, occurrence)
        }
        // Same pattern as searchForId, but the call goes through the lazily built JiraHelper
        // instead.
        gint.metaClass.searchForIssueKey { def data, int occurrence=1 ->
            gint.getJiraHelper().searchForIssueKey (data, occurrence)
        }
    }
}
