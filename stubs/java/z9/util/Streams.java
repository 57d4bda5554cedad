// Stand-in for the Z9 platform's class: stream and file helpers.
package z9.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.IOUtils;

public class Streams {
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    public static String readAllToString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static byte[] readAllFromFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeToFile(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Writes the files, one after the other, to {@code to} */
    public static void concatenateFiles(File to, File[] from) throws IOException {
        Files.write(to.toPath(), new byte[0]);
        for (File f : from) {
            Files.write(to.toPath(), Files.readAllBytes(f.toPath()), StandardOpenOption.APPEND);
        }
    }

    public static long copyToFile(InputStream in, File file) throws IOException {
        return Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** copies at most {@code length} bytes */
    public static long copyToFile(InputStream in, File file, long length) throws IOException {
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            return IOUtils.copyLarge(in, out, 0, length);
        }
    }
}
