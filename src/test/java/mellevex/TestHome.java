/*
 * Builds a private copy of the runtime home for one test class and rewrites its setenv.prp so
 * every home path points into the copy. It also gives the tests shared helpers: UTF-8 file reads
 * and writes, a local HTTP server that feeds each request into RMISubstitute.receive, a private
 * target table, and a proxy-backed HttpServletRequest. Call use() first, because targets() finds
 * setenv.prp through the user.home property that use() sets.
 */
package mellevex;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;

/**
 * A copy of the runtime home for one test class, under target/homes/<name>, with setenv.prp
 * pointing into the copy. Call use() before any class reads the settings.
 */
public class TestHome {

  /**
   * Deletes any earlier copy, copies home/ entry by entry into target/homes/<name>, rewrites the
   * settings file and returns the copy's relative path.
   */
  public static Path use(String name) throws IOException {
    Path src = Paths.get("home");
    Path dst = Paths.get("target/homes/" + name);
    if (Files.exists(dst))
      try (Stream<Path> files = Files.walk(dst)) {
        // Reverse sorting puts each directory's entries before the directory itself (home/a/b
        // before home/a), so files are deleted before their now-empty folders.
        files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
      }
    try (Stream<Path> files = Files.walk(src)) {
      // Files.walk yields a directory before its contents, so createDirectories has made each
      // parent before any file in it is copied.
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
    // With (?m), $ matches at every line end, so "X=home" becomes "X=target/homes/<name>" and
    // "X=home/etc" becomes "X=target/homes/<name>/etc"; values naming home anywhere else are left
    // alone.
    text = text.replaceAll("(?m)=home$", "=" + dst).replaceAll("(?m)=home/", "=" + dst + "/");
    Files.write(prp, text.getBytes("UTF-8"));
    // targets() finds the copied setenv.prp through this property.
    System.setProperty("user.home", dst.toAbsolutePath().toString());
    return dst;
  }

  public static void write(Path file, String text) throws IOException {
    Files.write(file, text.getBytes("UTF-8"));
  }

  public static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), "UTF-8");
  }

  /** Starts a local server whose RMISubstitute.PATH runs the real receiving side, after seen (if given). */
  public static HttpServer rmiServer(HttpHandler seen) throws IOException {
    // Port 0 lets the system pick a free port, which callers read from the returned server.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext(RMISubstitute.PATH, exchange -> {
      if (seen != null)
        seen.handle(exchange);
      // A response length of 0 means a body of unknown length, so the headers go out before
      // receive starts writing; seen runs first and sees the exchange untouched.
      exchange.sendResponseHeaders(200, 0);
      RMISubstitute.receive(exchange.getRequestBody(), exchange.getResponseBody());
      exchange.close();
    });
    server.start();
    return server;
  }

  /** Points TARGETTBL of the test home at a copy of Dctarget holding rows of ID, HOST, PROTOCOL, TYPE values. */
  public static void targets(String table, String... values) throws Exception {
    Path prp = Paths.get(System.getProperty("user.home"), "etc/setenv.prp");
    // Only the literal setting TARGETTBL=Dctarget is swapped; the table gets Dctarget's layout and
    // is emptied, so it holds only the rows given here.
    write(prp, read(prp).replace("TARGETTBL=Dctarget", "TARGETTBL=" + table));
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("CREATE TABLE IF NOT EXISTS " + table + " LIKE Dctarget");
      st.execute("DELETE FROM " + table);
    }
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO " + table + " (ID, HOST, PROTOCOL, TYPE) VALUES (?, ?, ?, ?)")) {
      // Value i fills placeholder i % 4 + 1, and a row is inserted after its fourth value: 8
      // values give two rows, and a trailing group of fewer than four is never inserted.
      for (int i = 0; i < values.length; i++) {
        ps.setString(i % 4 + 1, values[i]);
        if (i % 4 == 3)
          ps.execute();
      }
    }
  }

  /** A request from 127.0.0.1 with these parameters and its own attributes; extra answers more methods as name, value, ... */
  public static HttpServletRequest request(Map<String, String[]> params, Object... extra) {
    // answers holds the extra name/value pairs; attributes is a mutable map owned by this one
    // request.
    Map<String, Object> answers = new HashMap<String, Object>(), attributes = new HashMap<String, Object>();
    for (int i = 0; i < extra.length; i += 2)
      answers.put((String) extra[i], extra[i + 1]);
    // Methods are matched by name alone. getParameter gives the first value or null, and
    // get/setAttribute use the request's own map. Any other method returns its entry in answers,
    // else false for boolean, 0 for int and null otherwise.
    return (HttpServletRequest) Proxy.newProxyInstance(TestHome.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
          case "getParameterMap" -> params;
          case "getParameter" -> params.containsKey(a[0]) ? params.get(a[0])[0] : null;
          case "getParameterValues" -> params.get(a[0]);
          case "getParameterNames" -> Collections.enumeration(params.keySet());
          case "getRemoteAddr" -> "127.0.0.1";
          case "getAttribute" -> attributes.get(a[0]);
          case "setAttribute" -> attributes.put((String) a[0], a[1]);
          default -> answers.containsKey(m.getName()) ? answers.get(m.getName())
              : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
        });
  }
}
