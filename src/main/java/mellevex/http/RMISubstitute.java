package mellevex.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.rmi.RMIException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * Calls between the devices of the Dotcom tree: the call (the sender's id, its context and an item,
 * or a class, method and arguments) travels Java-serialized in an HTTP POST to <tt>/rmi</tt>
 * (RMIServlet) of the device, found by its id in the target table (HOST, PROTOCOL). The answer is
 * the serialized result, or the RMIException that the call ended with there.
 */
public class RMISubstitute {

  public static final String PATH = "/rmi";
  /** The user of the session that a call from another device runs in. */
  public static final String SYSTEM_USER = "@system";

  /** What a call carries from device to device. */
  public static class RMIContext implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Keeps insertion order and no duplicates, so a device that is passed twice is listed once.
     */
    private final Collection<String> m_devices = new LinkedHashSet<String>();
    /**
     * Set only by receive.
     */
    private String m_callerDevice = null;

    public RMIContext() {
    }

    /** The devices the call has passed through; on the receiving device it holds the sender. */
    public Collection<String> getDevices() {
      return m_devices;
    }

    /** The device that made the call; null on the device where the call started. */
    public String getCallerDevice() {
      return m_callerDevice;
    }

    @Override
    public String toString() {
      return "RMIContext" + m_devices + (m_callerDevice == null ? "" : " from " + m_callerDevice);
    }

    public static String encodeContext(RMIContext ctx) throws IOException {
      // Base64, so that the context can travel as text.
      return Base64.getEncoder().encodeToString(serialize(ctx));
    }

    public static RMIContext decodeContext(String text) throws IOException, ClassNotFoundException {
      return (RMIContext) deserialize(new ByteArrayInputStream(Base64.getDecoder().decode(text)));
    }
  }

  /** Runs <tt>item.run(ctx')</tt> on the device and returns its result as an Integer. */
  public static Object invokeThere(RMIContext ctx, String deviceId, RmiExecutable item)
      throws SQLException, IMException, IOException, ClassNotFoundException {
    // The call array is [sender id, context, payload]; receive reads it in this order.
    return send(deviceId, new Object[] { DotcomConfig.selfId(), ctx, item });
  }

  /**
   * Calls the public static method <tt>methodName</tt> of <tt>cls</tt> on the device, with the
   * receiving side's context in front of <tt>args</tt>, and returns its result. A null context is
   * a new one.
   */
  public static Object invokeThere(RMIContext ctx, String deviceId, Class<?> cls, String methodName, Object[] args)
      throws SQLException, IMException, IOException, ClassNotFoundException {
    // The payload is [class name, method name, arguments]; the class must exist on the receiving
    // device.
    return send(deviceId, new Object[] { DotcomConfig.selfId(), ctx, new Object[] { cls.getName(), methodName, args } });
  }

  /** The address of <tt>path</tt> on the device <tt>deviceId</tt>, from its row of the target table. */
  public static URL getDeviceUrl(String deviceId, String path) throws SQLException, IMException, IOException {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT HOST, PROTOCOL FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID=?")) {
      ps.setString(1, deviceId);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new IMException("Unknown device " + deviceId);
        // PROTOCOL and HOST are joined as stored, so HOST may carry a port; path is appended
        // unchanged.
        return new URL(rs.getString("PROTOCOL") + "://" + rs.getString("HOST") + path);
      }
    }
  }

  private static Object send(String deviceId, Object[] call) throws SQLException, IMException, IOException, ClassNotFoundException {
    HttpURLConnection conn = (HttpURLConnection) getDeviceUrl(deviceId, PATH).openConnection();
    // Must be set before getOutputStream is called.
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
    // The body is closed before the response code is read.
    try (OutputStream out = conn.getOutputStream()) {
      out.write(serialize(call));
    }
    // Failures of the call itself still arrive with status 200, as an RMIException; any other
    // status means the call got no answer from the servlet.
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
      throw new IOException("Call to " + deviceId + " failed: HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
    Object result;
    try (InputStream in = conn.getInputStream()) {
      result = deserialize(in);
    }
    // The remote failure is rethrown on the calling side.
    if (result instanceof RMIException)
      throw (RMIException) result;
    return result;
  }

  /**
   * The receiving side: reads a call, runs it with a context that has the sender among its devices
   * and as its caller, and writes the result, or the failure as an RMIException.
   */
  public static void receive(InputStream in, OutputStream out) throws IOException {
    Object result;
    try {
      // the call runs as the system, so that IMSession.getSession() has a user there
      IMSession system = new IMSession(null);
      system.regID = SYSTEM_USER;
      IMSession.setSession(system);
      Object[] call = (Object[]) deserialize(in);
      String sender = (String) call[0];
      // A null context from the sender starts a new one.
      RMIContext ctx = call[1] == null ? new RMIContext() : (RMIContext) call[1];
      // The sender is added to the devices and named as the caller, so code here can tell where
      // the call came from.
      ctx.m_devices.add(sender);
      ctx.m_callerDevice = sender;
      if (call[2] instanceof RmiExecutable)
        result = Integer.valueOf(((RmiExecutable) call[2]).run(ctx));
      else
        result = invokeHere(ctx, (Object[]) call[2]);
    } catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so that the caller sees the method's own exception; when
      // the cause is an Error, the wrapper is kept.
      result = new RMIException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
    } catch (Exception e) {
      result = new RMIException(e);
    } finally {
      // Always cleared, so a reused thread carries no system session into a later request.
      IMSession.setSession(null);
    }
    // If the result cannot be serialized, IOException reaches the servlet and nothing is written.
    out.write(serialize(result));
  }

  private static Object invokeHere(RMIContext ctx, Object[] target) throws Exception {
    Class<?> cls = Class.forName((String) target[0]);
    // Null arguments mean none. The context always comes first: arguments (a, b) call m(ctx, a,
    // b).
    Object[] args = target[2] == null ? new Object[0] : (Object[]) target[2];
    Object[] all = new Object[args.length + 1];
    all[0] = ctx;
    System.arraycopy(args, 0, all, 1, args.length);
    // rmi* methods are not overloaded and arguments may be null, so the name and count decide
    for (Method m : cls.getMethods())
      if (m.getName().equals(target[1]) && m.getParameterCount() == all.length && Modifier.isStatic(m.getModifiers()))
        return m.invoke(null, all);
    throw new IMException("No method " + target[1] + " with " + all.length + " parameters in " + target[0]);
  }

  static byte[] serialize(Object o) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    return bytes.toByteArray();
  }

  static Object deserialize(InputStream in) throws IOException, ClassNotFoundException {
    // Reads one object and does not close the stream.
    return new ObjectInputStream(in).readObject();
  }
}
