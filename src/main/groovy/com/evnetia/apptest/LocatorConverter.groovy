/*
 * Rewrites locators from an older bracket-and-dot syntax into an '@'-prefixed chain of dot-joined
 * forms such as role("name"), element(condition), parent or *."name". convert hides text whose
 * dots or brackets must survive behind the placeholder constants, splits on the remaining dots,
 * and hands each piece to convertNonDotPart. That method splits at brackets and maps each fragment
 * through convertParts, and convert then restores the hidden text.
 */
package com.evnetia.apptest

public class LocatorConverter {

    /**
     * Placeholders stand in for text during conversion; an input that already contains one would
     * be altered when they are restored.
     */
    public static final String DOT_SUBSTITUTE = '<dot-substitute>'
    public static final String DOTTED_VARIABLE_SUBSTITUTION = '<dotted-variable-substitute>'
    public static final String DOUBLE_QUOTE_SUBSTITUTE = '<escaped-quote>'
    public static final String ESCAPED_DOT_SUBSTITUTE = '<escaped-dot>'
    public static final String DOLLAR_SUBSTITUTION = '<dollar-substitution>'
    public static final String WILDCARD = '<escaped-wildcard>'
    public static final String ESCAPED_LEFT_SQUARE = '<escaped-left-square>'
    public static final String ESCAPED_RIGHT_SQUARE = '<escaped-right-square>'
    public static final String LEFT_SQUARE = '<left-square>'
    public static final String RIGHT_SQUARE = '<right-square>'

    /**
     * Role tokens that convertParts accepts alone or directly followed by a quoted name.
     */
    def roleNames = ['alert', 'alertdialog', 'application', 'article', 'banner', 'button', 'checkbox', 'columnheader', 'combobox', 'command', 'complementary', 'composite', 'contentinfo', 'definition', 'dialog', 'directory', 'document', 'file', 'form', 'grid', 'gridcell', 'group', 'heading', 'img', 'input', 'landmark', 'link', 'list', 'listbox', 'listitem', 'log' ,'main', 'marquee', 'math', 'menu', 'menubar', 'menuitem', 'menuitemcheckbox', 'menuitemradio', 'navigation', 'note', 'option', 'presentation', 'progressbar', 'radio', 'radiogroup', 'range', 'region', 'roletype', 'row', 'rowgroup', 'rowheader', 'search', 'section', 'sectionhead', 'select', 'seperator', 'scrollbar', 'slider', 'spinbutton', 'status', 'structure', 'tab', 'tablist', 'tabpanel', 'text', 'textbox', 'timer', 'toolbar', 'tooltip', 'tree', 'treegrid', 'treeitem', 'widget', 'window', 'WINDOWS', 'TABSEQUENCE']
    def propertyNames = ['INDEX', 'NAME', 'LABEL', 'TYPE', 'ROLE', 'DESCRIPTION']

    def public convert(String oldLocator) throws Throwable {
        // Command locators and WINDOW skip conversion and come back single-quoted with backslashes
        // doubled.
        if (oldLocator.startsWith('Commands.') || oldLocator == 'WINDOW') {
            return "\'${oldLocator.replaceAll('(\\\\)', '\\\\\\\\')}\'"
        }
        // For example WINDOWS[2] becomes [ROLE == "document" && INDEX == 2], which convertParts
        // later turns into document(2).
        oldLocator = oldLocator.replaceAll('WINDOWS\\[([0-9]+)\\]', '[ROLE == \"document\" && INDEX == $1]')
        oldLocator = oldLocator.replaceAll('\\[(\\{~[^~]+~\\})\\]','[INDEX == $1]')
        oldLocator = oldLocator.replaceAll('\\\\\\[', ESCAPED_LEFT_SQUARE).replaceAll('\\\\\\]',ESCAPED_RIGHT_SQUARE).replaceAll('\\[\\*\\]',WILDCARD)
        List variableSubstitutionList = []
        // Dotted variables are stashed so the dot split cannot cut them, and are refilled from the
        // list afterwards.
        oldLocator = oldLocator.replaceAll('\\{~[^~]+\\.[^~]+~}', {  all ->
            variableSubstitutionList.push(all)
            DOTTED_VARIABLE_SUBSTITUTION
        })
        List dollarSubstitutionsList = []
        oldLocator = oldLocator.replaceAll('\\[\\$[^\\]]*\\]', { all ->
            dollarSubstitutionsList.push(all)
            DOLLAR_SUBSTITUTION
        })
        // Escaped dots, escaped quotes and then every dot inside a quoted string are masked, so
        // only structural dots reach the split.
        oldLocator = oldLocator.replace('\\.', ESCAPED_DOT_SUBSTITUTE).replaceAll('\\\\\\\"', DOUBLE_QUOTE_SUBSTITUTE).replaceAll('(\\\"([^\\[\\]\\\"\\.]*(\\.)[^\\[\\]\\\"\\.]*)*\\\")', { all -> all[0].replace('.', DOT_SUBSTITUTE) })
        // The split only cuts at a dot followed by a non-dot character.
        def newLocator = oldLocator.split('(?<!(\\\\\")|(.[\\\\\\.]))\\.(?=[^\\.])').collect {convertNonDotPart (it)}.join('.').replace(ESCAPED_DOT_SUBSTITUTE, '.').replace(DOT_SUBSTITUTE, '.').replace(DOUBLE_QUOTE_SUBSTITUTE, '\\\"')
        newLocator = newLocator.replaceAll("${DOLLAR_SUBSTITUTION}", {dollarSubstitutionsList.removeLast()})
        newLocator = newLocator.replaceAll("${DOTTED_VARIABLE_SUBSTITUTION}", {variableSubstitutionList.removeLast()})
        // Bracket placeholders, including those set by convertNonDotPart, become literal brackets
        // last.
        newLocator = newLocator.replaceAll(WILDCARD,"*").replaceAll(ESCAPED_LEFT_SQUARE, '[').replaceAll(ESCAPED_RIGHT_SQUARE, ']').replaceAll(LEFT_SQUARE, '[').replaceAll(RIGHT_SQUARE, ']')
        "@${newLocator}"
    }

