/*
 * Small static utilities of the Gint framework.
 */
package org.nortera.plugin

class GintUtils {

    /** Deletes a file if it exists, ignoring any failure; returns whether the file is gone. */
    static boolean deleteFileQuietly(String fileName) {
        try {
            File file = new File(fileName)
            return !file.exists() || file.delete()
        } catch (Exception ignore) {
            return false
        }
    }
}
