package mellevex.util;

/** Spreads per-study folders over 256 buckets: the relative path &lt;2 hex digits&gt;/&lt;key&gt;. */
public class DirHash {

  public static String getHashed(String key) {
    // Masking with 0xff keeps 0..255 even for a negative hash code, so the prefix is always two
    // hex digits, 00 to ff.
    return String.format("%02x", key.hashCode() & 0xff) + "/" + key;
  }
}
