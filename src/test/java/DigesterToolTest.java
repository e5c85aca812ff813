/*
 * Drives the digester tool's main with command lines and checks what it prints and writes: the
 * help text, digests of a message given directly or read from a file, saved digest files, checks
 * of digests against a message, and syntax and file errors. Runs that must return are made in this
 * JVM through ToolRun.inProcess, while runs expected to end with status 255 go through
 * ToolRun.inChildJvm so the exit cannot stop the test JVM. Digests are verified with
 * PasswordDigester.matches instead of being compared to fixed text, because each digest takes a
 * fresh salt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.uned.lsi.encryption.PasswordDigester;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DigesterToolTest {
    private static final String SYNTAX_ERROR = "Error. Incorrect syntax. Please use -h argument to get help.\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyHelpOptionPrintsTheOptions() {
        // Each of the six spellings must give the same help, and the assert message names the
        // option that failed.
        for (String option : new String[] {"-h", "-help", "-?", "/h", "/help", "/?"}) {
            String output = ToolRun.inProcess(DigesterTool::main, option);
            assertTrue(option, output.startsWith("Options:"));
            assertTrue(option, output.contains("check (<message>|-i <message-input-file>)"));
        }
    }

    @Test
    public void digestPrintsTheMessageAndNDifferentDigestsOfIt() {
        // The last argument is how many digests to print, here 3.
        String output = ToolRun.inProcess(DigesterTool::main, "digest", "hello world", "3");

        assertEquals("hello world", ToolRun.after(output, "Message to digest: "));
        Set<String> digests = new HashSet<String>();
        for (int j = 1; j <= 3; j++) {
            String digest = ToolRun.after(output, "Digested message " + j + ": ");
            assertTrue(PasswordDigester.matches("hello world", digest));
            digests.add(digest);
        }
        // The set drops duplicates, so a size of 3 shows that the three random salts gave three
        // different digests of one message.
        assertEquals(3, digests.size());
    }

    @Test
    public void digestReadsTheMessageFromAFileAndWritesADigestFilePerCopy() throws Exception {
        File message = folder.newFile("msg.txt");
        // The trailing newline in the file must not reach the digested text, or the match with
        // "hello world" below would fail.
        Files.writeString(message.toPath(), "hello world\n");
        File out = new File(folder.getRoot(), "out.txt");

        String output = ToolRun.inProcess(DigesterTool::main, "digest", "-i", message.getPath(),
                                          "-o", out.getPath(), "2");

        // The first copy goes to the named file with a closing newline, and copy 2 goes to
        // out_2.txt, with the suffix placed before the extension.
        assertEquals(ToolRun.after(output, "Digested message 1: ") + "\n",
                     Files.readString(out.toPath()));
        String second = Files.readString(new File(folder.getRoot(), "out_2.txt").toPath()).trim();
        assertEquals(ToolRun.after(output, "Digested message 2: "), second);
        assertTrue(PasswordDigester.matches("hello world", second));
    }

    @Test
    public void checkTellsWhichDigestsMatchTheMessage() throws Exception {
        String digest = PasswordDigester.digest("hello world");
        File digestFile = folder.newFile("digest.txt");
        Files.writeString(digestFile.toPath(), PasswordDigester.digest("hello world") + "\n");
        char[] mangled = digest.toCharArray();
        // The digest is 48 bytes, so 64 Base64 characters. Character 30 holds bits 180 to 185,
        // which fall inside hash bytes 22 and 23. Swapping A and B therefore keeps the text valid
        // Base64 but changes the stored hash, so this digest must give ERROR.
        mangled[30] = mangled[30] == 'A' ? 'B' : 'A';

        // Digests are numbered in the order given: 1 is given directly, 2 is read from the file,
        // and 3 is the mangled one.
        String output = ToolRun.inProcess(DigesterTool::main, "check", "hello world", digest,
                                          "-i", digestFile.getPath(), new String(mangled));

        assertTrue(output, output.startsWith("Message to match: hello world\n\nDigested mesage 1: " + digest + "\n"));
        assertTrue(output, output.endsWith("\nChecking digested message 1: OK\nChecking digested message 2: OK\n"
                                           + "Checking digested message 3: ERROR\n"));
        assertEquals("ERROR", ToolRun.after(ToolRun.inProcess(DigesterTool::main, "check", "hello", digest),
                                            "Checking digested message 1: "));

        File message = folder.newFile("msg.txt");
        Files.writeString(message.toPath(), "hello world\n");
        assertEquals("OK", ToolRun.after(ToolRun.inProcess(DigesterTool::main, "check", "-i", message.getPath(), digest),
                                         "Checking digested message 1: "));
    }

    @Test
    public void mistakesPrintAnErrorAndExitWithStatus255() throws Exception {
        // In order: no arguments, an unknown command, digest with no message, -i and -o with no
        // file name, check with a dangling -i, a count of 0, and a count that is not a number.
        String[][] mistakes = {{}, {"hash", "hello"}, {"digest"}, {"digest", "-i"}, {"digest", "hello", "-o"},
                               {"check", "hello", "-i"}, {"digest", "hello", "0"}, {"digest", "hello", "x"}};
        for (String[] args : mistakes) {
            ToolRun run = ToolRun.inChildJvm(DigesterTool.class, args);
            assertEquals(String.join(" ", args), 255, run.exitStatus);
            assertEquals(String.join(" ", args), SYNTAX_ERROR, run.output);
        }

        String missing = new File(folder.getRoot(), "missing.txt").getPath();
        // A missing input file gives its own message instead of the syntax error, with the same
        // exit status.
        ToolRun run = ToolRun.inChildJvm(DigesterTool.class, "digest", "-i", missing);
        assertEquals(255, run.exitStatus);
        assertEquals("Error reading input file '" + missing + "'\n", run.output);
    }
}
