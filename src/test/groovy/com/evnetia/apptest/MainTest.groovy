/*
 * Drives Main.main the way a user does, inside a fresh temporary folder, captures what it prints
 * and then reads the converted files it writes. Helpers write input XML, build a small project
 * tree with Tests, Sequences, UseCases and ParameterTables subfolders, and pull run and def names
 * out of the results. Each test then checks one behaviour: plain or HTML output, usage text,
 * malformed input, name collisions, relative paths and the -postfix option.
 */
package com.evnetia.apptest

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.file.Paths

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse
import static org.junit.jupiter.api.Assertions.assertTrue

class MainTest {
    static final String ONE_TEST = '''<Test name="First"><Context name="App" applicationtype="Browser" location="http://localhost/">
<Execution action="click" location='[button"OK]'/><Set parameter="x" value="5"/></Context></Test>'''

    /**
     * JUnit supplies a new empty folder per test, so the no-arguments test can demand it stays
     * empty and outputs never carry over between tests.
     */
    @TempDir
    File tmp

    /**
     * Parent folders are made first so nested paths such as proj/Tests/login.ducx-test work; the
     * file is returned so its path can go straight to Main.
     */
    File write(String path, String text) {
        def file = new File(tmp, path)
        file.parentFile.mkdirs()
        file.text = text
        file
    }

    /** Runs Main as a user does and returns what it prints. */
    static String runMain(String... args) {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        // Autoflush makes every print reach the buffer before it is read back.
        System.out = new PrintStream(out, true)
        try {
            Main.main(args)
        } finally {
            // Restored in finally so a throwing Main does not leave later tests printing into this
            // buffer.
            System.out = saved
        }
        out.toString()
    }

    @Test
    void oneFileBecomesScriptText() {
        def input = write('one.ducx-test', ONE_TEST)
        runMain(input.path)
        // Without an output path the result sits beside the input, with the .ducx-test extension
        // swapped for .apptest.
        def script = new File(tmp, 'one.apptest').text
        assertTrue(script.contains('session App(applicationtype="Browser", location="http://localhost/") {'), script)
        assertTrue(script.contains('Click @button("OK")'), script)
        assertTrue(script.contains('x = "5"'), script)
    }

    @Test
    void oneFileBecomesHtmlWithH() {
        def input = write('one.ducx-test', ONE_TEST)
        runMain('-h', input.path)
        // The -h option writes HTML to .apptest.html instead.
        def html = new File(tmp, 'one.apptest.html').text
        assertTrue(html.contains('<html') && html.contains('</html>'), html)
        assertTrue(html.contains('<span style="color:FireBrick">Click</span>'), html)
        assertTrue(html.contains('<div style="text-indent: 2em;">x = "5"</div>'), html)
    }

    @Test
    void noArgumentsPrintsUsageAndWritesNothing() {
        def printed = runMain()
        assertTrue(printed.contains('Usage: apptest-converter'), printed)
        assertTrue(printed.contains('-preferfile'), printed)
        // Printing usage must create no files at all.
        assertTrue(tmp.list().length == 0)
    }

    @Test
    void malformedFileFailsAloneAndIsCountedInAFolder() {
        def bad = write('proj/bad.ducx-test', '<Test><broken')
        assertTrue(runMain(bad.path).startsWith('conversion failed: '))

        write('proj/one.ducx-test', ONE_TEST)
        def out = new File(tmp, 'out')
        // With a folder and an output path, the bad file is counted as one failure while the good
        // file still converts and no output is written for the bad one.
        assertTrue(runMain(new File(tmp, 'proj').path, out.path).contains('1 failed to convert'))
        assertTrue(new File(out, 'one.apptest').text.contains('Click @button("OK")'))
        assertFalse(new File(out, 'bad.apptest').exists())
    }

    /** A project folder whose test calls a sequence, a use case and a parameter table by filename. */
    File writeProject() {
        write('proj/Tests/login.ducx-test', '''<Test name="Login test"><Sequence filename="Login" user="admin" password="secret"/>
<UseCase filename="Order" iterations="2"/><ParameterTable filename="Data"/></Test>''')
        write('proj/Sequences/Login.ducx-seq',
                '<Sequence name="Login" location="http://localhost/login"><Execution action="click" location=\'[button"Login]\'/></Sequence>')
        write('proj/UseCases/Order.ducx-case', '<UseCase name="Order"><Set parameter="n" value="1"/></UseCase>')
        write('proj/ParameterTables/Data.ducx-param', '<ParameterTable name="Data"><Set parameter="p" value="2"/></ParameterTable>')
        new File(tmp, 'proj')
    }

    /** The run names in the test's output, and the def name in each called file's output. */
    static List<List<String>> runsAndDefs(File out) {
        // Collects every run name in order of appearance, while the defs below take only the first
        // def per called file.
        def runs = (new File(out, 'Tests/login.apptest').text =~ /run (\w+)\(\)/).collect { it[1] }
        def defs = ['Sequences/Login', 'UseCases/Order', 'ParameterTables/Data'].collect {
            (new File(out, "${it}.apptest").text =~ /def (\w+)\(\)/)[0][1]
        }
        [runs, defs]
    }

    @Test
    void sequenceCalledByFilenameIsFoundUnderSequences() {
        runMain(new File(writeProject(), 'Tests/login.ducx-test').path)
        def script = new File(tmp, 'proj/Tests/login.apptest').text
        // The include path climbs from Tests into Sequences, relative to the test's own output.
        assertTrue(script.contains('include "../Sequences/Login.apptest"'), script)
        assertTrue(script.contains('''session Login("admin", "secret", location="http://localhost/login") {
    run Login()
  }'''), script)
    }

    @Test
    void filesWhoseNamesSanitizeAlikeGetDistinctFunctionNames() {
        def test = write('proj/Tests/t.ducx-test', '<Test name="T"><Sequence filename="my_test"/><Sequence filename="my-test"/></Test>')
        write('proj/Sequences/my_test.ducx-seq', '<Sequence><Set parameter="a" value="1"/></Sequence>')
        write('proj/Sequences/my-test.ducx-seq', '<Sequence><Set parameter="b" value="2"/></Sequence>')
        runMain(test.path)
        def runs = (new File(tmp, 'proj/Tests/t.apptest').text =~ /run (\w+)\(\)/).collect { it[1] }
        // Both filenames sanitize to my_test, so the second one gets the suffix 1 to keep them
        // distinct.
        assertEquals(['my_test', 'my_test1'], runs)
    }

    @Test
    void projectFolderRunsMatchTheirDefs() {
        // A path relative to the working directory checks that relative input folders resolve.
        def relative = Paths.get('').toAbsolutePath().relativize(writeProject().toPath()).toString()
        def out = new File(tmp, 'out')
        // Four counts the test plus its three called files.
        assertTrue(runMain(relative, out.path).contains('Successfully converted 4 tests.'))
        // Repeating the list twice demands that runs and defs are both Login, Order, Data.
        assertEquals([['Login', 'Order', 'Data']] * 2, runsAndDefs(out))
    }

    @Test
    void projectFolderWithPostfixRunsMatchTheirDefs() {
        def out = new File(tmp, 'out')
        runMain('-postfix', writeProject().absolutePath, out.path)
        // With -postfix each function name gains a suffix for its file kind, while the session
        // keeps the plain name Login.
        assertEquals([['LoginSeq', 'OrderCase', 'DataParam']] * 2, runsAndDefs(out))
        assertTrue(new File(out, 'Tests/login.apptest').text.contains('session Login("admin", "secret", '))
    }
}
