/*
 * Drives the encryptor tool's main with command lines and checks its console output and files:
 * help, generating a salted password, encrypting one message into several different ciphertexts,
 * reading the salted password and messages from files, decrypting, and the error messages. The
 * command word carries the salted password after a colon, or after -i: the path of a file that
 * holds it. Output files hold one line ending in a newline, and the nth copy of an output named
 * x.txt is x_n.txt. Each ciphertext is checked by decrypting it with SymmetricEncryptor, since a
 * fresh salt and IV make it differ on every run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import es.uned.lsi.encryption.SymmetricEncryptor;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymmetrycEncryptorToolTest {
    private static final String SYNTAX_ERROR = "Error. Incorrect syntax. Please use -h argument to get help.\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs in this JVM, so it is used only for command lines that are expected to return instead
     * of exiting.
     */
    private String run(String... args) {
        return ToolRun.inProcess(SymmetrycEncryptorTool::main, args);
    }

    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    /**
     * Fails unless the file ends in a newline, then returns the text without that one newline, so
     * file contents compare equal to printed lines.
     */
    private String read(String name) throws Exception {
        String text = Files.readString(file(name).toPath());
        assertTrue(name, text.endsWith("\n"));
        return text.substring(0, text.length() - 1);
    }

    private File write(String name, String text) throws Exception {
        // Adds a closing newline, so that test input files have the same shape as the files the
        // tool writes.
        Files.writeString(file(name).toPath(), text + "\n");
        return file(name);
    }

    @Test
    public void everyHelpOptionPrintsTheOptions() {
        for (String option : new String[] {"-h", "-help", "-?", "/h", "/help", "/?"}) {
            String output = run(option);
            assertTrue(option, output.startsWith("Options:"));
            assertTrue(option, output.contains("decrypt-i:<salted-password-file>"));
        }
    }

    @Test
    public void generateSaltedPasswordPrintsANewOneAndWritesItToTheOutputFile() throws Exception {
        String first = ToolRun.after(run("generate-salted-password"), "Salted password generated: ");
        String second = ToolRun.after(run("generate-salted-password", "-o", file("pw.txt").getPath()),
                                      "Salted password generated: ");

        // Two runs must give different salted passwords, since each one comes from fresh random
        // bytes.
        assertNotEquals(first, second);
        // The salted password must be a single non-empty token without whitespace, so that it can
        // travel inside a command word such as encrypt:<password>.
        assertFalse(second.isEmpty() || second.matches(".*\\s.*"));
        assertEquals(second, read("pw.txt"));
    }

    @Test
    public void encryptPrintsAndWritesNDifferentCiphertextsThenDecryptsThem() throws Exception {
        String saltedPassword = SymmetricEncryptor.generateSaltedPassword();

        // With a count of 3 and -o c.txt, the three ciphertexts go to c.txt, c_2.txt and c_3.txt,
        // and each one is also decrypted back and printed.
        String output = run("encrypt:" + saltedPassword, "hello world", "-o", file("c.txt").getPath(), "3");

        assertEquals(saltedPassword, ToolRun.after(output, "Salted password used: "));
        Set<String> ciphertexts = new HashSet<String>();
        String[] names = {"c.txt", "c_2.txt", "c_3.txt"};
        for (int j = 1; j <= 3; j++) {
            String ciphertext = ToolRun.after(output, "Encrypted message " + j + ": ");
            assertEquals(ciphertext, read(names[j - 1]));
            assertEquals("hello world", SymmetricEncryptor.decrypt(ciphertext, saltedPassword));
            assertEquals("hello world", ToolRun.after(output, "Decrypt message " + j + ": "));
            ciphertexts.add(ciphertext);
        }
        assertEquals(3, ciphertexts.size());
    }

    @Test
    public void encryptTakesTheSaltedPasswordAndTheMessageFromFiles() throws Exception {
        // The tool writes its own salted password file, which is then passed back to it with
        // encrypt-i:.
        run("generate-salted-password", "-o", file("pw.txt").getPath());
        String saltedPassword = read("pw.txt");

        String output = run("encrypt-i:" + file("pw.txt").getPath(), "-i", write("msg.txt", "hello world").getPath());

        assertEquals("hello world", ToolRun.after(output, "Message to encrypt: "));
        assertEquals(saltedPassword, ToolRun.after(output, "Salted password used: "));
        assertEquals("hello world", SymmetricEncryptor.decrypt(ToolRun.after(output, "Encrypted message 1: "),
                                                               saltedPassword));
    }

    @Test
    public void encryptDefaultsToHelloAndGeneratesAMissingSaltedPassword() {
        // Any text can serve as the salted password, and when no message is given, Hello is
        // encrypted.
        String output = run("encrypt:my password");
        assertEquals("Hello", ToolRun.after(output, "Message to encrypt: "));
        assertEquals("Hello", ToolRun.after(output, "Decrypt message 1: "));

        // Nothing after the colon makes the tool generate a salted password, and the printed
        // password must decrypt the result.
        output = run("encrypt:", "hello");
        String saltedPassword = ToolRun.after(output, "Salted password used: ");
        assertFalse(saltedPassword.isEmpty());
        assertEquals("hello", SymmetricEncryptor.decrypt(ToolRun.after(output, "Encrypted message 1: "),
                                                         saltedPassword));
    }

    @Test
    public void decryptPrintsAndWritesThePlainTexts() throws Exception {
        String saltedPassword = SymmetricEncryptor.generateSaltedPassword();
        String first = SymmetricEncryptor.encrypt("hello world", saltedPassword);
        write("c_2.txt", SymmetricEncryptor.encrypt("goodbye", saltedPassword));

        // Messages are numbered in the order given: a direct ciphertext first, then one read from
        // a file. The plain texts go to p.txt and p_2.txt.
        String output = run("decrypt:" + saltedPassword, first, "-i", file("c_2.txt").getPath(),
                            "-o", file("p.txt").getPath());

        assertEquals("hello world", ToolRun.after(output, "Decrypt message 1: "));
        assertEquals("goodbye", ToolRun.after(output, "Decrypt message 2: "));
        assertEquals("hello world", read("p.txt"));
        assertEquals("goodbye", read("p_2.txt"));

        write("pw.txt", saltedPassword);
        output = run("decrypt-i:" + file("pw.txt").getPath(), "-i", write("c.txt", first).getPath());
        assertEquals(saltedPassword, ToolRun.after(output, "Salted password used: "));
        assertEquals("hello world", ToolRun.after(output, "Decrypt message 1: "));
    }

    @Test
    public void mistakesPrintAnError() throws Exception {
        // This run happens in this JVM, so the test expects this case to print its message and
        // return instead of exiting.
        assertEquals("Error. Decryption testing needs that you provide at least one message to decrypt.\n",
                     run("decrypt:" + SymmetricEncryptor.generateSaltedPassword()));

        // In order: no arguments, an unknown command, and -i or -o without a file name, for both
        // encrypt and decrypt.
        String[][] mistakes = {{}, {"sign:pw", "hello"}, {"encrypt:pw", "-i"}, {"encrypt:pw", "hello", "-o"},
                               {"decrypt:pw", "-i"}, {"decrypt:pw", "message", "-o"}};
        for (String[] args : mistakes) {
            ToolRun run = ToolRun.inChildJvm(SymmetrycEncryptorTool.class, args);
            assertEquals(String.join(" ", args), 255, run.exitStatus);
            assertEquals(String.join(" ", args), SYNTAX_ERROR, run.output);
        }

        String missing = file("missing.txt").getPath();
        // A missing file must be reported both when it should hold the message and when it should
        // hold the salted password.
        for (String[] args : new String[][] {{"encrypt:pw", "-i", missing}, {"decrypt-i:" + missing, "message"}}) {
            ToolRun run = ToolRun.inChildJvm(SymmetrycEncryptorTool.class, args);
            assertEquals(255, run.exitStatus);
            assertEquals("Error reading input file '" + missing + "'\n", run.output);
        }
    }
}
