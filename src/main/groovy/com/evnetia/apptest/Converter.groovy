/*
 * Translates one XML test description into an apptest script, optionally wrapped as HTML with
 * coloured, indented lines. The constructor parses the XML and prepares the output file. convert()
 * then walks the DOM from the root element and hands each child to printConvertedNode, which
 * dispatches to element-specific printers. Those printers build script text through printIndented,
 * which appends to the shared outText buffer at the current indention level. Attribute values
 * become script expressions through stringify, getLiteral and getEvalExpr, while referenced
 * sequence, use case and parameter table files are found on disk, recorded as includes and called
 * by function name. close() must run after convert(): it prepends the include lines, adds the HTML
 * frame and writes the file.
 */
package com.evnetia.apptest

import com.google.common.io.Files
import groovy.xml.XmlSlurper
import java.util.regex.Pattern
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document

/**
 * Converts the given XML test file to apptest script format.
 */
class Converter {
    public static final String APPTEST_EXTENSION = "apptest"

    /**
     * These parts complete the ".ducx-" suffix of input files, so "seq" stands for files ending in
     * ".ducx-seq"; the capitalized part also becomes a function-name postfix.
     */
    public final static String SEQUENCE_FILE_EXTENSION_PART = "seq"
    public final static String PARAMETERTABLE_FILE_EXTENSION_PART = "param"
    public final static String USECASE_FILE_EXTENSION_PART = "case"

    /**
     * Toggled by evalContextType and briefly by the Call action; when true, location() emits the
     * raw locator in single quotes instead of converting it.
     */
    public boolean isNonBrowserContext = false

    /**
     * Only its truthiness is used: when set, getFunctionNameFromFullPath appends the capitalized
     * extension part (for example "Seq") to derived function names.
     */
    private postfix
    /**
     * Supplies function names for referenced files; the convert and getFunctionName paths
     * dereference it, so a converter meant for those paths needs a non-null instance.
     */
    private FunctionNames functionNames

    private File xmlFile

    public static final String LOCATOR_COLOR = "Grey"
    public static final String ACTION_COLOR = "FireBrick"
    public static final String RUN = "run"
    /**
     * Counts emitted lines longer than 100 characters, incremented in printIndented for every
     * physical line, including HTML-wrapped text.
     */
    public int longLines = 0

    /**
     * The parsed DOM document; getDocumentPath and getName read its URIs to resolve included files
     * and the default script name.
     */
    def xmlDocument
    def outFile
    /**
     * Accumulates the whole generated script in memory; nothing reaches the file until close()
     * writes it.
     */
    def outText = ''
    /**
     * Current nesting depth; printIndented renders it as two spaces per level in text mode or as
     * em units of text-indent in HTML.
     */
    def indention = 0
    def htmlOut = true
    /**
     * Relative include paths in first-seen order, without duplicates; close() prints them as
     * include lines at the top of the output.
     */
    def includes = []
    /**
     * Matches a trailing ".ducx-test", ".ducx-seq", ".ducx-case" or ".ducx-param" so it can be
     * stripped, for example "login.ducx-seq" becomes "login".
     */
    def DUCX_EXTENSION_REGEX = ~"\\.ducx-((test)|(${SEQUENCE_FILE_EXTENSION_PART})|(${USECASE_FILE_EXTENSION_PART})|(${PARAMETERTABLE_FILE_EXTENSION_PART}))\$"

    /**
     * When true, the next line printed gets no indentation, because the previous call left its
     * line open for this text to continue on.
     */
    def skipNextIndent = false

    /**
     * The output name swaps the ducx suffix for ".apptest", plus ".html" for HTML output, so
     * "a/login.ducx-test" becomes "a/login.apptest.html".
     */
    Converter(File xmlFile, String outPath, def htmlOut = true, def postfix = false, FunctionNames functionNames = null) {
        this.xmlFile = xmlFile
        this.functionNames = functionNames
        this.postfix = postfix
        // Parsing happens here, so a malformed input file fails at construction time.
        xmlDocument = Converter.readXml(xmlFile)
        outFile = new File(outPath - DUCX_EXTENSION_REGEX + "." + APPTEST_EXTENSION + (htmlOut ? ".html" : ""))
        if (outFile.exists()) {
            outFile.delete()
        }
        // mkdirs creates the missing parent folders, but it also turns the target path itself into
        // a directory; the delete that follows removes that directory before createNewFile makes
        // an empty file in its place.
        outFile.mkdirs()
        outFile.delete()
        outFile.createNewFile()
        outFile.text = ''
        this.htmlOut = htmlOut
    }

    Converter() {
    }

    /**
     * Returns a namespace-unaware DOM; parse(File) also records the document URI that
     * getDocumentPath relies on.
     */
    static Document readXml(File f) {
        def factory = DocumentBuilderFactory.newInstance()
        // external entities are not resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        def builder = factory.newDocumentBuilder()
        return builder.parse(f)
    }

    /**
     * Wraps a value in double quotes after escaping backslashes, quotes, newlines and carriage
     * returns. Because backslashes are doubled first, an input "\~" becomes "\\~" and is then
     * turned back into "\~", so escaped tildes keep one backslash, which getValidationString and
     * getValueOrFilename remove later. Example: a"b becomes "a\"b".
     */
    static stringify(def str) {
        return "\"${str.replace('\\', '\\\\').replace('"', '\\"').replace('\\~', '~').replace('\n', '\\n').replace('\r', '\\r')}\""
    }

    /**
     * Keeps includes free of duplicates, so several references to the same file produce one
     * include line.
     */
    def addInclude(def inc) {
        if (this.includes.contains(inc)) {
            return
        }
        this.includes = this.includes + inc
    }

    /** nice, user friendly DSL stuff :-) */
    void indent(Closure cl) {
        // Depth changes only around the closure; if the closure throws, the decrement is skipped
        // and later output stays over-indented.
        indention++
        cl()
        indention--
    }

    /**
     * An "if" attribute wraps the closure's output in a block headed by the quoted name, for
     * example if="enabled" name="x" gives 'if "x" (IsEnabled) {'; without it the closure runs
     * unwrapped at the same depth.
     */
    void condition(def node, Closure cl) {
        def ifAttr = node.attributes.getNamedItem("if")
        if (ifAttr) {
            String name = getNameString(node)
            printIndented("if${name} (" +
                    getEvalExpr(ifAttr.value) +
                    ") {")
            indent(cl)
            printIndented("}")
        } else {
            cl()
        }
    }

