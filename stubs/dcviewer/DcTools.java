// Stand-in for the DICOM viewer's image tools herelo, process and sphopt, the GWAV wavelet coder
// gwav and the SPIHT coder dspiht. Run as a single-file Java program by the scripts beside it
// (and in stubs/gwav, stubs/spiht): java DcTools.java <tool> <arguments>.
// herelo reads uncompressed little-endian DICOM files for real; the two coders write a plain
// progressive stream (pixels coarse to fine) that, like theirs, stays usable when cut short.
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

public class DcTools {

  public static void main(String[] a) throws Exception {
    String[] args = Arrays.copyOfRange(a, 1, a.length);
    try {
      switch (a[0]) {
        case "herelo": herelo(args); break;
        case "process": process(args); break;
        case "gwav": progressive("GWAV", args[1], args[6], Integer.parseInt(args[4]), Integer.parseInt(args[5]),
                                 Integer.parseInt(args[2]), args[3], Long.MAX_VALUE); break;
        case "dspiht": {
          int w = Integer.parseInt(args[3]), h = Integer.parseInt(args[4]), ch = Integer.parseInt(args[5]);
          int bits = Integer.parseInt(args[6]);
          long budget = (long) (w * (long) h * Double.parseDouble(args[2]) / 8);
          progressive("SPHT", args[0], args[1], w, h, ch == 3 ? 3 : bits > 8 ? 2 : 1, args[6], budget);
          break;
        }
        case "sphopt": sphopt(args[0]); break;
        default: throw new IllegalArgumentException("unknown tool " + a[0]);
      }
    } catch (Exception e) {
      System.err.println(a[0] + ": " + e);
      System.exit(1);
    }
  }

