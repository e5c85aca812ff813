/*
 * Command-line driver for SymmetricEncryptor with three runs: generating a salted password,
 * encrypting a message one or more times, or decrypting supplied ciphertexts. main first parses
 * args with a single cursor into shared locals (mode flags, salted password, message, ciphertext
 * array, output path and count), exiting with -1 on any syntax or read error. It then executes the
 * chosen run. Encryption and decryption share the final decryption loop: after encrypting, the new
 * ciphertexts are decrypted with the same salted password as a round-trip check. The private
 * helpers read and write one-line text files, so passwords and ciphertexts saved with -o can be
 * fed back through -i, encrypt-i: or decrypt-i:.
 */
import es.uned.lsi.encryption.SymmetricEncryptor;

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
 * Allows to test salted password generation, encryption and decryption
 * from a message provided as argument.
 * </p>
 * <p>
 * Encryption is done a provided number of time (1 by default).
 * </p>
 * <p>
 * Decryption testing is made recovering the message encrypted (and
 * salted password if it was generated).
 * </p>
 */
public class SymmetrycEncryptorTool {
    /**
     * Message encrypted when an encrypt command is given with no message argument at all.
     */
    private static final String DEFAULT_ENCRYPTION_MESSAGE = "Hello";
    /**
     * Count used when none is given. Unlike the digest tool, a zero, negative or unparsable count
     * falls back to this value instead of ending the run.
     */
    private static final int DEFAULT_ENCRYPTED_MESSAGES = 1;

