package eu.fenvatia.elo.ix.helperplugins.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /**
     * Reads the whole file as UTF-8.
     */
    public static String readFileAsString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces each character that is not allowed in a file name on common file systems
     * (\ / : * ? " &lt; &gt; | and control characters) with "_".
     */
    public static String escapeFileName(String fileName) {
        return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
