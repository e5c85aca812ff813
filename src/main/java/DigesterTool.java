/*
 * Command-line driver for PasswordDigester that either digests a message or checks a message
 * against digests, printing each step as it goes. main walks the arguments with one cursor and
 * fills shared locals: the message, plus an optional output path and count for digest, or a list
 * of digests for check. Any syntax or read error prints a hint and exits with -1. A digest run
 * calls PasswordDigester.digest the requested number of times and may write each result to its own
 * file. A check run calls PasswordDigester.matches once per supplied digest and reports OK or
 * ERROR. The two private helpers write and read one-line text files, so a digest saved with -o can
 * be passed back with -i in a later check run.
 */
import es.uned.lsi.encryption.PasswordDigester;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Allows to test digest/check operations with a message provided as parameter.
 * </p>
 * <p>
 * Digest operation is done a provided number of times (1 by default).
 * </p>
 */
public class DigesterTool {
    /**
     * Count used when the digest command gives none; a count that is supplied must be a positive
     * integer or the tool exits.
     */
    private static final int DEFAULT_DIGESTED_MESSAGES = 1;

    /**
     * Arguments are consumed left to right, and the help flags are recognised only as the very
     * first argument. System.exit(-1) ends the process on the first error, so the execution phase
     * below never runs on a half-parsed command line.
     */
    public static void main(String[] args) {
        // Check if we will perform digest or check operation
        boolean digest = false;
        // When parsing succeeds, exactly one of digest and check is true, because any other first
        // word exits.
        boolean check = false;

        String message = null;
        String outputFilePath = null;
        // Stays 1 unless a valid count follows the message, or follows the -o pair when there is
        // one.
        int digestedMessagesNumber = DEFAULT_DIGESTED_MESSAGES;

        // Filled from the command line for check; for digest it is created fresh once the count is
        // known.
        String[] digestedMessages = null;
        
        // Any of these six spellings prints the usage text and skips all parsing and processing.
        if (args.length >= 1 && ("-h".equals(args[0]) || "-help".equals(args[0]) || "-?".equals(args[0]) ||
                                 "/h".equals(args[0]) || "/help".equals(args[0]) || "/?".equals(args[0]))) {
            System.out.println("Options:");
            System.out.println();
            System.out.println("(-h|-help|-?|/h|/help|/?) ---> Prints out this help");
            System.out.println();
            System.out.println("digest (<message>|-i <message-input-file>) [-o <digest-output-file>] [n] ---> Digest a <message> <n> times");
            System.out.println();
            System.out.println("check (<message>|-i <message-input-file>) (<digest>|-i <digest-input-file>)+ ---> Check that a <message> match one or more <digest>s");
        } else {
            // Cursor into args. After the message step it points at the message text itself, or at
            // the file name that follows -i, so both digest and check advance it once more before
            // reading further.
            int i = 0;
            if (args.length > i) {
                if (args[i].equals("digest")) {
                    digest = true;
                } else if (args[i].equals("check")) {
                    check = true;
                } else {
                    System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                    System.exit(-1);                    
                }
                
                i++;
                
                // The message is required; a bare 'digest' or 'check' exits with the syntax error.
                if (args.length > i) { // Message (or message input file)
                    if (args[i].equals("-i")) {
                        i++;
                        if (args.length > i) {
                            try {
                                // Line breaks are dropped, so a file holding 'secret' followed by
                                // a newline yields the message 'secret'.
                                message = readTextFileWithoutBreaks(args[i]);
                            } catch(IOException ioe) {
                                System.out.print("Error reading input file '");
                                System.out.print(args[i]);
                                System.out.println("'");
                                System.exit(-1);                    
                            }
                        } else {
                            System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                            System.exit(-1);                                                
                        }
                    } else {
                        message = args[i];
                    }
                } else {
                    System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                    System.exit(-1);                                        
                }
                
                if (digest) {
                    // Steps past the message or its file name. For 'digest msg', i becomes 2,
                    // which equals args.length, so the default count and no output file are kept.
                    i++;
                    if (args.length > i) { // Optional output file  (if digesting)
                        // -o must come before the count. 'digest msg -o d.txt 3' sets both the
                        // path and a count of 3, while 'digest msg 3 -o d.txt' takes 3 as the
                        // count and leaves the -o pair unread.
                        if (args[i].equals("-o")) {
                            i++;
                            if (args.length > i) {
                                outputFilePath = args[i];
                                i++;
                            } else {
                                System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                                System.exit(-1);                                        
                            }
                        }
                        
                        if (args.length > i) { // Optional number of digestions to perform (if digesting)
                            try {
                                // Zero, negative and non-numeric values such as '0', '-2' or 'two'
                                // all end the run with exit -1.
                                digestedMessagesNumber = Integer.parseInt(args[i]);
                                if (digestedMessagesNumber <= 0) {
                                    System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                                    System.exit(-1);                                                                            
                                }
                            } catch(NumberFormatException nfe) {
                                System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                                System.exit(-1);                                                                            
                            }
                        }
                    }
                    
                } else if (check) { // Collect digested message/s
                    i++;
                    List<String> digestedMessagesList = new ArrayList<String>();
                    // Every remaining argument is a digest, given literally or read from the file
                    // after -i. 'check pw D1 -i d2.txt' collects two digests in that order. With
                    // nothing left the list stays empty, and the check loops below then print no
                    // results.
                    while (args.length > i) {
                        if (args[i].equals("-i")) {
                            i++;
                            if (args.length > i) {
                                String inputFileName = args[i];
                                try {
                                    digestedMessagesList.add(readTextFileWithoutBreaks(inputFileName));
                                } catch(IOException ioe) {
                                    System.out.print("Error reading input file '");
                                    System.out.print(inputFileName);
                                    System.out.println("'");
                                    System.exit(-1);                    
                                }
                                i++;
                            } else {
                                System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                                System.exit(-1);                                                
                            }
                        } else {  // Directly in command line
                            digestedMessagesList.add(args[i]);
                            i++;
                        }
                    }
                    // The array keeps the command-line order, which fixes the 1-based numbers used
                    // in the report.
                    digestedMessages = digestedMessagesList.toArray(new String[digestedMessagesList.size()]);
                }
            } else {
                System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                System.exit(-1);                                        
            }
            
            
            if (digest) {
                System.out.print("Message to digest: ");
                System.out.println(message);
                System.out.println();
                
                // One slot per requested digest; j indexes the slot, the printed number j+1 and
                // the file suffix.
                digestedMessages = new String[digestedMessagesNumber];
                for (int j = 0; j < digestedMessagesNumber; j++) {
                    // The same message is digested again on every iteration, and each result is
                    // printed and stored separately.
                    digestedMessages[j] = PasswordDigester.digest(message);
                    
                    System.out.print("Digested message ");
                    System.out.print(j+1);
                    System.out.print(": ");
                    System.out.println(digestedMessages[j]);
                    
                    if (outputFilePath != null) {
                        StringBuffer outputDigestFilePath = new StringBuffer();
                        // The first digest goes to the exact -o path. Later ones get '_' plus
                        // their 1-based number before the extension, so 'out/d.txt' with a count
                        // of 3 gives out/d.txt, out/d_2.txt and out/d_3.txt.
                        if (j > 0) {
                            String outputFilePathWithoutExt = null;
                            String outputFileExt = null;
                            
                            int findExt = -1;
                            // Scans from the end for the last dot but stops at the platform
                            // separator or a ':' drive mark, so a dot in a directory name is not
                            // taken as an extension. 'v1.0/d' becomes 'v1.0/d_2', and 'a.tar.gz'
                            // becomes 'a.tar_2.gz'.
                            for (int k = outputFilePath.length()-1; (findExt == -1 && k >= 0 &&
                                 outputFilePath.charAt(k) != File.separatorChar &&
                                 outputFilePath.charAt(k) != ':'); k--) {
                                 if (outputFilePath.charAt(k) == '.') {
                                     findExt = k;
                                 }
                            }
                            // With no extension the suffix is simply appended, so 'digest' becomes
                            // 'digest_2'.
                            if (findExt == -1) {
                                outputFilePathWithoutExt = outputFilePath;
                            } else {
                                outputFilePathWithoutExt = outputFilePath.substring(0, findExt);
                                outputFileExt = outputFilePath.substring(findExt);
                            }
                            
                            outputDigestFilePath.append(outputFilePathWithoutExt);
                            outputDigestFilePath.append('_');
                            outputDigestFilePath.append(j + 1);
                            if (outputFileExt != null) {
                                outputDigestFilePath.append(outputFileExt);                                
                            }
                        } else {
                            outputDigestFilePath.append(outputFilePath);
                        }
                        try {
                            // A write failure exits at once, so no files are created for later
                            // digests.
                            writeTextFile(outputDigestFilePath.toString(), digestedMessages[j]);
                        } catch(IOException ioe) {
                            System.out.print("Error writing output file '");
                            System.out.print(outputDigestFilePath.toString());
                            System.out.println("'");
                            System.exit(-1);                    
                        }
                    }
                }
                
            } else if (check) {
                System.out.print("Message to match: ");
                System.out.println(message);
                System.out.println();

                // Results are gathered in a first pass and reported in a second, so every digest
                // is listed before any OK/ERROR line.
                Boolean[] matchedMessages = new Boolean[digestedMessages.length];
                for (int j = 0; j < digestedMessages.length; j++) {
                    System.out.print("Digested mesage ");
                    System.out.print(j + 1);
                    System.out.print(": ");
                    System.out.println(digestedMessages[j]);
                    
                    matchedMessages[j] = Boolean.valueOf(PasswordDigester.matches(message,
                                                                                  digestedMessages[j]));
                }
                
                System.out.println();
                for (int j = 0; j < matchedMessages.length; j++) {
                    System.out.print("Checking digested message ");
                    System.out.print(j + 1);
                    System.out.print(": ");
                    System.out.println(matchedMessages[j].booleanValue() ? "OK" : "ERROR");
                }
            }
        }
    }

