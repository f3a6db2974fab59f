package app.rtc.sdk.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads a text file line by line.
     *
     * @param keepLineBreaks end every line with "\n" (so the text can be put in front of other
     *                       lines); false joins the lines with nothing between them
     * @return the text, or null when the file is missing or cannot be read
     */
    public static String readFileContent(File file, boolean keepLineBreaks) {
        if (file == null || !file.isFile()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                if (keepLineBreaks) {
                    builder.append('\n');
                }
            }
        } catch (IOException e) {
            Logger.warn("FileUtils", "read " + file + " failed: " + e.getMessage());
            return null;
        }
        return builder.toString();
    }

    /**
     * The directory's entries, or null when it is not a readable directory.
     */
    public static File[] listFiles(File dir) {
        return dir == null ? null : dir.listFiles();
    }
}
