/*
 * Captures the HTML that a Confluence Connect macro renders in the browser and makes it the task's
 * output. resetOutData takes the browser route only when the Selenium helper is the Confluence
 * one, and otherwise hands over to the file-based parent. The capture opens the page, enters the
 * add-on iframe, and stores the content element's outer HTML in outData and an output file. It
 * always switches back to the top-level frame afterwards.
 */
package org.nortera.atlassian.tasks

import groovy.transform.Synchronized

import org.nortera.atlassian.helpers.SeleniumHelperForConfluence
import org.nortera.plugin.Constants
import org.nortera.plugin.GintUtils

class GintConfluenceConnectMacroTask extends GintConfluenceMacroTask {
	@Override
	protected void resetOutData() {
		
		// A task without the user map property gets an empty map, so the capture still runs on
		// defaults.
		Map map = hasProperty(Constants.FIELD_NAME_USER_MAP) ? this[
			Constants.FIELD_NAME_USER_MAP] : [:]
			
		if (gint.seleniumHelper instanceof SeleniumHelperForConfluence) {
			// The plus operator builds a new map, so the defaults filled in later never reach the
			// user map, and errors are forced to be thrown.
			getConnectRenderedData(map + [throwException : true])
		} else {
			super.resetOutData()
		}
	}
	
	/**
	 * Get the HTML rendering results of a confluence page. The connect macro is added as an iframe to the confluence page,
	 * thus we have to switch to the iframe that holds the base add-on first. 
	 * @param map	macro and page parameters
	 */
	@Synchronized
	protected void getConnectRenderedData(Map map) {
		assert map != null // getConnectRenderedData must have parameters
		
		SeleniumHelperForConfluence seleniumHelper = gint.seleniumHelper
		
		// Cleared first so that a failed capture leaves empty output rather than stale data.
		this.outData = []
		
		//Figure out what should the output file be
		if (map.connectHtmlFile == null) {
			map.connectHtmlFile = gint.getOutputFile(this.name, '-connect.html')
		}
		
		map.renderedMacroFile = 
			gint.getOutputFile(map.name, '.txt')
		// Any text file left from a previous run is removed before the capture.
		GintUtils.deleteFileQuietly(map.renderedMacroFile)
		
		// The browser is touched only while the task has succeeded so far, meaning result is 0.
		if (result == 0) {
			try {	
				seleniumHelper.gotoPage([space: map.space, 
					title: map.title ?: this.name, throwException : map.throwException])
		
				// check if selenium is switched to the add-on iframe to be able to find the macro markup
				// with ID connectMacroMarkupID
				def element = seleniumHelper.switchToConnectMacroFrame(map)
				this.map.frame = element
		
				if (element != null) {
					element = seleniumHelper.findElement([id : gint.getConfluenceHelper().getConnectContentId(),
							wait: map.wait, delay : map.delay, visible: true, screenshot: map.screenshot != null ? map.screenshot : true, verbose: false  ])
	
					if (element == null){
						def msg = 'Not found element: ' + gint.getConfluenceHelper().getConnectContentId() + '. Add-on data missing standard div. No rendered data available.'
						message('error', msg)
					} else {
						
						this.outData = [element.getAttribute('outerHTML')]
						new File(map.connectHtmlFile).write(this.outData)
					}
				}
			} catch (Exception e) {
				def msg = "Error getting connect rendered data for task ${this.name}. Error: " + e.toString()
				if (map.throwException == true) {
					gint.printStackTrace(e)
					// Rethrowing as a plain Exception keeps only the message, so the stack trace
					// is printed just before.
					throw new Exception(msg)
				} else {
					gint.addFailedMessage(msg, false)
				}
			} catch (Error e) {
				def msg = "Error getting connect rendered data for task ${this.name}. Error: " + e.toString()
				if (map.throwException == true) {
					gint.printStackTrace(e)
					throw new Exception(msg)
				} else {
					gint.addFailedMessage(msg, false)
				}
			}
			finally {
				//switch back to the default content frame.
				seleniumHelper.getDriver().switchTo().defaultContent()
			}
		}
	}

}