    /**
     * Returns the whole file as one string with every line terminator removed; an empty file gives
     * an empty string and 'ab' + newline + 'cd' gives 'abcd'. The FileReader is closed in finally
     * whether or not reading succeeds, and any IOException, such as a missing file, reaches the
     * caller, which reports it and exits.
     */
    private static String readTextFileWithoutBreaks(String inputFilePath) throws IOException {
        StringBuffer inputText = new StringBuffer();

        File inputFile = null; 
        FileReader inputFileReader = null;
        BufferedReader inputBufferedReader = null;
        
        try {
            inputFile = new File(inputFilePath);
            inputFileReader = new FileReader(inputFile);
            inputBufferedReader = new BufferedReader(inputFileReader);
            
            String inputLine; 
            while ((inputLine = inputBufferedReader.readLine()) != null) {
                inputText.append(inputLine);
            }
        } finally {
            if (inputFileReader != null) {
                inputFileReader.close();
            } 
        }
        
        return inputText.toString();
    }
    
    /**
     * Creates or overwrites the file and writes the text followed by a line separator.
     * readTextFileWithoutBreaks drops that separator, so a saved digest reads back unchanged. The
     * FileWriter is closed in finally even when writing fails.
     */
    private static void  writeTextFile(String outputFilePath, String outputText) throws IOException {
        File outputFile = null;
        FileWriter outputFileWriter = null;
        PrintWriter outputPrintWriter = null;
        
        try {
            outputFile = new File(outputFilePath);
            outputFileWriter = new FileWriter(outputFile);
            outputPrintWriter = new PrintWriter(outputFileWriter);
            
            outputPrintWriter.println(outputText);
        } finally {
            if (outputFileWriter != null) {
                outputFileWriter.close();
            }
        }
    }
}
