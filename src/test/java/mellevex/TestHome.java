package mellevex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * A copy of the runtime home for one test class, under target/homes/<name>, with setenv.prp
 * pointing into the copy. Call use() before any class reads the settings.
 */
public class TestHome {

  public static Path use(String name) throws IOException {
    Path src = Paths.get("home");
    Path dst = Paths.get("target/homes/" + name);
    if (Files.exists(dst))
      try (Stream<Path> files = Files.walk(dst)) {
        files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
      }
    try (Stream<Path> files = Files.walk(src)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Path q = dst.resolve(src.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(q);
        else
          Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Path prp = dst.resolve("etc/setenv.prp");
    String text = new String(Files.readAllBytes(prp), "UTF-8");
    text = text.replaceAll("(?m)=home$", "=" + dst).replaceAll("(?m)=home/", "=" + dst + "/");
    Files.write(prp, text.getBytes("UTF-8"));
    System.setProperty("user.home", dst.toAbsolutePath().toString());
    return dst;
  }

  public static void write(Path file, String text) throws IOException {
    Files.write(file, text.getBytes("UTF-8"));
  }

  public static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), "UTF-8");
  }
}
