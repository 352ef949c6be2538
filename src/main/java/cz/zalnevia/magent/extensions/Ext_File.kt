/*
 * Creates a directory path when it is absent, rejects a path that exists as a file, and
 * recursively empties a directory.
 */
package cz.zalnevia.magent.extensions

import java.io.File

fun File.ensureDirectoryExists(): File {
	if (exists()) {
		if (isDirectory()) {
			return this
		} else {
			throw IllegalArgumentException("Path exists but is not a directory: $this")
		}
	} else {
		mkdirs()
		return this
	}
}

fun File?.deleteDirectoryContent(deleteRoot: Boolean = false) {
	this?.listFiles()?.let {
		for(file in it) {
			if (file.isDirectory()) {
				// Subdirectories are emptied first and then removed, because File.delete fails on
				// a non-empty directory.
				file.deleteDirectoryContent(true)
			} else {
				file.delete()
			}
		}
		if (deleteRoot) {
			delete()
		}
	}
}
