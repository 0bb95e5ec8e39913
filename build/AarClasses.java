// Build step: puts the classes of every AAR in a folder onto the class path, by unpacking each
// AAR's classes.jar into the output folder (Maven itself leaves AARs off the class path).
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    if (jar == null) continue;
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                            Path to = out.resolve(e.getName()).normalize();
                            if (!to.startsWith(out)) continue;
                            Files.createDirectories(to.getParent());
                            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
