/*
 * Exercises FileUtils against real files in a JUnit temporary directory: zipping a file into a
 * single-entry archive, creating a file with its parent directories, making an archive readable
 * only by owner and group, detecting Windows from the os.name property, and expanding ${...}
 * placeholders from system properties. Several tests change os.name to steer FileUtils onto its
 * Windows branch, so the value captured for each test instance is put back after every test. Zip
 * output is checked by reopening the archive with ZipFile.
 */
package org.briteria.framework.log;

import static java.nio.file.attribute.PosixFilePermission.GROUP_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_READ;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.briteria.framework.AppRuntimeException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    Path dir;

    /**
     * Captured when the test instance is built, which JUnit by default does once per test, so it
     * holds the property as it was before that test changed anything.
     */
    private final String osName = System.getProperty("os.name");

    @AfterEach
    void restoreOsName() {
        // Without this, a test that sets os.name to a Windows value would push later tests in the
        // same JVM onto the Windows branch.
        System.setProperty("os.name", osName);
    }

    /**
     * Requires exactly one entry whose name and bytes both match, so an entry left over from an
     * earlier zip fails the size check.
     */
    private static void assertSingleEntry(File zip, String name, byte[] content) throws IOException {
        try (ZipFile zf = new ZipFile(zip)) {
            assertEquals(1, zf.size());
            ZipEntry entry = zf.entries().nextElement();
            assertEquals(name, entry.getName());
            assertArrayEquals(content, zf.getInputStream(entry).readAllBytes());
        }
    }

    @Test
    void zipWritesOneEntryNamedAfterSourceAndReplacesExistingZip() throws IOException {
        Path source = Files.write(dir.resolve("app.log"), "first line\n".getBytes(StandardCharsets.UTF_8));
        File zip = dir.resolve("app.log.zip").toFile();
        FileUtils.zip(source.toFile(), zip);
        assertSingleEntry(zip, "app.log", "first line\n".getBytes(StandardCharsets.UTF_8));

        // Zipping a second source into the same archive must replace it rather than append:
        // afterwards only other.log is present, as the one-entry count shows.
        Path other = Files.write(dir.resolve("other.log"), new byte[] {1, 2, 3});
        FileUtils.zip(other.toFile(), zip);
        assertSingleEntry(zip, "other.log", new byte[] {1, 2, 3});
    }

    @Test
    void zipRefusesMissingSourceDirectoryAndFailedWrite() throws IOException {
        File zip = dir.resolve("out.zip").toFile();
        // A missing source and a directory given as the source both fail with the checked
        // IOException, not the framework's unchecked exception.
        assertThrows(IOException.class, () -> FileUtils.zip(dir.resolve("missing.log").toFile(), zip));
        assertThrows(IOException.class, () -> FileUtils.zip(dir.toFile(), zip));
        // /dev/full fails every write as a full disk does; this small zip is only written on close
        Path source = Files.write(dir.resolve("app.log"), "line\n".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> FileUtils.zip(source.toFile(), new File("/dev/full")));
    }

    @Test
    void createFileMakesParentsAndEmptyFile() {
        // Two missing directory levels, a and b, must be created before the empty file.
        Path file = dir.resolve("a/b/app.log");
        FileUtils.createFile(file.toString());
        assertTrue(Files.isRegularFile(file));
        assertEquals(0, file.toFile().length());
    }

    @Test
    void createFileLeavesExistingPathsAlone() throws IOException {
        Path file = Files.write(dir.resolve("app.log"), "kept".getBytes(StandardCharsets.UTF_8));
        FileUtils.createFile(file.toString());
        assertEquals("kept", Files.readString(file));
        // Passing a path that is already a directory is a no-op rather than an error.
        FileUtils.createFile(dir.toString());
        assertTrue(Files.isDirectory(dir));
    }

    @Test
    void createFileUnderRegularFileThrows() throws IOException {
        Path plain = Files.createFile(dir.resolve("plain"));
        // The parent directory cannot be made because plain is a regular file, and this case is
        // reported with a fixed message.
        AppRuntimeException mkdir = assertThrows(AppRuntimeException.class,
                () -> FileUtils.createFile(plain.resolve("sub/app.log").toString()));
        assertEquals("mkdir parent error", mkdir.getMessage());
        // Here the parent path exists but is a file, so creating the file itself fails and its
        // IOException becomes the cause.
        AppRuntimeException create = assertThrows(AppRuntimeException.class,
                () -> FileUtils.createFile(plain.resolve("app.log").toString()));
        assertInstanceOf(IOException.class, create.getCause());
    }

    @Test
    void setPermTo440LeavesOwnerAndGroupRead() throws IOException {
        Path file = Files.createFile(dir.resolve("app.log.zip"));
        FileUtils.setPermTo440(file.toFile());
        // 440 in octal means owner read (4), group read (4), others nothing (0), so no write bit
        // remains.
        assertEquals(EnumSet.of(OWNER_READ, GROUP_READ), Files.getPosixFilePermissions(file));
    }

    @Test
    void setPermTo440OnWindowsLeavesOwnerReadOnly() throws IOException {
        Path file = Files.createFile(dir.resolve("app.log.zip"));
        // Set after the file is created, so only the call to FileUtils sees the Windows name, and
        // there only the owner read bit is expected to remain.
        System.setProperty("os.name", "Windows 10");
        FileUtils.setPermTo440(file.toFile());
        assertEquals(EnumSet.of(OWNER_READ), Files.getPosixFilePermissions(file));
    }

    @Test
    void isWindowsReadsOsName() {
        System.setProperty("os.name", "Windows Server 2022");
        assertTrue(FileUtils.isWindows());
        // With os.name absent, isWindows must return false rather than throw.
        System.clearProperty("os.name");
        assertFalse(FileUtils.isWindows());
    }

    @Test
    void convertPathEnvExpandsSystemProperties() {
        System.setProperty("fileutils.test.dir", "/var/log");
        // A set property is replaced by its value, while an unset one is left as it was, braces
        // included.
        assertEquals("/var/log/${fileutils.test.unset}/app.log",
                FileUtils.convertPathEnv("${fileutils.test.dir}/${fileutils.test.unset}/app.log"));
        assertNull(FileUtils.convertPathEnv(null));
        // Cleared so the property does not carry over into other tests.
        System.clearProperty("fileutils.test.dir");
    }

}
