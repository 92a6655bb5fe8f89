package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reading, writing and copying files and streams.
 */
public final class FileHelpers {
    private FileHelpers() {
    }

    /**
     * Decodes as UTF-8 whatever the platform charset is; the file is closed even when reading
     * throws.
     */
    public static String readText(File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return readText(reader);
        }
    }

    // Reads to the end; the reader is left open for the caller to close
    public static String readText(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[8192];
        int count;
        // read returns -1 only at the end of input; every other count is appended.
        while ((count = reader.read(buffer)) >= 0) {
            builder.append(buffer, 0, count);
        }
        return builder.toString();
    }

    // Overwrites the target and creates its parent folders; a missing source fails before the
    // target is touched.
    public static void copy(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source)) {
            File parent = target.getParentFile();
            if (parent != null) {
                // A false result is not an error here, since mkdirs also returns false when the
                // folders already exist.
                parent.mkdirs();
            }
            try (OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                }
            }
        }
    }

    // The stream is left open for the caller to close
    public static void writeText(OutputStream output, String text, Charset charset) throws IOException {
        // The whole text is encoded before anything is written; nothing is flushed here.
        output.write(text.getBytes(charset));
    }
}