    /**
     * Parsing and execution are two separate phases linked only through the locals declared below.
     * Every error path calls System.exit(-1), so execution never sees partial values.
     */
    public static void main(String[] args) {
        // Check if we will perform salted password generation (or encryption)
        // or decryption
        boolean onlyGenerateSaltedPassword = false;
        // Starts true, so only the decrypt prefixes switch to decryption. A
        // generate-salted-password run is marked by onlyGenerateSaltedPassword instead and never
        // reaches the code that reads this flag.
        boolean encrypt = true;

        // Remains null or empty when no password text is supplied, for example 'encrypt:' with
        // nothing after the colon. A password is then generated before encrypting or decrypting.
        String saltedPassword = null;
        String message = null;
        String outputFilePath = null;
        // Stays null for decrypt when no argument follows the prefix, and that null later selects
        // the error message instead of decrypting.
        String[] encryptedMessages = null;
        // The number of times the same message is encrypted; decryption ignores it.
        int encryptedMessagesNumber = DEFAULT_ENCRYPTED_MESSAGES;
        
        // Any of these six spellings as the first argument prints the usage text and does nothing
        // else.
        if (args.length >= 1 && ("-h".equals(args[0]) || "-help".equals(args[0]) || "-?".equals(args[0]) ||
                                 "/h".equals(args[0]) || "/help".equals(args[0]) || "/?".equals(args[0]))) {
            System.out.println("Options:");
            System.out.println();
            System.out.println("(-h|-help|-?|/h|/help|/?) ---> Prints out this help");
            System.out.println();
            System.out.println("generate-salted-password [-o <output-file>] ---> Generates a new random salted password valid for symmetric encryption/decryption");
            System.out.println();
            System.out.println("encrypt:<salted-password> (<message>|-i <input-file>) [-o output-file] [n] ---> Encrypts a <message> <n> times using the indicated <salted-password> (or generating a new one if not provided)");
            System.out.println();
            System.out.println("encrypt-i:<salted-password-file> (<message>|-i <input-file>) [-o output-file] [n] ---> Encrypts a <message> <n> times using the salted password from indicated <salted-password-file> file (or generating a new one if not provided)");
            System.out.println();
            System.out.println("decrypt:<salted-password> (<message>|-i <input-file>)+ [-o output-file] ---> Decrypts one or more <message>s using the indicated <salted-password>");
            System.out.println();
            System.out.println("decrypt-i:<salted-password-file> (<message>|-i <input-file>)+ [-o output-file] ---> Decrypts one or more <message>s using the salted password from indicated <salted-password-file> file");
        } else {
            int i = 0;
        
            if (args.length > i) {
                // Only an optional -o pair is read after this command; any further arguments are
                // ignored.
                if (args[i].equals("generate-salted-password")) {
                    onlyGenerateSaltedPassword = true;
                    
                    i++;
                    if (args.length > i && args[i].equals("-o")) {
                        i++;
                        if (args.length > i) {
                            outputFilePath = args[i];
                            i++;
                        } else {
                            System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                            System.exit(-1);                            
                        }
                    }
                } else { // Encrypt/decrypt
                    // Command and password share one argument: 'encrypt:KEY' gives the password
                    // 'KEY'. The -i: forms instead name a file whose content, with line breaks
                    // dropped, becomes the password.
                    if (args[i].startsWith("encrypt:")) {
                        saltedPassword = args[i].substring("encrypt:".length());
                        i++;
                    } else if (args[i].startsWith("encrypt-i:")) {
                        String saltedPaswordInputFile = args[i].substring("encrypt-i:".length());
                        
                        try {
                            saltedPassword = readTextFileWithoutBreaks(saltedPaswordInputFile);
                        } catch(IOException ioe) {
                            System.out.print("Error reading input file '");
                            System.out.print(saltedPaswordInputFile);
                            System.out.println("'");
                            System.exit(-1);                
                        }
                        i++;
                    } else if (args[i].startsWith("decrypt:")) {
                        encrypt = false;
                        // i is still 0 here, so args[0] is the same argument the prefix was tested
                        // on.
                        saltedPassword = args[0].substring("decrypt:".length());
                        i++;
                    } else if (args[i].startsWith("decrypt-i:")) {
                        String saltedPaswordInputFile = args[i].substring("decrypt-i:".length());

                        encrypt = false;
                        try {
                            saltedPassword = readTextFileWithoutBreaks(saltedPaswordInputFile);
                        } catch(IOException ioe) {
                            System.out.print("Error reading input file '");
                            System.out.print(saltedPaswordInputFile);
                            System.out.println("'");
                            System.exit(-1);                    
                        }
                        i++;
                    } else {
                        System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                        System.exit(-1);                        
                    }
                    
                    // An encrypt command may omit the message and use the default. A decrypt
                    // command with nothing after the prefix leaves encryptedMessages null.
                    if (args.length > i) { // Message (or message input file)
                        if (encrypt) {
                            if (args[i].equals("-i")) {
                                i++;
                                if (args.length > i) {
                                    String inputFileName = args[i];

                                    try {
                                        message = readTextFileWithoutBreaks(inputFileName);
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
                            } else {
                                message = args[i];
                                // Each branch moves i past what it consumed, so i now points at
                                // the first optional argument.
                                i++;
                            }
                            
                            if (args.length > i) {
                                // As with digesting, -o must come before the count. 'encrypt:K hi
                                // -o c.txt 2' encrypts twice into c.txt and c_2.txt, while
                                // 'encrypt:K hi 2 -o c.txt' reads the count and leaves the -o pair
                                // unread.
                                if (args[i].equals("-o")) {  // Optional output file (if encrypting)
                                    i++;
                                    if (args.length > i) {
                                        outputFilePath = args[i];
                                        i++;
                                    } else {
                                        System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                                        System.exit(-1);                            
                                    }
                                }
                                
                                if (args.length > i) { // Optional number of encryptions to perform (if encrypting)
                                    try {
                                        // For example, '3' gives three encryptions, while '0' or
                                        // 'x' quietly give one.
                                        encryptedMessagesNumber = Integer.parseInt(args[i]);
                                        if (encryptedMessagesNumber <= 0) {
                                            encryptedMessagesNumber = DEFAULT_ENCRYPTED_MESSAGES;
                                        }
                                    } catch(NumberFormatException nfe) {
                                        encryptedMessagesNumber = DEFAULT_ENCRYPTED_MESSAGES;
                                    }
                                }
                            }
                        } else { // Collect encrypted message/s (decrypt operation)
                            List<String> encryptedMessagesList = new ArrayList<String>();
                            // Every argument before the first -o is a ciphertext, either literal
                            // or read from the file after -i. If -o comes right after the prefix,
                            // the list is empty, so encryptedMessages becomes a zero-length array
                            // rather than null and the loop below decrypts nothing.
                            while (args.length > i && ! args[i].equals("-o")) {
                                if (args[i].equals("-i")) {
                                    i++;
                                    if (args.length > i) {
                                        String inputFileName = args[i];
                                        try {
                                            encryptedMessagesList.add(readTextFileWithoutBreaks(inputFileName));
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
                                    encryptedMessagesList.add(args[i]);
                                    i++;
                                }
                            }
                            encryptedMessages = encryptedMessagesList.toArray(new String[encryptedMessagesList.size()]);
                            
                            // For decryption, -o can only follow the ciphertexts, because the
                            // collecting loop stops at the first -o.
                            if (args.length > i && args[i].equals("-o")) {  // Optional output file (if decrypting)
                                i++;
                                if (args.length > i) {
                                    outputFilePath = args[i];
                                    i++;
                                } else {
                                    System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                                    System.exit(-1);
                                }
                            }
                        }
                    } else {  // No message
                        // With nothing after the encrypt prefix, DEFAULT_ENCRYPTION_MESSAGE is
                        // used. For decrypt nothing is set, and the null ciphertext array leads to
                        // the error branch.
                        if (encrypt) {
                            message = DEFAULT_ENCRYPTION_MESSAGE;
                        }
                    }
                }
            } else {
                System.out.println("Error. Incorrect syntax. Please use -h argument to get help.");
                System.exit(-1);
            }
            
            if (onlyGenerateSaltedPassword) {
                // Generation ignores any password or message. Only the -o path parsed above is
                // used.
                saltedPassword = SymmetricEncryptor.generateSaltedPassword();
                
                System.out.print("Salted password generated: ");
                System.out.println(saltedPassword);

                if (outputFilePath != null) {
                    try {
                        // The file receives the password plus a line separator; encrypt-i: and
                        // decrypt-i: strip the separator when reading it back.
                        writeTextFile(outputFilePath, saltedPassword);
                    } catch(IOException ioe) {
                        System.out.print("Error writing salted password file '");
                        System.out.print(outputFilePath);
                        System.out.println("'");
                        System.exit(-1);
                    }
                }
            } else {
                // True for every encrypt run and for any decrypt run that built the ciphertext
                // array, even an empty one. Only a decrypt prefix given as the last argument falls
                // through to the error branch.
                if (encrypt || encryptedMessages != null) {
                    // An empty or missing salted password is replaced by a generated one in both
                    // modes, and the value is printed below.
                    if (saltedPassword == null || saltedPassword.isEmpty()) {
                        saltedPassword = SymmetricEncryptor.generateSaltedPassword();
                    }
                    
                    if (encrypt) {
                        System.out.print("Message to encrypt: ");
                        System.out.println(message);
                        System.out.print("Salted password used: ");
                        System.out.println(saltedPassword);
                        System.out.println();
                
                        // One slot per encryption. This array replaces the null left by parsing
                        // and is then consumed by the shared decryption loop.
                        encryptedMessages = new String[encryptedMessagesNumber];
                        for (int j = 0; j < encryptedMessagesNumber; j++) {
                            // The same message and password are encrypted on every iteration, and
                            // each result is stored and printed separately.
                            encryptedMessages[j] = SymmetricEncryptor.encrypt(message, saltedPassword);

                            System.out.print("Encrypted message ");
                            System.out.print(j+1);
                            System.out.print(": ");
                            System.out.println(encryptedMessages[j]);
            
                            if (outputFilePath != null) {
                                StringBuffer outputMessageFilePath = new StringBuffer();
                                // The first ciphertext uses the -o path as given. Later ones
                                // insert '_' and their 1-based number before the extension, so
                                // 'c.txt' with a count of 3 gives c.txt, c_2.txt and c_3.txt.
                                if (j > 0) {
                                    String outputFilePathWithoutExt = null;
                                    String outputFileExt = null;
                            
                                    int findExt = -1;
                                    // Walks back from the last character to find the extension
                                    // dot, stopping at the platform separator or a ':' drive mark.
                                    // 'keys.d/c' therefore gets no extension and becomes
                                    // 'keys.d/c_2', while 'c.b64.txt' becomes 'c.b64_2.txt'.
                                    for (int k = outputFilePath.length()-1; (findExt == -1 && k >= 0 &&
                                         outputFilePath.charAt(k) != File.separatorChar &&
                                         outputFilePath.charAt(k) != ':'); k--) {
                                        if (outputFilePath.charAt(k) == '.') {
                                            findExt = k;
                                        }
                                    }
                                    if (findExt == -1) {
                                        outputFilePathWithoutExt = outputFilePath;
                                    } else {
                                        outputFilePathWithoutExt = outputFilePath.substring(0, findExt);
                                        outputFileExt = outputFilePath.substring(findExt);
                                    }
                            
                                    outputMessageFilePath.append(outputFilePathWithoutExt);
                                    outputMessageFilePath.append('_');
                                    outputMessageFilePath.append(j + 1);
                                    if (outputFileExt != null) {
                                        outputMessageFilePath.append(outputFileExt);                                
                                    }
                                } else {
                                    outputMessageFilePath.append(outputFilePath);
                                }
                                try {
                                    // A failed write exits at once, so later ciphertexts are
                                    // neither written nor decrypted.
                                    writeTextFile(outputMessageFilePath.toString(), encryptedMessages[j]);
                                } catch(IOException ioe) {
                                    System.out.print("Error writing output file '");
                                    System.out.print(outputMessageFilePath.toString());
                                    System.out.println("'");
                                    System.exit(-1);                    
                                }
                            }
                        }

                        System.out.println();
                        System.out.println("Now we will check encrypted messages decrypting them...");
                    } else {
                        // In decrypt mode the ciphertexts and password are echoed before
                        // decrypting, matching the header printed by the encrypt branch.
                        System.out.println("Messages to decrypt: ");
            
                        for (int j = 0; j < encryptedMessages.length; j++) {                
                            System.out.print("Message ");
                            System.out.print(j + 1);
                            System.out.print(": ");
                            System.out.println(encryptedMessages[j]);
                        }
                
                        System.out.print("Salted password used: ");
                        System.out.println(saltedPassword);
                    }
            
                    System.out.println();
                    // Runs in both modes. After encrypting, it decrypts the ciphertexts just
                    // produced with the same salted password, so each printed plaintext can be
                    // compared with the original message. In decrypt mode it decrypts the supplied
                    // ciphertexts.
                    for (int j = 0; j < encryptedMessages.length; j++) {                
                        String decryptedMessage = SymmetricEncryptor.decrypt(encryptedMessages[j], saltedPassword);
                
                        System.out.print("Decrypt message ");
                        System.out.print(j+1);
                        System.out.print(": ");
                        System.out.println(decryptedMessage);
            
                        // Plaintexts are written only in decrypt mode. Without the !encrypt test,
                        // the round-trip plaintexts would overwrite the ciphertext files written
                        // during encryption under the same names.
                        if (! encrypt && outputFilePath != null) {
                            StringBuffer outputMessageFilePath = new StringBuffer();
                            // Uses the same suffix scheme, so 'p.txt' with three ciphertexts
                            // yields p.txt, p_2.txt and p_3.txt.
                            if (j > 0) {
                                String outputFilePathWithoutExt = null;
                                String outputFileExt = null;
                            
                                int findExt = -1;
                                // The scan stops at the first dot found from the right; a name
                                // such as '.out' gives an empty base, so the second file is
                                // '_2.out'.
                                for (int k = outputFilePath.length()-1; (findExt == -1 && k >= 0 &&
                                     outputFilePath.charAt(k) != File.separatorChar &&
                                     outputFilePath.charAt(k) != ':'); k--) {
                                    if (outputFilePath.charAt(k) == '.') {
                                        findExt = k;
                                    }
                                }
                                if (findExt == -1) {
                                    outputFilePathWithoutExt = outputFilePath;
                                } else {
                                    outputFilePathWithoutExt = outputFilePath.substring(0, findExt);
                                    outputFileExt = outputFilePath.substring(findExt);
                                }
                            
                                outputMessageFilePath.append(outputFilePathWithoutExt);
                                outputMessageFilePath.append('_');
                                outputMessageFilePath.append(j + 1);
                                if (outputFileExt != null) {
                                    outputMessageFilePath.append(outputFileExt);                                
                                }
                            } else {
                                outputMessageFilePath.append(outputFilePath);
                            }
                    
                            try {
                                // Each plaintext gets a trailing line separator, which
                                // readTextFileWithoutBreaks would drop if the file were read
                                // again.
                                writeTextFile(outputMessageFilePath.toString(), decryptedMessage);
                            } catch(IOException ioe) {
                                System.out.print("Error writing output file '");
                                System.out.print(outputMessageFilePath.toString());
                                System.out.println("'");
                                System.exit(-1);                    
                            }
                        }
                    }
                } else {  // ! encrypt
                    // Reached only when decrypt: or decrypt-i: was the last argument. main then
                    // returns normally instead of calling System.exit(-1).
                    System.out.println("Error. Decryption testing needs that you provide at least one message to decrypt.");
                }
            }
        }
    }

    /**
     * Returns the file as a single string with all line terminators removed; an empty file gives
     * an empty string. This is used for salted-password files, message files and ciphertext files
     * alike. The FileReader is closed in finally, and any IOException reaches the caller, which
     * reports the path and exits.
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
     * Creates or overwrites the file and writes the text plus a line separator, which the reader
     * above strips, so saved passwords and ciphertexts round-trip unchanged. The FileWriter is
     * closed in finally even when writing throws.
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
