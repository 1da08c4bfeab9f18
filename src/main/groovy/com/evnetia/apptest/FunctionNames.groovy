/*
 * Assigns each source file path a unique, identifier-safe function name and caches it, so repeat
 * lookups for a path return the same name. Backslashes become slashes first, so both path
 * spellings share one cache entry. The name is picked from the file's base name or a
 * caller-supplied name.
 */
package com.evnetia.apptest

import groovy.transform.Synchronized

class FunctionNames {
    Map<String, String> functionNames = [:]
    private boolean preferFilename

    FunctionNames(boolean preferFilename = false) {
        this.preferFilename = preferFilename
    }

    static getIdStringForName(String name) {
        // Each disallowed character becomes an underscore, so "my-test.v2" becomes "my_test_v2".
        return name.replaceAll('[^a-zA-Z0-9_]', '_')
    }

    @Synchronized
    def getFunctionNameForFile(String path, Closure getFunctionName) {
        path = path.replaceAll('\\\\', '/')

        def functionName = functionNames[path]
        if (functionName == null) {
            def name = new File(path).name
            // Strips the last extension: "dir/Test.groovy" gives "Test".
            name = name.take(name.lastIndexOf('.'))
            functionName = findUniqueName(getIdStringForName(getFunctionName.call()), getIdStringForName(name))
            functionNames[path] = functionName
            return functionName
        }
        return functionName
    }

    // Picks the file name or the calculated name, whichever is free and preferred, else numbers the calculated name
    def findUniqueName(String calculatedFunctionName, String fileName) {
        def filenameNotInFunctionNames = !functionNames.containsValue(fileName)
        if (preferFilename && filenameNotInFunctionNames) {
            return fileName
        }

        if (!functionNames.containsValue(calculatedFunctionName)) {
            return calculatedFunctionName
        }

        if (!preferFilename && filenameNotInFunctionNames) {
            return fileName
        }

        def functionName = calculatedFunctionName
        int i = 1
        // If "run" and "run1" are taken, this yields "run2".
        while (functionNames.containsValue(functionName)) {
            functionName = calculatedFunctionName + i
            i++
        }
        return functionName
    }
}
