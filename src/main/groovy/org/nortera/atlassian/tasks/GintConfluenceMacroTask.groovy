/*
 * Loads a macro task's output from the rendered macro file named in the user map when that file
 * exists, and falls back to the default output handling otherwise.
 */
package org.nortera.atlassian.tasks

import org.nortera.plugin.Constants
import org.nortera.tasks.GintTask

class GintConfluenceMacroTask extends GintTask {
	@Override
	protected void resetOutData() {
		
		Map map = hasProperty(Constants.FIELD_NAME_USER_MAP) ? this[
			Constants.FIELD_NAME_USER_MAP] : null
			
		if (map?.renderedMacroFile != null) {
			this.outData = []
			
			try {
				def file = new File(map.renderedMacroFile)
				if (file.exists()) {
					this.outData = readFileToList(file)
				} else {
					super.resetOutData()
				}
			} catch (IOException e) {
				if (helper.isDebug()) {
					helper.log("task map", map)
				}
				// A read failure surfaces as a plain Exception carrying the IOException text,
				// after the map is logged in debug mode.
				throw new Exception(
				"Unable to read attachment file. " +
				e.toString())
			}
			
		} else {
			super.resetOutData()
		}
	}

}