    /**
     * Unlike getNameString, this returns an identifier form produced by FunctionNames rather than
     * a quoted string literal; it is used for session names.
     */
    def getIdString(def node) {
        def nameAttr = node.attributes.getNamedItem("name")
        if (nameAttr) {
            return " " + FunctionNames.getIdStringForName(nameAttr.value)
        }
        return ""
    }

    def getNameString(def node) {
        def nameAttr = node.attributes.getNamedItem("name")
        return nameAttr ? " " + stringify(nameAttr.value) : ""
    }

    def red(String str) {
        return color(ACTION_COLOR, str)
    }

    /**
     * In text mode the colour is dropped, so callers can colour text without checking the output
     * mode.
     */
    String color(String color, String str) {
        if (htmlOut) {
            return "<span style=\"color:$color\">$str</span>"
        }
        return str
    }

    /**
     * The body produced so far is parked in tempOut so that the include lines, which are only
     * known after conversion, end up above it.
     */
    void close() {
        def tempOut = this.outText
        this.outText = ''
        this.includes.each {
            printIndented(red("include") + " " +
                    stringify(it.replaceAll("\\" + File.separator, "/") + "." + APPTEST_EXTENSION))
        }
        if (!this.includes.empty) {
            // A separator line between the includes and the body; it is written only when there is
            // at least one include.
            printIndented(this.htmlOut ? "<br>" : " \n")
        }
        this.outText = this.outText + tempOut
        if (this.htmlOut) {
            this.outText = """\
                    <html xmlns="http://www.w3.org/TR/REC-html40">
                    <head/>
                    <body lang=DE>
                    <style>
                        * {
                            font-family: monospace;
                        }
                    </style>
                    ${this.outText}
                    </body>
                    </html>
                    """.stripIndent()
        }
        // Writes the whole buffer in one go as UTF-8, replacing the empty file created by the
        // constructor.
        outFile.withWriter("UTF-8") { it.write(this.outText) }
    }

    /**
     * Each line of a multi-line string is emitted separately with the same indentation.
     * Whitespace-only lines produce only a line end. With skipEndOfLine the line separator is left
     * out and skipNextIndent is set, so the next line continues without indentation; the [W], [E]
     * and [A] option prefixes use this.
     */
    def printIndented(String str, boolean skipEndOfLine = false) {
        return str.split("\n").each {
            if (it.size() > 100) {
                this.longLines++
            }
            def actualIndention = skipNextIndent ? 0 : this.indention
            skipNextIndent = skipEndOfLine
            def endOfLine = skipEndOfLine ? '' : System.getProperty("line.separator")
            if (it.trim().isEmpty()) {
                this.outText = this.outText + endOfLine
            } else if (this.htmlOut) {
                this.outText = this.outText + "<div style=\"text-indent: ${actualIndention}em;\">" + it + "</div>" + endOfLine
            } else {
                this.outText = this.outText + (" " * (actualIndention * 2)) + it + endOfLine
            }
        }
    }

    def htmlify(def tag, def str) {
        if (this.htmlOut) {
            return "<$tag>$str</$tag>"
        }
        return str
    }

    /**
     * Bolds the first word of each bracketed locator segment. The string is split on runs of two
     * or three bracket or dot characters, leftover brackets and parentheses are stripped, and each
     * segment is wrapped in brackets again. A leading "main" is cut off first and re-added in
     * bold.
     */
    def getHighlightedLocator(def loc) {
        if (!htmlOut) {
            return " " + location(loc)
        }
        def startsWithMain = loc.startsWith('main')
        if (startsWithMain) {
            loc = loc - 'main'
        }
        // For "[a b].[c d]" the split on "].[" yields "[a b" and "c d]"; removing brackets leaves
        // "a b" and "c d".
        def locParts = loc.split('[\\[\\]\\.]{2,3}').collect {
            return it - ~'[\\[\\])]' - ~'[\\[\\])]'
        }
        def highlightedParts = locParts.collect {
            def spaceIndex = it.indexOf(' ')
            spaceIndex = spaceIndex == -1 ? it.size() : spaceIndex
            def firstWord = it.substring(0, spaceIndex)
            return "[" + htmlify("b", firstWord) + " " + it.substring(spaceIndex) + "]"
        }
        return color(LOCATOR_COLOR, " " + location((startsWithMain ? htmlify("b", "main") : '') + highlightedParts.join('')))
    }

    /**
     * Non-browser contexts keep the locator text untouched in single quotes; otherwise
     * LocatorConverter produces the locator text.
     */
    def location(String str) {
        if (this.isNonBrowserContext) {
            return "'$str'"
        }
        return new LocatorConverter().convert(str)
    }

    /**
     * Quotes and line breaks are escaped before the locator is embedded. Bracketed or
     * "main"-prefixed locators get highlighting, other non-empty ones only colour, and a missing
     * location yields an empty string so callers can append the result unconditionally.
     */
    def getLocation(def attributes) {
        def locAttr = attributes.getNamedItem("location")
        def loc = locAttr ? "${locAttr.value}" : ""
        loc = loc.replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
        if (loc.startsWith("[") || loc.startsWith("main")) {
            return getHighlightedLocator(loc)
        } else if (!loc.empty) {
            return color(LOCATOR_COLOR, " " + location(loc))
        } else {
            return ""
        }
    }

    /**
     * Returns the raw attribute text without quoting, for places such as PressKey where the value
     * is spliced into an existing literal.
     */
    def getPlainValue(def node, def attributeName = "value") {
        def valueAttr = node.attributes.getNamedItem(attributeName)
        if (valueAttr) {
            return valueAttr.value
        } else {
            return ""
        }
    }

    /**
     * An attribute that is literally two double quotes stays as is. Any other value is quoted and
     * then passed through getLiteral, so value="true" becomes the bare true and value="x" becomes
     * "x".
     */
    def getValue(def node, def attributeName = "value") {
        def valueAttr = node.attributes.getNamedItem(attributeName)
        if (!valueAttr) {
            return ""
        }
        if (valueAttr.value == '""') {
            return valueAttr.value
        }
        return getLiteral(stringify(valueAttr.value))
    }

    /**
     * Produces "name=value" with the quoted value, for example clienttype="External", or an empty
     * string that session builders later drop.
     */
    def getNamedParameterString(def node, def name) {
        def val = getValue(node, name)
        if (val) {
            return name + "=" + val
        }
        return ""
    }