  /** Writes the file whole: it appears under its name only when complete. */
  static void put(Object path, byte[] data) throws IOException {
    Path p = Paths.get(path.toString()), part = Paths.get(p + ".part");
    Files.write(part, data);
    Files.move(part, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  // ---------------------------------------------------------------- herelo

  static ByteBuffer buf;
  static boolean explicitVR = true;
  static final Map<Integer, String> values = new TreeMap<>();
  static int pixelOffset = -1, pixelLength = 0;
  static final List<String> printed = new ArrayList<>();

  /** herelo [-e (-d|-v)] [-c cacheBase] inputFile [procBase] */
  static void herelo(String[] args) throws Exception {
    boolean print = false;
    String cacheBase = null, input = null, procBase = null;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-e")) print = true;
      else if (args[i].equals("-d") || args[i].equals("-v")) ;
      else if (args[i].equals("-c")) cacheBase = args[++i];
      else if (input == null) input = args[i];
      else procBase = args[i];
    }
    buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(input))).order(ByteOrder.LITTLE_ENDIAN);
    if (buf.limit() < 132 || !new String(buf.array(), 128, 4, StandardCharsets.US_ASCII).equals("DICM"))
      throw new IOException("not a DICOM file: " + input);
    buf.position(132);
    while (buf.remaining() >= 8 && (buf.getShort(buf.position()) & 0xffff) == 2) element(true);
    String ts = values.getOrDefault(0x00020010, "1.2.840.10008.1.2.1");
    if (ts.equals("1.2.840.10008.1.2")) explicitVR = false;
    else if (!ts.equals("1.2.840.10008.1.2.1")) throw new IOException("transfer syntax not supported: " + ts);
    while (buf.remaining() >= 8) element(true);
    if (print) for (String line : printed) System.out.println(line);
    if (procBase != null) writeFrames(procBase, cacheBase != null ? cacheBase : procBase);
  }

  static final Set<String> LONG_VRS = Set.of("OB", "OW", "OF", "SQ", "UT", "UN", "OD", "OL", "UC", "UR", "OV");
  static final Set<Integer> US_TAGS = Set.of(0x00280002, 0x00280006, 0x00280010, 0x00280011, 0x00280100, 0x00280101, 0x00280103);

  /** Reads one element at the current position; returns its tag. */
  static int element(boolean top) throws IOException {
    int tag = ((buf.getShort() & 0xffff) << 16) | (buf.getShort() & 0xffff);
    boolean explicit = explicitVR || (tag >>> 16) == 2;
    String vr;
    long len;
    if ((tag >>> 16) == 0xfffe) { vr = "--"; len = buf.getInt() & 0xffffffffL; }
    else if (explicit) {
      vr = new String(new byte[] { buf.get(), buf.get() }, StandardCharsets.US_ASCII);
      if (LONG_VRS.contains(vr)) { buf.getShort(); len = buf.getInt() & 0xffffffffL; }
      else len = buf.getShort() & 0xffff;
    } else {
      vr = US_TAGS.contains(tag) ? "US" : tag == 0x7fe00010 ? "OW" : "UN";
      len = buf.getInt() & 0xffffffffL;
    }
    if (len == 0xffffffffL) {
      if (tag == 0x7fe00010) throw new IOException("compressed pixel data not supported");
      // a sequence or item of undefined length: read its contents up to the delimiter
      int end = (tag == 0xfffee000) ? 0xfffee00d : 0xfffee0dd;
      while (element(false) != end);
      return tag;
    }
    if (vr.equals("SQ") || tag == 0xfffee000) {
      int stop = buf.position() + (int) len;
      while (buf.position() < stop) element(false);
      return tag;
    }
    int pos = buf.position();
    buf.position(pos + (int) len);
    if (!top) return tag;
    String value;
    if (tag == 0x7fe00010) { pixelOffset = pos; pixelLength = (int) len; value = "<" + len + " bytes>"; }
    else if (vr.equals("US")) value = String.valueOf(buf.getShort(pos) & 0xffff);
    else if (vr.equals("UL")) value = String.valueOf(buf.getInt(pos) & 0xffffffffL);
    else if (vr.startsWith("O") || vr.equals("UN") && len > 64) value = "<" + len + " bytes>";
    else value = new String(buf.array(), pos, (int) len, StandardCharsets.ISO_8859_1).replaceAll("[\\x00\\s]+$", "");
    values.put(tag, value);
    printed.add(String.format("(%04X,%04X) %s %s", tag >>> 16, tag & 0xffff, vr.equals("--") ? "UN" : vr, value));
    return tag;
  }

  static String val(int tag, String dflt) {
    String v = values.get(tag);
    return v == null || v.isEmpty() ? dflt : v.split("\\\\")[0].trim();
  }

  /** Writes procBase.desc, cacheBase_<f>.raw and <obj>_<f>.128x128t.raw for each frame. */
  static void writeFrames(String procBase, String cacheBase) throws IOException {
    if (pixelOffset < 0) throw new IOException("no pixel data");
    int cols = Integer.parseInt(val(0x00280011, "0")), rows = Integer.parseInt(val(0x00280010, "0"));
    int spp = Integer.parseInt(val(0x00280002, "1")), alloc = Integer.parseInt(val(0x00280100, "8"));
    int stored = Integer.parseInt(val(0x00280101, String.valueOf(alloc)));
    int frames = Integer.parseInt(val(0x00280008, "1"));
    boolean planar = val(0x00280006, "0").equals("1");
    int bpp = spp == 3 ? 3 : alloc / 8;
    String interleave = spp == 3 ? "bypixel" : "mono";
    String[] spacing = values.getOrDefault(0x00280030, "1\\1").split("\\\\");
    String window = val(0x00281051, String.valueOf(1 << stored)), level = val(0x00281050, String.valueOf(1 << (stored - 1)));
    int[] thumb = thumbnailSize(cols, rows);
    StringBuilder desc = new StringBuilder();
    String obj = new File(cacheBase).getName(), dir = new File(cacheBase).getParent();
    int frameBytes = cols * rows * bpp;
    for (int f = 1; f <= frames; f++) {
      desc.append(f + " " + cols + " " + rows + " " + interleave + " " + (spp == 3 ? 24 : alloc) + " " + stored + " "
          + val(0x00281052, "0") + " " + val(0x00281053, "1") + " " + window + " " + level + " "
          + spacing[spacing.length - 1].trim() + " " + spacing[0].trim() + "\n");
      byte[] raw = Arrays.copyOfRange(buf.array(), pixelOffset + (f - 1) * frameBytes, pixelOffset + f * frameBytes);
      if (planar) { // by plane to by pixel
        byte[] p = new byte[raw.length];
        for (int i = 0; i < cols * rows; i++)
          for (int c = 0; c < 3; c++) p[i * 3 + c] = raw[c * cols * rows + i];
        raw = p;
      }
      put(cacheBase + "_" + f + ".raw", raw);
      put(Paths.get(dir, obj + "_" + f + ".128x128t.raw"), resize(raw, cols, rows, bpp, thumb[0], thumb[1]));
    }
    put(procBase + ".desc", desc.toString().getBytes(StandardCharsets.US_ASCII));
  }

  /** Fits the image into 128x128, then doubles until both sides are at least 32. */
  static int[] thumbnailSize(int cols, int rows) {
    int x = 128, y = 128;
    if (cols * y >= x * rows) y = x * rows / cols; else x = y * cols / rows;
    if (x == 0) x = 1;
    if (y == 0) y = 1;
    for (; x < 32 || y < 32; x *= 2, y *= 2);
    return new int[] { x, y };
  }

  static byte[] resize(byte[] raw, int w, int h, int bpp, int nw, int nh) {
    byte[] out = new byte[nw * nh * bpp];
    for (int y = 0; y < nh; y++)
      for (int x = 0; x < nw; x++)
        System.arraycopy(raw, ((y * h / nh) * w + x * w / nw) * bpp, out, (y * nw + x) * bpp, bpp);
    return out;
  }

  // ---------------------------------------------------------------- process

  /** process -in raw -size WxH -incolor M08|M16|C08 -out file [-geom WxH] [-jpgquality q]
      [-window W -level L -slope S -intercept I] [-ima overlay]; prints the output size WxH. */
  static void process(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], args[i + 1]);
    String[] size = o.get("-size").split("x");
    int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
    String[] geom = o.getOrDefault("-geom", o.get("-size")).split("x");
    int nw = Integer.parseInt(geom[0]), nh = Integer.parseInt(geom[1]);
    String color = o.get("-incolor");
    int bpp = color.equals("C08") ? 3 : color.equals("M16") ? 2 : 1;
    byte[] raw = Files.readAllBytes(Paths.get(o.get("-in")));
    if (raw.length < w * h * bpp) throw new IOException("raw file shorter than " + w + "x" + h);
    String out = o.get("-out");
    if (out.endsWith(".raw")) {
      put(out, resize(raw, w, h, bpp, nw, nh));
    } else {
      byte[] overlay = o.containsKey("-ima") ? Files.readAllBytes(Paths.get(o.get("-ima"))) : null;
      double slope = Double.parseDouble(o.getOrDefault("-slope", "1")), icpt = Double.parseDouble(o.getOrDefault("-intercept", "0"));
      double win = Double.parseDouble(o.getOrDefault("-window", bpp == 2 ? "65536" : "256"));
      double lev = Double.parseDouble(o.getOrDefault("-level", String.valueOf(win / 2)));
      BufferedImage img = new BufferedImage(nw, nh, bpp == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
      for (int y = 0; y < nh; y++)
        for (int x = 0; x < nw; x++) {
          int i = (y * h / nh) * w + x * w / nw, rgb;
          if (bpp == 3) rgb = ((raw[i * 3] & 0xff) << 16) | ((raw[i * 3 + 1] & 0xff) << 8) | (raw[i * 3 + 2] & 0xff);
          else {
            double v = (bpp == 2 ? ((raw[i * 2] & 0xff) | (raw[i * 2 + 1] & 0xff) << 8) : raw[i] & 0xff) * slope + icpt;
            int g = (int) Math.max(0, Math.min(255, (v - (lev - win / 2)) / win * 255));
            rgb = g << 16 | g << 8 | g;
          }
          if (overlay != null && i < overlay.length && overlay[i] != 0) rgb = 0xffffff;
          img.setRGB(x, y, rgb);
        }
      ByteArrayOutputStream jpg = new ByteArrayOutputStream();
      if (!ImageIO.write(img, "jpg", jpg)) throw new IOException("no JPEG writer");
      put(out, jpg.toByteArray());
    }
    System.out.print(nw + "x" + nh);
  }

  // ---------------------------------------------------------------- gwav, dspiht, sphopt

  /** Writes a header line, then the pixels level by level, coarse to fine, at most budget bytes. */
  static void progressive(String magic, String in, String out, int w, int h, int bpp, String bits, long budget) throws IOException {
    byte[] raw = Files.readAllBytes(Paths.get(in));
    if (raw.length < w * h * bpp) throw new IOException("raw file shorter than " + w + "x" + h);
    ByteArrayOutputStream s = new ByteArrayOutputStream();
    s.write((magic + " " + w + " " + h + " " + bpp + " " + bits + "\n").getBytes(StandardCharsets.US_ASCII));
    int headerLength = s.size();
    int top = Integer.highestOneBit(Math.max(w, h));
    for (int step = top; step >= 1; step /= 2)
      for (int y = 0; y < h; y += step)
        for (int x = 0; x < w; x += step)
          if (step == top || x % (2 * step) != 0 || y % (2 * step) != 0)
            s.write(raw, (y * w + x) * bpp, bpp);
    byte[] data = s.toByteArray();
    put(out, Arrays.copyOf(data, (int) Math.min(data.length, Math.max(budget, headerLength + bpp))));
  }

  /** Checks an SPHT stream and drops a partial last pixel, in place. */
  static void sphopt(String file) throws IOException {
    byte[] data = Files.readAllBytes(Paths.get(file));
    int nl = 0;
    while (nl < data.length && data[nl] != '\n') nl++;
    String[] head = new String(data, 0, nl, StandardCharsets.US_ASCII).split(" ");
    if (!head[0].equals("SPHT") || nl == data.length) throw new IOException("not an SPHT stream: " + file);
    int bpp = Integer.parseInt(head[3]);
    put(file, Arrays.copyOf(data, nl + 1 + (data.length - nl - 1) / bpp * bpp));
  }
}
