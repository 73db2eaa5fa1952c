import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.briteria.framework.log.FileUtils;

/** Does with FileUtils what a rolling log does: create, write, zip and lock the archive. */
public class Example extends FileUtils {

    public static void main(String[] args) throws IOException {
        // With no argument, the path comes from the java.io.tmpdir system property, which
        // convertPathEnv expands as in the tests.
        String path = convertPathEnv(args.length > 0 ? args[0] : "${java.io.tmpdir}/demo/app.log");
        createFile(path);
        File log = new File(path);
        Files.writeString(log.toPath(), "hello from FileUtils\n");
        File zip = new File(path + ".zip");
        zip(log, zip);
        // Permissions are set last, once the archive is fully written, since it ends up read-only.
        setPermTo440(zip);
        System.out.println(path);
        System.out.println(zip.getPath());
    }

}