    /**
     * The first pattern turns an optionally quoted "{~i~}+1" into the expression i+1. The second
     * wraps text that embeds a placeholder in surrounding characters, such as abc{~x~}def, in a
     * string literal. Anything else is returned unchanged.
     */
    static String literalExprToNewExpr(String str) {
        def m = (str =~ /"?\{\~([^\.~]+)\~\}([+\-=!\*]{1,2}[0-9]+)"?/)
        if (m.matches()) {
            return m[0][1] + m[0][2]
        }
        m = (str =~ /^([^S"]).*[^"]\{\~([^~]+)\~\}[^"].*([^)"]|\))$/)
        if (m.matches()) {
            return stringify(str)
        }
        return str
    }

    /**
     * Matching against stringified forms works because getValue quotes values before calling this,
     * so a quoted true, false or NULL becomes the bare keyword; null gives an empty string.
     */
    static String getLiteral(def value) {
        switch (value) {
            case stringify("false"):
                return "false"
            case stringify("true"):
                return "true"
            case stringify("NULL"):
                return "NULL"
            case null:
                return ""
            default:
                return literalExprToNewExpr(value)
        }
    }

    /**
     * replace old style substituted params like
     * {~foo~}
     *         to new APPTEST style "API" compatible expressions like
     * foo
     */
    def removeOldStyleSubstitutions(String functionCall) {

        // Splitting on unescaped double quotes puts text outside string literals at even indexes
        // and literal contents at odd indexes.
        def split = functionCall.split('(?<!\\\\)"')

        // A placeholder is replaced only when an operator, comma, parenthesis, space or a string
        // boundary sits on both sides, so "Count({~n~})" becomes "Count(n)" while embedded text
        // like a{~n~}b stays.
        def pattern = Pattern.compile('(?<=[(&| ,<>!=+\\-\\/*^]|^)\\{\\~(?<varName>[^~]+)\\~\\}(?=[\\),&| <>!=+\\-\\/*^]|$)')

        if (split.size() > 0) {
            // only the parts outside of string literals
            for (int i = 0; i < split.size(); i += 2) {
                def matcher = pattern.matcher(split[i])
                split[i] = matcher.replaceAll('${varName}')
            }
        }

        def newVal = split.join('"')

        // split drops trailing empty strings, so trailing quotes are lost. For x == "" the split
        // leaves "x == ", and the two quotes are added back here. For {~a~} == "{~b~}" the join
        // gives a == "{~b~}, and the single closing quote is added back by the next branch.
        if (functionCall.endsWith('""') && !functionCall.endsWith('\\""')) {
            // would be removed by .join()

            newVal = newVal + '""'
        } else if (functionCall.endsWith('"') /* ends with exactly one '"' */) {
            // would be ignored by split and join

            newVal = newVal + '"'
        }

        return newVal
    }

    /**
     * Assumes an eval attribute exists; callers check for it first.
     */
    def getEvalStringExpression(def attributes) {
        def evalAttr = attributes.getNamedItem("eval")
        return getEvalExpr(evalAttr.value)
    }

    /**
     * Maps keyword checks to API calls, keeping a leading "!" where it is supported: "!readonly"
     * becomes "!IsReadonly", "mustbedef" becomes "IsRequired", "value" becomes "GetValue", and
     * "count(3)" becomes "Count(3)". Anything else is treated as a literal, with the original text
     * including its "!".
     */
    def getEvalExpr(String value) {
        value = removeOldStyleSubstitutions(value)
        def originalValue = value
        def lcVal = value.toLowerCase()
        def isNot = lcVal.startsWith("!")
        value = value - ~"^!"
        lcVal = lcVal - ~"^!"
        if (lcVal in ["readonly", "changeable", "focused", "enabled", "selected"]) {
            return "${isNot ? "!" : ""}Is" + lcVal.capitalize()
        }
        if (lcVal in ["mustbedef"]) {
            return "${isNot ? "!" : ""}IsRequired"
        }
        if (lcVal in ["address", "value", "description"]) {
            return "Get" + lcVal.capitalize()
        }
        if ((lcVal =~ '^count([\\s\\(]|$).*').matches() || (lcVal =~ '^contains([\\s\\(]|$).*').matches()) {
            return (isNot ? "!" : "") + value.capitalize()
        }

        return getLiteral(originalValue)
    }

    def actionString(def action) {
        return red(action)
    }

    /**
     * Produces an inline "if(expr)" suffix; getOptions capitalizes it into an "If(...)" option.
     */
    def getCond(def attributes) {
        def ifAttr = attributes.getNamedItem("if")
        if (ifAttr) {
            return "if(" +
                    getEvalExpr(ifAttr.value) +
                    ")"
        }
        return ""
    }

    /**
     * The attribute is looked up in lower case while the option keeps its mixed-case name, so
     * waitafter="500" yields WaitAfter(500).
     */
    def appendOptionsAttributeString(String options, def attributes, String attribName) {
        def attr = attributes.getNamedItem(attribName.toLowerCase())
        if (attr) {
            return appendToOptionsString(options, "${attribName}(${getEvalExpr(attr.value)})")
        }
        return options
    }

    /**
     * Builds the bracketed option list from the condition, the options attribute, the wait and
     * timeout attributes and any extra options, for example timeout="5" gives [Timeout(5)].
     * Modifier keys and language are removed from the options text because PressKey, getParameters
     * and printAssignment handle them.
     */
    String getOptions(def attributes, def putIfInOptions = true, def additionalOptions = []) {
        def options = putIfInOptions ? getCond(attributes).capitalize() : ""
        def optionsAttr = attributes.getNamedItem("options")
        if (optionsAttr) {
            def optionsValue = "${optionsAttr.value}" - ~'(?i)metakey *,?' - ~'(?i)shiftkey *,?' - ~'(?i)ctrlkey *,?' - ~'(?i)altkey *,?' - ~'(?i)language *,?'
            options = appendToOptionsString(options, optionsValue.replace("DESKTOP", "Desktop").trim())
        }
        options = appendOptionsAttributeString(options, attributes, "WaitAfter")
        options = appendOptionsAttributeString(options, attributes, "Timeout")
        options = appendOptionsAttributeString(options, attributes, "WaitBefore")
        additionalOptions.each {
            options = appendToOptionsString(options, it)
        }

        if (!options.isEmpty()) {
            return color("DeepSkyBlue", "[${options}]")
        }
        return ""
    }

    /**
     * A comma is inserted only between two non-empty parts, so empty values never leave stray
     * separators.
     */
    def appendToOptionsString(String options, String val) {
        if (!options.isEmpty() && !val.isEmpty()) {
            options = options + ", "
        }
        return options + val
    }

    /**
     * With a location the condition becomes an If option on the assertion line; without one the
     * assertion is wrapped in an if block by condition().
     */
    def printValidation(def node, String name, def additionalOptions = []) {
        if (node.attributes.getNamedItem("location")) {
            return printValidation(node, true, additionalOptions, name)
        }
        condition(node) {
            printValidation(node, false, additionalOptions, name)
        }
    }

    def printValidation(def node, boolean putIfInOptions, def additionalOptions, String name) {
        printOptions(node, putIfInOptions, additionalOptions)
        return printIndented(red(name) + "(" + getValidationString(node) + ")" + getLocation(node.attributes))
    }

    /**
     * Chooses the assertion expression from which of eval, location, value and ok are present.
     * With eval and location, an expected value gives value == Get... and otherwise the bare
     * getter. An ok expression containing VALIDATION has the placeholder, in any of its three
     * spellings, replaced by the evaluated expression, or by GetValue when there is no eval. Value
     * with location compares against GetValue; no attributes gives Exists.
     */
    private String getValidationString(def node) {
        def validation = ''
        def evalAttr = node.attributes.getNamedItem("eval")
        def locAttr = node.attributes.getNamedItem("location")
        def valueAttr = node.attributes.getNamedItem("value")
        def okAttr = node.attributes.getNamedItem("ok")
        def validationVarName = "VALIDATION"
        def validationConstant = "{~" + validationVarName + "~}"
        def validationConstantString = "\"" + validationConstant + "\""
        if (evalAttr) {
            if (locAttr) {
                if (valueAttr) {
                    validation = getValue(node) + " == " + red(getEvalStringExpression(node.attributes))
                } else {
                    validation = red(getEvalStringExpression(node.attributes))
                    validation = replaceLike(validation)
                }
                if (okAttr) {
                    def okExpr = getEvalExpr(okAttr.value)
                    if (okExpr.contains(validationVarName)) {
                        def expression = getEvalStringExpression(node.attributes)
                        validation = okExpr
                                .replace(validationConstantString, expression)
                                .replace(validationConstant, expression)
                                .replace(validationVarName, expression)
                    }
                }
            } else {
                if (valueAttr) {
                    validation = getValue(node) + " == " + getEvalStringExpression(node.attributes)
                } else {
                    validation = replaceLike(getEvalStringExpression(node.attributes))
                }
            }
        } else if (okAttr) {
            def okExpr = getEvalExpr(okAttr.value)
            if (locAttr && okExpr.contains(validationVarName)) {
                validation = okExpr
                        .replace(validationConstantString, "GetValue")
                        .replace(validationConstant, "GetValue")
                        .replace(validationVarName, "GetValue")
            } else {
                if (valueAttr) {
                    validation = getValue(node) + " == " + okExpr
                } else {
                    validation = okExpr
                }
            }
            validation = replaceLike(validation)
        } else if (valueAttr) {
            if (locAttr) {
                validation = getValue(node) + " == " + "GetValue"
            } else {
                validation = getValue(node)
            }
        } else {
            validation = "Exists"
        }
        // Removes the backslash that stringify leaves before escaped tildes.
        return validation.replace("\\~", "~")
    }

    /**
     * Normalizes the spacing and case of a LIKE operator before a string, so x LIKE"a*" becomes x
     * like "a*".
     */
    def replaceLike(String validation) {
        return validation.replaceAll('\\s*LIKE\\s*"', ' like "')
    }

    /**
     * The action name is lowercased and then capitalized, so "DOUBLECLICK" and "doubleclick" both
     * become "Doubleclick". Cases that break fall through to the shared ending that prints
     * options, action, parameters and location; cases that return print their own line. An ok
     * attribute cannot be expressed and is reported as a comment and on stderr.
     */
    def printAction(def node) {
        def action = node.attributes.getNamedItem("action").value.toLowerCase().capitalize()
        def okAttr = node.attributes.getNamedItem("ok")
        if (okAttr) {
            def okConditionWarning = "ok condition (${okAttr.value}) on action \"$action\" in file \"${this.xmlFile.absolutePath}\" not supported."
            printIndented("//" + okConditionWarning)
            System.err.println(okConditionWarning)
        }
        def actionText = getLocation(node.attributes)
        switch (action) {
            case "Delay":
                printOptions(node)
                printIndented("Wait(" + getEvalExpr(node.attributes.getNamedItem("value").value) + ")")
                return null
            case "Set":
                printSetAction(node)
                return null
            // Renames and then falls through to the Click and Import break so the generic printing
            // applies.
            case "Doubleclick":
                action = "DoubleClick"
            case "Click":
            case "Import":
                break
            // Modifier keys are collected in the fixed order Meta, Shift, Ctrl, Alt, whatever
            // their order in the attribute, and the key value comes last:
            // options="CtrlKey,ShiftKey" value="a" gives PressKey("ShiftKey+CtrlKey+a").
            case "Keypress":
                printOptions(node)
                def optionsAttr = node.attributes.getNamedItem("options")
                def keys = []
                if (optionsAttr) {
                    keys = checkKey(optionsAttr, "MetaKey", keys)
                    keys = checkKey(optionsAttr, "ShiftKey", keys)
                    keys = checkKey(optionsAttr, "CtrlKey", keys)
                    keys = checkKey(optionsAttr, "AltKey", keys)
                }
                keys = keys + getPlainValue(node)
                printIndented('PressKey("' + keys.join('+') + '")' + getLocation(node.attributes))
                return null
            // Falls through; the Deleteall check below does not match the renamed action, so
            // RightClick reaches the generic printing.
            case "Contextmenu":
                action = "RightClick"
            case "Deleteall":
                if (action.equalsIgnoreCase("Deleteall")) {
                    action = "DeleteAll"
                }
            case "Delete":
            case "Screenshot":
                break

            case "Execute":
            case "Back":
            case "Reload":
            case "Forward":
            case "Go":
            case "Select":
            case "Add additional parameter":
                printOptions(node)
                printIndented(actionString(action) + getParameters(node) + getLocation(node.attributes))
                return null
            case "Close":
                printOptions(node)
                printIndented(actionString(action) + getLocation(node.attributes))
                return null
            case "Connect":
                printOptions(node)
                printIndented(actionString(action) + getValue(node) + getLocation(node.attributes))
                return null

            case "Quicksearch":
                // Unlike the other actions, the condition stays inline and options are printed
                // after the call on the same line, without action colouring.
                actionText = action + "(" + getValue(node) + ")" + getCond(node.attributes)
                return printIndented(actionText + getOptions(node.attributes))

            case "Call":
                // The location is forced into its raw single-quoted form for this line only, and
                // the previous context flag is restored afterwards.
                def previousNonBrowserContext = isNonBrowserContext
                isNonBrowserContext = true
                printIndented(action + getLocation(node.attributes))
                isNonBrowserContext = previousNonBrowserContext
                return null

            case "Open":
                printOptions(node)
                printIndented(actionString(action) + "(" + getValue(node) + ")" + getLocation(node.attributes))
                return null

            case "Expand":
            case "New":
            case "Insert":
            case "Collapse":
            case "Refresh":
            case "Goto":
            default:
                printComment("TODO support action :) " + getAttrByName(node.attributes, "action"))
                return
        }
        printOptions(node)
        printIndented(actionString(action) + getParameters(node) + getLocation(node.attributes))
        return null
    }

    /**
     * Matching is a case-insensitive substring test on the whole options text; a matching key is
     * appended to a new list that the caller must use.
     */
    def checkKey(def optionsAttr, String k, List keys) {
        if (optionsAttr.value.toLowerCase().contains(k.toLowerCase())) {
            keys += k
        }
        return keys
    }

    /**
     * The exact forms [WaitUntilExists], [If(Exists)] and [AutoReplace] are shortened to [W], [E]
     * and [A] and left open so the statement continues on the same line. These comparisons only
     * succeed in text mode, because HTML output wraps the brackets in a span.
     */
    def printOptions(def node, def putIfInOptions = true, def additionalOptions = []) {
        def opts = getOptions(node.attributes, putIfInOptions, additionalOptions)
        if (!opts.empty) {
            if ("[WaitUntilExists]" == opts) {
                return printIndented("[W] ", true)
            }
            if ("[If(Exists)]" == opts) {
                return printIndented("[E] ", true)
            }
            if ("[AutoReplace]" == opts) {
                return printIndented("[A] ", true)
            }
            return printIndented(opts)
        }
    }

    /**
     * A filename attribute switches to SetFile. Eval gives action(expr) with an inline condition.
     * A parameter gives SetValue(value, "parameter"). Otherwise the value or filename is used,
     * falling back to ("") when neither exists.
     */
    private void printSetAction(def node) {
        def action = "SetValue"
        def evalAttr = node.attributes.getNamedItem("eval")
        def fileAttr = node.attributes.getNamedItem("filename")

        if (fileAttr) {
            action = "SetFile"
        }
        printOptions(node)
        if (evalAttr) {
            printIndented(action + "(" + getEvalExpr(evalAttr.value) + ")" + getCond(node.attributes))
        } else {
            def paramAttr = node.attributes.getNamedItem("parameter")
            if (paramAttr) {
                printIndented(red(action) + "(" + getValueOrFilename(node) + ", \"" + paramAttr.value + "\")" + getLocation(node.attributes))
            } else {
                def valParam = '("")'
                if (node.attributes.getNamedItem("value") || fileAttr) {
                    valParam = getValueParameter(node)
                }
                printIndented(red(action) + valParam + getLocation(node.attributes))
            }
        }
    }

    /**
     * Options ending in "key" are joined with "+" into a quoted argument, for example
     * ("ShiftKey+CtrlKey"); this takes precedence over the value attribute.
     */
    def getParameters(def node) {
        def optionsAttr = node.attributes.getNamedItem("options")
        if (optionsAttr) {
            def keys = optionsAttr.value.split(",").findAll { it.toLowerCase().endsWith("key") }.join("+")
            if (!keys.isEmpty()) {
                return "(" + stringify(keys) + ")"
            }
        }
        return getValueParameter(node)
    }

    /**
     * Prefers the value attribute over filename, both quoted through getValue, and drops the
     * backslash before escaped tildes.
     */
    def getValueOrFilename(def node) {
        def value = getValue(node)
        if (!value.isEmpty()) {
            return "${value.replace('\\~', '~')}"
        }
        def filename = getValue(node, "filename")
        if (!filename.isEmpty()) {
            return "${filename.replace('\\~', '~')}"
        }
        return ""
    }

    def getValueParameter(def node) {
        def v = getValueOrFilename(node)
        if (v.isEmpty()) {
            return ""
        }
        return "(" + v + ")"
    }

    /**
     * Comments become green // lines. Whitespace text keeps blank lines, one fewer than the
     * newlines it holds, so a single line break between elements adds nothing and three line
     * breaks add two blank lines. Other non-element nodes are skipped.
     */
    def printConvertedNode(def node) {
        if (node.getNodeType() == node.COMMENT_NODE) {
            printComment(node.getNodeValue())
            return
        }
        if (node.getNodeType() == node.TEXT_NODE) {
            def val = node.getNodeValue()
            def lineCount = val.count("\n") - 1
            while (lineCount > 0) {
                printIndented(' ')
                lineCount--
            }
            return
        }
        if (node.getNodeType() != node.ELEMENT_NODE) {
            return
        }

        def name = node.getNodeName()
        switch (name) {
            case "Repeat":
                return printRepeat(node)
            // Context elements share the sequence printer, which opens a session block.
            case "Context":
                return printSequence(node)
            case "UseCase":
                return printUseCase(node)
            case "Sequence":
                return printSequence(node)
            case "ParameterTable":
                return printParameterTable(node)
            case "Set":
                return printSet(node)
            case "Execution":
                return printAction(node)
            case "Translation":
                return printTranslation(node)
            case "Validation":
                return printValidation(node, "Assert")
            // Assertions get the extra Break option; Validation elements print the same statement
            // without it.
            case "Assert":
                return printValidation(node, name, ["Break"])

            case "Workspace":
            case "ControlSpecification":
            default:
                return printIndented("TODO support :) " + node.getNodeName())

        }
    }

    def printTranslation(def node) {
        printOptions(node)
        def fileNameAttr = node.attributes.getNamedItem("filename")
        if (fileNameAttr) {
            return printIndented("LoadTranslation(\"" + node.attributes.getNamedItem("filename").value + "\")")
        }
        return printIndented("LoadTranslation()")
    }

    /**
     * Null or empty values print nothing; multi-line comments become one // line each.
     */
    def printComment(def value) {
        if (value) {
            return value.split("\n").each { printIndented(color("green", "//$it")) }
        }
    }

    /**
     * When the condition concerns the located element it is emitted as an If option; otherwise the
     * options, passed hasLocation=false so the condition is not repeated, and the assignment go
     * inside an if block.
     */
    def printSet(def node) {
        def attributes = node.attributes
        def locAttr = attributes.getNamedItem("location")
        def hasLocation = (locAttr != null) && isIfLocationRelated(attributes)
        if (hasLocation) {
            printOptions(node, hasLocation)
            return printAssignment(node, locAttr)
        } else {
            condition(node) {
                printOptions(node, hasLocation)
                printAssignment(node, locAttr)
            }
        }
    }

    /**
     * Recognizes conditions that query element state, after removing the first "!", such as
     * "readonly", "count..." or a one-argument "contains(...)". Without an if attribute nothing is
     * returned, which callers treat as false.
     */
    def isIfLocationRelated(def attributes) {
        def ifAttr = attributes.getNamedItem("if")
        if (ifAttr) {
            def val = ifAttr.value
            def lcVal = val.toLowerCase()
            lcVal = lcVal - '!'
            if (lcVal in ["readonly", "changeable", "mustbedef", "value", "address",
                          "focused", "enabled", "selected", "description", "count", "exists"]) {
                return true
            }
            if (lcVal.startsWith("count")) {
                return true
            }
            if (lcVal.matches("contains\\([^,]+\\)")) {
                return true
            }
            return false
        }
    }

    /**
     * Simple names give "name = expr". A name holding a placeholder or a space needs Set("name",
     * expr), for example parameter="a b" value="1" gives Set("a b", "1"). Script expressions and
     * files run against 'WINDOWS[0]'. A location without eval reads GetValue, or GetLanguage when
     * the options mention Language. No value and no eval assigns "NULL".
     */
    def printAssignment(def node, def locAttr) {
        def attributes = node.attributes
        def feature = attributes.getNamedItem("parameter").value

        def setStr = feature + " = "
        def useSet = feature.contains("{~") || feature.contains(" ")
        if (useSet) {
            setStr = "Set(\"" + feature + "\", "
        }

        def evalAttr = attributes.getNamedItem("eval")
        def filenameAttr = attributes.getNamedItem("filename")
        def expressionAttr = attributes.getNamedItem("expression")
        if (expressionAttr) {
            setStr = setStr + 'ExecuteScript(' + stringify(expressionAttr.getValue()) + ')'
        } else if (filenameAttr) {
            setStr = setStr + 'ExecuteScriptFromFile(' + stringify(filenameAttr.getValue()) + ')'
        } else {
            if (evalAttr) {
                setStr = setStr + getEvalExpr(evalAttr.value)
            }
            if (locAttr) {
                def options = attributes.getNamedItem("options")
                def propertyName = "Value"
                if (options != null && options.value.contains("Language")) {
                    propertyName = "Language"
                }
                setStr = setStr + (evalAttr ? "" : red("Get${propertyName}"))
            } else {
                def valueAttr = attributes.getNamedItem("value")
                if (valueAttr) {
                    setStr = setStr + getValue(node)
                } else if (!evalAttr) {
                    setStr = setStr + '"NULL"'
                }
            }
        }
        if (useSet) {
            setStr = setStr + ')'
        }
        if (locAttr) {
            setStr = setStr + getLocation(attributes)
        } else if (expressionAttr || filenameAttr) {
            setStr = setStr + " 'WINDOWS[0]'"
        }
        printIndented(setStr)
    }

    /**
     * A while attribute gives while(expr) loc{; an until attribute gives do { ... } while(!(expr))
     * loc, negated so the loop stops once the condition holds. With neither attribute the header
     * line is blank and the children are printed before a closing brace.
     */
    def printRepeat(def node) {
        condition(node) {
            def loopModifier = getLoopModifier(node)
            if (!loopModifier.empty) {
                printIndented('[' + loopModifier + ']')
            }
            def loopStatement = ''
            def whileAttr = node.attributes.getNamedItem("while")
            def untilAttr = node.attributes.getNamedItem("until")
            if (whileAttr) {
                loopStatement = loopStatement +
                        " while(" +
                        getEvalExpr(whileAttr.value) +
                        ")" + getLocation(node.attributes) +
                        "{"
            } else if (untilAttr) {
                loopStatement = loopStatement + "do {"

            }
            printIndented(loopStatement)
            iterateChildrenIndented(node)
            loopStatement = '}'
            if (untilAttr) {
                loopStatement = loopStatement +
                        " while(!(" +
                        getEvalExpr(untilAttr.value) +
                        "))" + getLocation(node.attributes)
            }
            printIndented(loopStatement)
        }
    }

    /**
     * Produces for example "maxiterations=10, loopinterval=500", or an empty string when neither
     * attribute is present.
     */
    def getLoopModifier(def node) {
        def loopModifier = []
        def maxIterationsAttr = node.attributes.getNamedItem("maxiterations")
        if (maxIterationsAttr) {
            loopModifier = loopModifier + "maxiterations=${getEvalExpr(maxIterationsAttr.value)}"
        }
        def loopintervalAttr = node.attributes.getNamedItem("loopinterval")
        if (loopintervalAttr) {
            loopModifier = loopModifier + "loopinterval=${getEvalExpr(loopintervalAttr.value)}"
        }
        return loopModifier.join(", ")
    }

    /**
     * Referenced files become run calls, and named inline use cases become section blocks. A use
     * case with an if attribute is printed inline, since condition() already emits its own block.
     * An iterations attribute wraps all of this in a counted for loop, for example iterations="3"
     * counts usecaseiterator from 1 to 3.
     */
    def printUseCase(def node) {
        def useCaseCall = {
            condition(node) {

                def filenameAttr = node.attributes.getNamedItem("filename")
                if (filenameAttr) {
                    return handleFunctionCall(filenameAttr, USECASE_FILE_EXTENSION_PART, "UseCases")
                } else {
                    def name = getNameString(node)
                    if (!name.isEmpty() && node.attributes.getNamedItem("if") == null) {
                        printIndented("section" + name + " {")
                        iterateChildrenIndented(node)
                        printIndented("}")
                        return
                    } else {
                        return iterateChildren(node)
                    }
                }
            }
        }

        def iterationsAttr = node.attributes.getNamedItem("iterations")
        if (iterationsAttr) {
            def loopVariableName = "usecaseiterator"
            printIndented("for(${loopVariableName}=1;${loopVariableName}<=${iterationsAttr.value};${loopVariableName}=${loopVariableName}+1) {")
            indent useCaseCall
            return printIndented("}")
        } else {
            useCaseCall()
            return
        }
    }

    /**
     * Hands FunctionNames the canonical path of the referenced file as getRelativePathWithPrefix
     * finds it, the same key that convert() uses for that file, together with a closure that
     * derives the name from the file itself.
     */
    def getFunctionName(String includePath, String extension, def possiblePathPrefix) {
        def relativePath = getRelativePathWithPrefix(includePath, extension, possiblePathPrefix)
        def fullFilePath = new File("${getDocumentPath()}${File.separator}${relativePath}.ducx-${extension}").canonicalPath
        this.functionNames.getFunctionNameForFile(fullFilePath){
            getFunctionNameFromFullPath(fullFilePath, extension)
        }
    }

    /**
     * The root element's name attribute wins; otherwise the file name without its last extension
     * is used, so "login.ducx-seq" gives "login", with "Seq" appended when postfix is set.
     */
    def getFunctionNameFromFullPath(String fullFilePath, String extension) {
        def includedFile = new XmlSlurper().parse(new File(fullFilePath))
        def definedName = includedFile.@name
        def name = definedName && !definedName.isEmpty() ? definedName : Files.getNameWithoutExtension(fullFilePath)
        return getValidFunctionName(name.toString(), postfix ? extension.capitalize() : "")
    }

    def hasClientType(String includePath, String extension, String possiblePrefix) {
        def relativePath = getRelativePathWithPrefix(includePath, extension, possiblePrefix)
        def includedFile = new XmlSlurper().parse(new File("${getDocumentPath()}${File.separator}${relativePath}.ducx-${extension}"))
        def ct = includedFile.@clienttype
        return ! ct.isEmpty()
    }

    def getAttributesFromFile(String includePath, String extension, String possiblePrefix) {
        def relativePath = getRelativePathWithPrefix(includePath, extension, possiblePrefix)
        def includedFile = new XmlSlurper().parse(new File("${getDocumentPath()}${File.separator}${relativePath}.ducx-${extension}"))
        return includedFile.attributes()
    }

    /**
     * Climbs from the document's folder until the included file exists and adds one "..\" per
     * level, for example "../Sequences/login". At the file system root getParentFile returns null
     * and the resulting exception ends the search.
     */
    def getRelativePath(def includePath, def extension) {
        includePath = includePath.replaceAll("/", "\\" + File.separator)
        def relativeCount = 0
        def possibleIncludeBasePath = getDocumentPath()
        while (!(new File("${possibleIncludeBasePath}${File.separator}${includePath}.ducx-${extension}").exists())) {
            possibleIncludeBasePath = new File(possibleIncludeBasePath).getParentFile().getPath()
            relativeCount++
        }
        return ("..${File.separator}" * relativeCount) + includePath
    }

    /**
     * Relies on the document URI recorded when readXml parsed the file.
     */
    def getDocumentPath() {
        return new File(new URI(xmlDocument.getDocumentURI())).getParentFile().getAbsolutePath()
    }

    def printParameterTable(def node) {
        condition(node) {

            def filenameAttr = node.attributes.getNamedItem("filename")
            if (filenameAttr) {
                return handleFunctionCall(filenameAttr, PARAMETERTABLE_FILE_EXTENSION_PART, "ParameterTables")
            } else {
                def nameAttr = node.attributes.getNamedItem("name")
                printComment("")
                printComment(nameAttr?.value)
                printComment("")
                return iterateChildren(node)
            }
        }
    }

    /**
     * Records the include and prints "run Name()" for the referenced file.
     */
    def handleFunctionCall(def filenameAttr, def extension, def possiblePrefix = "") {
        addInclude(getRelativePathWithPrefix(filenameAttr.value, extension, possiblePrefix))
        printIndented(red(RUN) + " " + getFunctionName(filenameAttr.value, extension, possiblePrefix) + "()")
    }

    /**
     * Tries the path as written first, then under the given prefix folder, for example
     * Sequences/login; if both fail, it prints a message and rethrows the second error.
     */
    def getRelativePathWithPrefix(String filename, def extension, def possiblePrefix) {
        def relativePath
        try {
            relativePath = getRelativePath(filename, extension)
        } catch (Exception e) {
            try {
                relativePath = getRelativePath(possiblePrefix + File.separatorChar + filename, extension)
            } catch (Exception e2) {
                println "no parent directory that allows inclusion of ${filename}"
                throw e2
            }
        }
        return relativePath
    }

    /**
     * An explicit session name takes precedence over the node's name; empty parameters are
     * dropped, giving for example session Login("user", "pw").
     */
    def getSessionStart(def node, def paramList, String sessionName) {
        def head = sessionName.isEmpty() ? getIdString(node) : " ${sessionName}"
        def args = paramList.findAll { !it.isEmpty() }.join(", ")
        return "session${head}(${args})"
    }

    /**
     * Values from the caller override those of the referenced file, and user falls back to
     * username. Empty values are dropped and the rest are quoted and passed through getLiteral, so
     * user="NULL" becomes the bare NULL.
     */
    static getAuthenticationParameterList(Map<String, String> attributes, Map<String, String> attributesFromCaller = Collections.emptyMap()) {
        def primaryUsername = getUser(attributesFromCaller) ?: getUser(attributes) ?: ""
        def primaryPassword = attributesFromCaller.get("password") ?: attributes.getOrDefault("password", "")
        def paramList =
                [primaryUsername] +
                        [primaryPassword]
        paramList.findAll { !it.isEmpty() }.collect { getLiteral(stringify(it)) }
    }

    /**
     * Because getOrDefault applies only to a missing key, an empty user attribute hides username.
     */
    static String getUser(Map<String, String> attributes) {
        attributes.getOrDefault('user', attributes.get('username'))
    }

    /**
     * Returns the element's attribute nodes as a list, or an empty list when there are none.
     */
    def getAttributeNodes(def node) {
        if(node.attributes != null && node.attributes.getLength() > 0) {
            return (0..node.attributes.getLength() - 1).collect {
                node.attributes.item(it)
            }
        }
        return []
    }

    /**
     * Sets the context type before any locator is printed. A referenced file whose root has a
     * clienttype is just run. Otherwise the call is wrapped in a session built from the file's
     * attributes, with the caller's credentials taking precedence, and named after the function
     * without its Seq postfix, so LoginSeq opens session Login.
     */
    def printSequence(def node) {
        condition(node) {

            evalContextType(node)

            def nodes = getAttributeNodes(node)
            if(!nodes.isEmpty()) {
                def attrs = nodes.collectEntries{ [(it.name):it.value]}

                def paramList = getAuthenticationParameterList(attrs)
                paramList += getContextParameters(node)
                paramList += getNonHandledParameters(node)

                def filenameAttr = node.attributes.getNamedItem("filename")
                if (filenameAttr != null) {
                    def filename = filenameAttr.getValue()
                    addInclude(getRelativePathWithPrefix(filename, SEQUENCE_FILE_EXTENSION_PART, "Sequences"))
                    def attributesFromFile = getAttributesFromFile(filename, SEQUENCE_FILE_EXTENSION_PART, "Sequences")
                    def functionName = getFunctionName(filename, SEQUENCE_FILE_EXTENSION_PART, "Sequences")
                    if(!attributesFromFile.get("clienttype", "").isEmpty()){
                        printIndented(red(RUN)+" "+functionName+"()")
                    } else {
                        paramList = getAuthenticationParameterList(attributesFromFile, attrs)
                        def locationFromFile = attributesFromFile.get("location")
                        if (locationFromFile) {
                            paramList.add("location=\"${locationFromFile}\"")
                        }
                        printIndented(getSessionStart(node, paramList, functionName - ~"${SEQUENCE_FILE_EXTENSION_PART.capitalize()}\$") + " {")
                        indent {
                            printIndented(red(RUN)+" "+functionName+"()")
                        }
                        printIndented("}")
                    }
                } else {
                    printEmbeddedSequence(node, paramList)
                }
                // Resets the context after a session with attributes so later locators are
                // converted for the browser again.
                isNonBrowserContext = false
                return false
            }
            return printEmbeddedSequence(node, [])
        }
    }

    private void printEmbeddedSequence(def node, def paramList) {
        printIndented(getSessionStart(node, paramList, "") + " {")
        this.iterateChildrenIndented(node)
        printIndented("}")
    }

    /**
     * getValue returns quoted text, so comparisons use the quoted forms. Any application type
     * other than Browser means a non-browser context; without one, only clienttype External does.
     */
    def evalContextType(def node) {
        def type = getApplicationType(node)
        if (type) {
            def nonBrowser = !'"Browser"'.equalsIgnoreCase(type)
            isNonBrowserContext = nonBrowser
            return nonBrowser
        }
        def external = '"External"'.equalsIgnoreCase(getValue(node, "clienttype"))
        isNonBrowserContext = external
        return external
    }

    /**
     * Passes through every attribute not handled elsewhere as name="value", so unknown attributes
     * still reach the session header.
     */
    def getNonHandledParameters(def node) {
        return getAttributeNodes(node).findAll { isNonHandledNode(it) }.collect { it.name+"="+stringify(it.value)}
    }

    def isNonHandledNode(def attrNode) {
        def name = attrNode.name
        name != "name" &&
                name != "username" &&
                name != "password" &&
                name != "applicationtype" &&
                name != "options" &&
                name != "clienttype" &&
                name != "location" &&
                name != "if" &&
                name != "filename" &&
                name != "classname" &&
                name != "jarfile" &&
                name != "user"
    }

    def getAttrByName(def attributes, def name) {
        def item = attributes.getNamedItem(name)
        if(item) {
            return item.value
        }
        return null
    }

    def printContext(def node) {
        condition(node) {

            evalContextType(node)

            def paramList = getContextParameters(node)
            paramList += getNonHandledParameters(node)

            def contextLine = red("session")+getIdString(node)+"("
            contextLine += paramList.findAll { !it.isEmpty() }.join(", ")
            printIndented(contextLine + ") {")
            this.iterateChildrenIndented(node)
            printIndented("}")
            isNonBrowserContext = false
            return false
        }
    }

    /**
     * jarfile and classname are added only when a jarfile is given; empty entries are filtered out
     * by the session builders.
     */
    def getContextParameters(def node) {
        def apptype = getApplicationType(node)
        def paramList = []
        paramList +=
                apptype == '"HTML"' || ! apptype ?
                        "" : "applicationtype=" + apptype
        paramList += getNamedParameterString(node, "clienttype")
        if(getAttrByName(node.attributes, "jarfile")) {
            paramList += getNamedParameterString(node, "jarfile")
            paramList += getNamedParameterString(node, "classname")
        }

        paramList += getNamedParameterString(node, "location")
        paramList += getNamedParameterString(node, "options")
        paramList
    }

    def getApplicationType(def node) {
        getValue(node, "applicationtype")
    }

    private void iterateChildren(def node) {
        def nodes = node.getChildNodes()
        for (int i = 0; i < nodes.getLength(); i++) {
            def childNode = nodes.item(i)
            this.printConvertedNode(childNode)
        }
    }

    /**
     * Children are printed one level deeper than the current indentation.
     */
    private void iterateChildrenIndented(def node) {
        this.indent {
            this.iterateChildren(node)
        }
    }

    def getValidFunctionName(String name, String extension = "") {
        return FunctionNames.getIdStringForName(name) + extension
    }

    String getExtension(String nodeType) {
        switch (nodeType) {
            case "Sequence": return SEQUENCE_FILE_EXTENSION_PART.capitalize()
            case "ParameterTable": return PARAMETERTABLE_FILE_EXTENSION_PART.capitalize()
            case "UseCase": return USECASE_FILE_EXTENSION_PART.capitalize()
        }
        return ""
    }

    /**
     * Reusable roots (Sequence, ParameterTable, UseCase) become "def Name() {" functions named
     * through FunctionNames. Other roots use their lowercased element name and a quoted title, for
     * example a Test root gives test "login" {. A Sequence root with clienttype has its body
     * wrapped by printSequence, and a UseCase root with an if attribute by printUseCase, so their
     * session and condition are kept.
     */
    void convert() {
        def doc = this.xmlDocument.getDocumentElement()
        def nameAttr = doc.attributes.getNamedItem("name")
        def name = getName(nameAttr)
        def nodeType = doc.getNodeName()
        boolean addSession = false
        boolean addIf = false
        if(nodeType in ["Sequence", "ParameterTable", "UseCase"]) {
            def functionName = functionNames.getFunctionNameForFile(xmlFile.canonicalPath) {
                getFunctionNameFromFullPath(xmlFile.absolutePath, getExtension(nodeType))
            }
            name = functionName + "()"

            addSession = doc.attributes.getNamedItem("clienttype") != null && nodeType == "Sequence"
            addIf = doc.attributes.getNamedItem("if") != null && nodeType == "UseCase"
            nodeType = "def"
        } else {
            name = stringify(name)
        }
        printTags(doc)
        printIndented(nodeType.toLowerCase()+" " + name + " {")
        if(addSession){
            indent { printSequence(doc) }
        } else if(addIf) {
            indent { printUseCase(doc) }
        } else {
            this.iterateChildrenIndented(doc)
        }
        printIndented("}")
    }

    /**
     * Tags go on their own line before the header, for example [tag="smoke"].
     */
    def printTags(def doc) {
        def tags = doc.attributes.getNamedItem("tags")
        if(tags != null && tags.value != null && !tags.value.isEmpty())
            printIndented("[tag=" + stringify(tags.value) + "]")
    }

    /**
     * Falls back to the input file name without its ducx suffix, so "login.ducx-test" gives
     * "login".
     */
    def getName(def nameAttr) {
        if (nameAttr != null) nameAttr.value
        else new File(xmlDocument.getBaseURI()).name.minus(DUCX_EXTENSION_REGEX)
    }
}