    def public convertNonDotPart(String nonDotPart) throws Throwable {
        // Brackets inside quoted names are masked so the bracket split keeps the name whole.
        nonDotPart = nonDotPart.replaceAll('\\\"[^\\\"]*\\\"', { it.replaceAll('\\[', LEFT_SQUARE).replaceAll('\\]', RIGHT_SQUARE)})
        // For example button"OK[INDEX == 2] yields button"OK and INDEX == 2, which join as
        // button("OK").element(INDEX == 2).
        def nonDotSplit = nonDotPart.split('[\\[\\]]+').findAll { !it.isEmpty() }
        def convertedParts = nonDotSplit.collect { convertParts(it) }
        convertedParts.join('.')
    }

    def public convertParts(String it) throws Throwable {
        if (it in roleNames) {
            return "${it}"
        } else if (roleNames.any { roleName -> (it =~ "${roleName}\\s*\\\".*").matches() }) {
            // button"OK splits at its first quote into role button and name OK, giving
            // button("OK").
            def splitPos = it.indexOf('\"')
            def role = it.substring(0, splitPos).trim()
            def name = it.substring(splitPos+1)
            return "${role}(\"${name.replaceAll('(\\\\)', '\\\\\\\\')}\")"
        } else if (it.startsWith('LAST')) {
            return "element(${it})"
        } else if (it ==~ '([a-zA-Z]+\\s*==\\s*((\\\".*\\\")|([0-9]*))(\\s+&&\\s*)?)+') {
            /* there is a condition */
            def roleMatch = it =~ '.*((\\s*ROLE\\s*==\\s*\\\"([^{\\\"][^\\\"]*)\\\"\\s*&&\\s*)|(\\s*&&\\s*ROLE\\s*==\\s*\\\"([^\\\"]*)\\\"\\s*)).*'
            // For example ROLE == "button" && NAME == "OK" drops its ROLE clause, the lone NAME
            // clause shrinks to "OK", giving button("OK"); a lone INDEX clause shrinks to its
            // number.
            if (roleMatch.matches()) {
                // ROLE found
                def remainingCondition = it - roleMatch[0][1]
                if (remainingCondition ==~ 'NAME\\s*==\\s*\\\"([^\\\"]*)\\\"') {
                    remainingCondition -= (~'NAME\\s*==\\s*')
                }
                def indexOnlyMatch = remainingCondition =~ 'INDEX\\s*==\\s*([0-9]+)'
                if (indexOnlyMatch.matches()) {
                    remainingCondition = indexOnlyMatch.group(1)
                }
                def role = roleMatch[0][3] ?: roleMatch[0][5]
                return "${role}(${remainingCondition.trim()})"
            } else {
                return "element(${replaceVariables(it)})"
            }
        } else if (propertyNames.any {propertyName -> (it.toLowerCase() =~ "^\\s*${propertyName.toLowerCase()}\\s*[=l].*").matches()} || (it.isNumber())) {
            /* property match without role, has to be in element()*/
            // A bare number such as 3 also lands here, giving element(3).
            return "element(${replaceVariables(it).trim()})"
        } else if (it == '..') {
            return 'parent'
        } else if ((it =~ '^\\s*".*"\\s*$').matches()) {
            return "${it.trim()}"
        } else { // just a name or no role
            // Any other fragment is taken as a name under any role, quotes escaped: OK becomes
            // *."OK".
            return "*.\"${it.replaceAll('\\\"','\\\\\"')}\""
        }
    }

    def replaceVariables(String it) {
        // INDEX == {~i~} becomes INDEX == "{~i~}"; other text is unchanged.
        it.replaceAll('(INDEX\\s*==\\s*)\\{~([^~]*)~\\}', { all -> "${all[1]}\"{~${all[2]}~}\"" })
    }
}
