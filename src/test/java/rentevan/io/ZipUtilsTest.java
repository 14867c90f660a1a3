package rentevan.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

    @TempDir
    Path tmp;

    @Test
    void cleanFileNameReplacesIllegalCharacters() {
        assertEquals("a_b_c.txt", ZipUtils.cleanFileName("a?b:c.txt"));
        assertEquals("plain-name.txt", ZipUtils.cleanFileName("plain-name.txt"));
        assertEquals("", ZipUtils.cleanFileName(""));
    }

    @Test
    void hasIllegalCharsFindsThem() {
        assertTrue(ZipUtils.hasIllegalChars("a*b.txt"));
        assertFalse(ZipUtils.hasIllegalChars("plain-name.txt"));
        assertFalse(ZipUtils.hasIllegalChars(""));
    }

    @Test
    void directoryTreeRoundTrips() throws IOException {
        Path src = Files.createDirectories(tmp.resolve("src/nested"));
        byte[] top = "top".getBytes(StandardCharsets.UTF_8);
        byte[] inner = {0, 1, 2, (byte) 255};
        Files.write(tmp.resolve("src/top.txt"), top);
        Files.write(src.resolve("inner.bin"), inner);
        Files.createDirectories(tmp.resolve("src/empty"));
        File zip = tmp.resolve("tree.zip").toFile();
        File out = tmp.resolve("out").toFile();

        ZipUtils.writeZip(tmp.resolve("src").toFile(), zip);
        ZipUtils.extractZip(zip, out);

        assertArrayEquals(top, Files.readAllBytes(out.toPath().resolve("top.txt")));
        assertArrayEquals(inner, Files.readAllBytes(out.toPath().resolve("nested/inner.bin")));
        assertTrue(Files.isDirectory(out.toPath().resolve("empty")));
    }

    @Test
    void singleFileIsOneEntryNamedAfterIt() throws IOException {
        Path file = Files.writeString(tmp.resolve("one.txt"), "one");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        ZipUtils.writeZip(file.toFile(), bytes, Deflater.BEST_COMPRESSION);

        assertEquals(List.of("one.txt"), entryNames(bytes.toByteArray()));
    }

    @Test
    void illegalFileIsLeftOutAndIllegalFolderIsCleaned() throws IOException {
        Path dir = Files.createDirectories(tmp.resolve("src/dir#1"));
        Files.writeString(dir.resolve("ok.txt"), "ok");
        Files.writeString(tmp.resolve("src/bad?.txt"), "bad");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        ZipUtils.writeZip(tmp.resolve("src").toFile(), bytes, Deflater.DEFAULT_COMPRESSION);

        assertEquals(List.of("dir_1/", "dir_1/ok.txt"), entryNames(bytes.toByteArray()));
    }

    @Test
    void extractCleansNamesAndRefusesEntriesOutsideTheFolder() throws IOException {
        File out = tmp.resolve("out").toFile();
        ZipUtils.extractZip(new ByteArrayInputStream(zipOf("a?b.txt")), out);
        assertEquals("data", Files.readString(out.toPath().resolve("a_b.txt")));

        assertThrows(IOException.class,
                () -> ZipUtils.extractZip(new ByteArrayInputStream(zipOf("../evil.txt")), out));
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
    }

    private static byte[] zipOf(String entryName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry(entryName));
            zos.write("data".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static List<String> entryNames(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }
}
