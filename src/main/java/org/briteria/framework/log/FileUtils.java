/*
 * Static helpers for log files: zipping one file into an archive, creating a file with its missing
 * parent directories, limiting a file to owner and group read, and expanding system-property
 * references in a path. The methods share no state beyond a status logger that records close and
 * permission failures. setPermTo440 uses isWindows to choose between Windows flag calls and POSIX
 * permissions.
 */
package org.briteria.framework.log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;
import org.apache.logging.log4j.core.lookup.SystemPropertiesLookup;
import org.apache.logging.log4j.status.StatusLogger;
import org.briteria.framework.AppRuntimeException;

public class FileUtils {

    /**
     * 10 KiB, which is 10240 bytes, used for both stream buffers and the copy array.
     */
    private static final int BUFFER_SIZE = (10 * 1024);
    /**
     * Writes to Log4j's internal status logger, not to an application logger.
     */
    private static final Logger LOGGER = StatusLogger.getLogger();

    /**
     * Writes sourceFile as the only entry of zipFile, replacing any earlier content of zipFile. A
     * missing source or a directory is rejected with IOException before any stream opens.
     */
    public static void zip(File sourceFile, File zipFile) throws IOException {
        if (sourceFile.exists() && sourceFile.isFile()) {
            BufferedInputStream bis = null;
            ZipOutputStream out = null;
            FileInputStream fis = null;
            FileOutputStream dest = null;
            BufferedOutputStream bos = null;
            IOException closeError = null;
            try {
                fis = new FileInputStream(sourceFile);
                bis = new BufferedInputStream(fis, BUFFER_SIZE);
                dest = new FileOutputStream(zipFile);
                bos = new BufferedOutputStream(dest, BUFFER_SIZE);
                out = new ZipOutputStream(bos);
                // The entry keeps only the last path element, so /var/log/app.log is stored as
                // app.log.
                ZipEntry zipEntry = new ZipEntry(sourceFile.getName());
                out.putNextEntry(zipEntry);
                int count;
                byte[] data = new byte[BUFFER_SIZE];
                // read returns -1 at end of file, and the last chunk may be shorter than the
                // buffer, so only count bytes are written.
                while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
            } finally {
                // Streams are closed outermost first so the zip trailer is flushed through bos
                // before dest closes; each close has its own try so one failure still lets the
                // rest run. A failure closing out, which writes the last entry and the trailer,
                // is thrown after them, as the zip is then incomplete; the others are only logged.
                try {
                    if (null != out) {
                        out.close();
                    }
                } catch (IOException e) {
                    LOGGER.error("IOException: out.close()");
                    closeError = e;
                }
                try {
                    if (null != bos) {
                        bos.close();
                    }
                } catch (IOException e) {
                    LOGGER.error("IOException: bos.close()");
                }
                try {
                    if (null != dest) {
                        dest.close();
                    }
                } catch (IOException e) {
                    LOGGER.error("IOException: dest.close()");
                }
                try {
                    if (null != bis) {
                        bis.close();
                    }
                } catch (IOException e) {
                    LOGGER.error("IOException: bis.close()");
                }
                try {
                    if (null != fis) {
                        fis.close();
                    }
                } catch (IOException e) {
                    LOGGER.error("IOException: fis.close()");
                }
                // If the copy loop already threw, throwing here replaces that exception with the
                // close error.
                if (null != closeError) {
                    throw closeError;
                }
            }
        } else {
            throw new IOException("Error sourceFile prepare to zip: " + sourceFile);
        }
    }

    /**
     * Returns at once if the path exists, even if it is a directory. Otherwise it creates any
     * missing parents, then an empty file. IOException is rethrown wrapped in the unchecked
     * AppRuntimeException.
     */
    public static void createFile(final String name) {
        File file = new File(name);
        if (file.exists()) {
            return;
        }
        try {
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                // some error, try again
                if (!parentDir.mkdirs()) {
                    // cannot create dir, so throw an exception
                    throw new AppRuntimeException("mkdir parent error");
                }
            }
            // The boolean result is ignored, so a file that appears between the exists check and
            // this call causes no error.
            file.createNewFile();
        } catch (IOException e) {
            throw new AppRuntimeException(e);
        }
    }

    /**
     * A missing file is skipped without notice. On Windows, every flag is cleared for all users,
     * then read is granted to the owner only. There is no group read there. Elsewhere the set is
     * exactly owner read plus group read, r--r-----, which clears all other bits.
     */
    protected static void setPermTo440(final File f) {
        if (!f.exists()) {
            return;
        }
        if (isWindows()) {
            f.setReadable(false, false);
            f.setWritable(false, false);
            f.setExecutable(false, false);
            f.setReadable(true, true);
            f.setWritable(false, true);
            return;
        }
        Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.GROUP_READ);
        try {
            Files.setPosixFilePermissions(Paths.get(f.toURI()), perms);
        } catch (IOException e) {
            // The error is logged but not rethrown, so callers cannot tell that it failed.
            LOGGER.warn("setPosixFilePermissions error");
        }
    }

    /**
     * The match ignores case, so "Windows 10" gives true. A missing os.name gives false, which
     * sends setPermTo440 down the POSIX branch.
     */
    protected static boolean isWindows() {
        String os = System.getProperty("os.name");
        if (null != os) {
            return os.toLowerCase(Locale.ENGLISH).contains("windows");
        }
        return false;
    }

    /**
     * Replaces ${key} with the system property of that name, so "${user.home}/logs" becomes the
     * home directory followed by /logs. Unknown keys stay as written, and null returns null.
     */
    public static String convertPathEnv(String path) {
        if (null == path) {
            return null;
        }
        StrSubstitutor substitutor = new StrSubstitutor(new SystemPropertiesLookup());
        return substitutor.replace(path);
    }

}
