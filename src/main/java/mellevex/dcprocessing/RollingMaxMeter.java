package mellevex.dcprocessing;

/** The maximum of the values added within the last window, kept in a ring of time slots. */
public class RollingMaxMeter {

  private final long m_slotNanos;
  private final long[] m_slotIds;
  private final float[] m_maxima;

  public RollingMaxMeter(ImageStreamer owner, long windowNanos, int slots) {
    // The window is split evenly: a 1 s window with 10 slots gives 100 ms slots.
    m_slotNanos = windowNanos / slots;
    m_slotIds = new long[slots];
    m_maxima = new float[slots];
    // Long.MIN_VALUE marks a slot never used, which getMax then ignores.
    java.util.Arrays.fill(m_slotIds, Long.MIN_VALUE);
  }

  public synchronized void addVal(long nanoTime, float value) {
    long slot = Math.floorDiv(nanoTime, m_slotNanos);
    int i = (int) Math.floorMod(slot, (long) m_slotIds.length);
    // A slot reused for a newer period drops its old maximum.
    if (m_slotIds[i] != slot) {
      m_slotIds[i] = slot;
      m_maxima[i] = value;
    } else if (value > m_maxima[i])
      m_maxima[i] = value;
  }

  /** The maximum over the window up to now; 0 when nothing was added in it. */
  public synchronized float getMax() {
    long now = Math.floorDiv(System.nanoTime(), m_slotNanos);
    float max = 0;
    for (int i = 0; i < m_slotIds.length; i++)
      if (m_slotIds[i] > now - m_slotIds.length && m_maxima[i] > max)
        max = m_maxima[i];
    return max;
  }
}
