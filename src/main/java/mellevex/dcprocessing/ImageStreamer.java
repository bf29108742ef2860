/*
 * Streams byte ranges of image files in chunks to a rotating set of connectors, pacing each send
 * by a delay D and a packet size B derived from measured bandwidth. A table string is parsed into
 * an ImgStreamTable of rows, each reading one file range; newTable swaps it in, reusing rows that
 * match the previous table, and starts the worker thread whose run loop calls nextChunk until done
 * is set. Timestamped pings go out through Ping, and PingReturned first gathers calibration
 * replies to estimate latency and bandwidth, then keeps adjusting bwAcc, metricBW_KBpms and B from
 * each later reply. Benchmark mode replaces file streaming with a ping loop that holds back when
 * replies stop arriving.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

/**
 * Runs as its own thread through startStream; connectors must be added and a study table set
 * before a non-benchmark stream is started.
 */
public class ImageStreamer implements Runnable {

    /**
     * Static, so every streamer instance writes to the same log, built from the value
     * IMEnvBase.getEnv gives for LOG.
     */
    private static final String LOGFILENAME = IMEnvBase.getEnv("LOG") + "/streamer.log";
    private static Logger logger = new Logger(LOGFILENAME);

    /**
     * Guards m_nOnDemandRunnerID and m_strOnDemandBeingRetrieved; the three methods below take it
     * for every read or write of them.
     */
    Object ONDEMAND_RUNNER_LOCK = new Object();
    int m_nOnDemandRunnerID = -1;
    /**
     * Null means no target is marked, and a null argument never counts as a match in
     * isNotCurrentlyBeingRetrieved.
     */
    String m_strOnDemandBeingRetrieved = null;

    StudyStreamTable studyTable = null;

    //--------------- listener connectors

    static int maxConnectors = 8;

    /**
     * Filled in order by addConnector; only the first numConnectors slots are set, and
     * nextConnector cycles over just those.
     */
    ImageStreamConnector connectors[] = new ImageStreamConnector[maxConnectors];

    int numConnectors = 0;

    /**
     * Receives ping traffic from the one-argument Ping, the 'M' calibration result and the
     * benchmark reports and overflow notices.
     */
    ImageStreamConnector controllerConnector = null;

    //--------------- client side table
    ImgStreamTable tables[] = new ImgStreamTable[2];
    /**
     * Index into tables of the table being streamed; the other slot holds the previous table until
     * the next swap closes its unshared rows.
     */
    int currentTableIdx = 0;

    //----------------
    static final int maxbuffer = 1024 * 1024;
    /**
     * Reused for every chunk read by run; its size is also the upper bound SetBW_KBpms puts on B.
     */
    byte buffer[] = new byte[maxbuffer];

    Thread runner = null;
    volatile boolean done = false;
    volatile boolean running = false;

    String streamerId = "EMPTY";

    /**
     * When false, as set by BENCHMARK2, runBenchmarkMode never enters its overflow state.
     */
    boolean BSENDSAFETY = true;

    boolean ISDEBUGGING = Syslog.debugLogEnabled();

    int currentConnectorIdx = 0;

    // marks the given target as being retrieved unless it already is
    boolean isNotCurrentlyBeingRetrieved(String m_strOnDemandBeingRetrieved) {
        // The check and the store happen under one lock, so two callers asking for the same target
        // cannot both get true. Example: with "x" stored, asking for "x" returns false and changes
        // nothing; asking for "y" stores "y" and returns true.
        synchronized (ONDEMAND_RUNNER_LOCK) {
            if (this.m_strOnDemandBeingRetrieved != null && m_strOnDemandBeingRetrieved != null
                    && m_strOnDemandBeingRetrieved.equals(this.m_strOnDemandBeingRetrieved)) {
                return false;
            }
            this.m_strOnDemandBeingRetrieved = m_strOnDemandBeingRetrieved;
            return true;
        }
    }

    void setCurrentRetrieveTarget(String m_strOnDemandBeingRetrieved) {
        synchronized (ONDEMAND_RUNNER_LOCK) {
            this.m_strOnDemandBeingRetrieved = m_strOnDemandBeingRetrieved;
        }
    }

    void SetOnDemandRunnerID(int m_nOnDemandRunnerID) {
        synchronized (ONDEMAND_RUNNER_LOCK) {
            this.m_nOnDemandRunnerID = m_nOnDemandRunnerID;
        }
    }

    /**
     * Synchronized so concurrent callers get distinct slots; returns the slot index, so the first
     * call gets 0 and, with 8 slots, the ninth gets -1 and the connector is not kept.
     */
    public synchronized int addConnector(ImageStreamConnector connector) {
        if (numConnectors == maxConnectors) {
            // reached max number of connectors
            return -1;
        }
        connectors[numConnectors++] = connector;
        return numConnectors - 1;

    }


    /*************************************************************************/
    /*  methods */

    ImgStreamTableRow currentRow() {
        return currentTable().currentRow();
    }

    ImgStreamTable currentTable() {
        return tables[currentTableIdx];
    }

    ImgStreamTable otherTable() {
        // With two slots, (currentTableIdx + 1) % 2 flips 0 to 1 and 1 to 0.
        return tables[(currentTableIdx + 1) % 2];
    }

    void setOtherTable(ImgStreamTable tab) {
        tables[(currentTableIdx + 1) % 2] = tab;
    }

    void swapTables() {
        currentTableIdx = (currentTableIdx + 1) % 2;
        // After the flip the other slot holds the table that was just current; cleanUp closes only
        // its rows not taken over by the new table, then the new table's copied flags are cleared
        // so the next swap can close them.
        if (otherTable() != null) otherTable().cleanUp();
        if (currentTable() != null) currentTable().clearCopiedFlag();
    }

    public boolean isValid() {
        // Relies on initStudyTable having set studyTable; the benchmark branches there leave it
        // unset.
        return studyTable.isValid();
    }

    public String id() {
        return streamerId;
    }

    public ImageStreamer(ImageStreamConnector controller, String id) {
        streamerId = id;
        controllerConnector = controller;

    }

    public boolean initStudyTable(String table) {
        // Either benchmark name starts the thread at once with no study table; any other string
        // becomes the StudyStreamTable, and file streaming waits for newTable.
        if (table.equals("BENCHMARK")) {
            BSENDSAFETY = true;
            bBenchmarkMode = true;
            done = false;
            startStream();
            return true;
        } else if (table.equals("BENCHMARK2")) {
            BSENDSAFETY = false;
            bBenchmarkMode = true;
            done = false;
            startStream();
            return true;
        } else {
            bBenchmarkMode = false;
            studyTable = new StudyStreamTable(this, table);
            return studyTable.isValid();
        }
    }

    public synchronized boolean newTable(String table) {
        long time = System.nanoTime();
        ImgStreamTable newTable = null;

        try {
            // Built against the current table so rows it already holds keep their open streams;
            // any parse failure returns false and leaves the current table in place.
            newTable = new ImgStreamTable(table, currentTable(), studyTable);
        } catch (Exception e) {
            return false;
        }
        newTable.creationTime = time;

        // The lock is already held through the synchronized method, so the swap, the done reset
        // and the thread start happen as one step for other synchronized callers.
        synchronized (this) {
            setOtherTable(newTable);
            swapTables();

            done = false;
            startStream();
        }
        return true;
    }

    public boolean isDone() {
        return done;
    }

    public synchronized void setDone() {
        done = true;
    }

    public boolean isRunning() {
        return running;
    }


    /*  image retrieve methods */

    synchronized int nextChunk(int size, byte[] buf, ImageStreamConnector connector) {

        // Returns the byte count sent, 0 when nothing was sent, or a negative code from getChunk;
        // every successful chunk goes out as an 'R' header line followed by the raw bytes.
        int chunksize = 0;
        if (!currentTable().isValid()) {
            done = true;
            return 0;
        }


        chunksize = currentRow().getChunk(size, buf);
        // getChunk returns -10 the first time a row's file is missing; the client gets a 'W'
        // tableId;rowId;1 notice and the second getChunk call takes the path that creates or waits
        // for the image.
        if (chunksize == -10) {
            String tabId = Long.toString(currentTable().tableId);
            String rowId = Long.toString(currentRow().id);
            connector.send('W' + tabId + ';' + rowId + ';' + "1");
            chunksize = currentRow().getChunk(size, buf);
        }


        if (chunksize > 0) {
            String tabId = Long.toString(currentTable().tableId);
            String rowId = Long.toString(currentRow().id);
            String flen = Long.toString(currentRow().flength);
            // getChunk has already advanced from by the bytes read, so subtracting gives the
            // chunk's start offset. Example: from 0, 4096 bytes read, from becomes 4096 and fpos
            // is 0.
            String fpos = Long.toString(currentRow().from - chunksize);
            String nBytes = Integer.toString(chunksize);

            if (currentRow().firstchunk) {
                logger.log("[" + connector.getIP() + "] START " + currentRow().fileName);
            }

            long nanotime = System.nanoTime();
            // Header fields are table id, row id, file length, offset, byte count, send time in
            // nanoseconds and the current bwAcc; the data follows on its own send.
            connector.send('R' + tabId + ';' + rowId + ';' + flen + ';' + fpos + ';' + nBytes + ';' + nanotime + ';' + bwAcc);

            if (ISDEBUGGING && bVerboseStreamDebug)
                Helper.DEBUG("IMAGESTREAM pushing [" + connector.getIP() + "] " + flen + ';' + fpos + ';' + nBytes + ';' + currentRow().fileName);

            connector.send(buf, 0, chunksize);
        }
        if (chunksize < 0) {
            // On a negative code the client gets an 'EI' notice with the code and file name;
            // discardCurrentRow closes the row and advances, and when no row remains the stream
            // ends.
            connector.send("EI" + currentTable().tableId + ';' + currentRow().id + ';' + chunksize + ';' + currentRow().fileName);
            Helper.ERRORLOG("IMGSTREAM error streaming file " + chunksize + " for file " + currentRow().id);
            if (!currentTable().discardCurrentRow()) done = true;
            return chunksize;
        }

        // A row is finished once from reaches to; the table then moves to its next non-null row,
        // or done is set when none remains.
        if (currentRow().isDone())
            nextRow();

        return chunksize;

    }

    private void nextRow() {
        if (!currentTable().nextValidRow()) done = true;
    }

    // checks that the relative name stays inside the given folder
    private static boolean isInsideFolder(String folder, String relativeName) {
        try {
            // Both paths are normalized so ".." segments are resolved before the prefix test.
            // Example: folder /data/s1 with name ../s2/x gives /data/s2/x, which does not start
            // with /data/s1, so false; an absolute name resolves to itself and is judged the same
            // way.
            Path base = Paths.get(folder).toAbsolutePath().normalize();
            Path target = base.resolve(relativeName).normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /*  thread methods */

    public synchronized void startStream() {
        // A new thread is made only when none exists or the last one has finished its loop;
        // running is set before start so a second call cannot start another.
        if (runner == null || !running) {
            runner = new Thread(this, "imgstream");
            running = true;
            runner.start();
        }

    }

    ImageStreamConnector currentConnector() {
        return connectors[currentConnectorIdx];
    }

    public void nextConnector() {
        // Requires at least one added connector; with three the index runs 0, 1, 2, 0.
        currentConnectorIdx = (currentConnectorIdx + 1) % numConnectors;
    }

    //--------------------------------------------------------------------------------------------------------
    // stream parameters
    //--------------------------------------------------------------------------------------------------------
    private static final String CFG_FILE = IMEnvBase.getEnv("CONF") + "/stream.cfg";

    private static final String BW_INCREMENT_NAME = "bwIncrement";
    private static final String BW_AGRESSIVE_INCREMENT_NAME = "bwAgIncrement";
    private static final String BW_THRESHOLDINCREMENT_NAME = "bwThresholdIncrement";
    private static final String BW_THRESHOLDDECREMENT_NAME = "bwThresholdDecrement";
    private static final String BW_AVGWEIGHT_NAME = "bwAvgWeight";
    private static final String STREAM_THREADED_JIT = "threadedJIT";
    private static final String STREAM_JIT_WAIT = "waitForJITImage";
    private static final String VERBOSE_STREAM_DEBUG = "verboseDebug";

    /**
     * Defaults used until InitParameters or SetParameters replace them.
     */
    private float bwIncrement = 1.002f;
    private float bwThresholdIncrement = 0.9f;
    private float bwThresholdDecrement = 0.8f;
    private float bwAvgWeight = 0.98f;
    private float bwAgIncrement = 0.01f;
    /**
     * Midpoint of the two thresholds, 0.85 with the defaults; bwAcc is reset to this fraction of
     * metricBW_KBpms so it starts between the decrease and increase bounds.
     */
    private float bwDeadZoneCenter = (bwThresholdIncrement+bwThresholdDecrement)/2;

    boolean bThreadedJIT = false;
    int nWaitForJITImage_ms = 10000;
    boolean bVerboseStreamDebug = false;

    /**
     * Does nothing when the file is absent; each missing key keeps the current value, and the
     * dead-zone centre is recomputed after both thresholds are read.
     */
    void InitParameters() {
        File pFile = new File(CFG_FILE);
        if (pFile.exists())
        {
            IMProperties pProp = new IMProperties();
            pProp.recRead(CFG_FILE);

            String strValue = pProp.getProperty(BW_INCREMENT_NAME);
            bwIncrement = (strValue != null) ? Float.parseFloat(strValue) : bwIncrement;
            strValue = pProp.getProperty(BW_AGRESSIVE_INCREMENT_NAME);
            bwAgIncrement = (strValue != null) ? Float.parseFloat(strValue) : bwAgIncrement;
            strValue = pProp.getProperty(BW_THRESHOLDINCREMENT_NAME);
            bwThresholdIncrement = (strValue != null) ? Float.parseFloat(strValue) : bwThresholdIncrement;
            strValue = pProp.getProperty(BW_THRESHOLDDECREMENT_NAME);
            bwThresholdDecrement = (strValue != null) ? Float.parseFloat(strValue) : bwThresholdDecrement;
            strValue = pProp.getProperty(BW_AVGWEIGHT_NAME);
            bwAvgWeight = (strValue != null) ? Float.parseFloat(strValue) : bwAvgWeight;
            bwDeadZoneCenter = (bwThresholdIncrement+bwThresholdDecrement)/2;
            strValue = pProp.getProperty(STREAM_THREADED_JIT);
            if (strValue != null) bThreadedJIT = "true".equals(strValue);
            strValue = pProp.getProperty(STREAM_JIT_WAIT);
            nWaitForJITImage_ms = (strValue != null) ? Integer.parseInt(strValue) : nWaitForJITImage_ms;
            strValue = pProp.getProperty(VERBOSE_STREAM_DEBUG);
            if (strValue != null) bVerboseStreamDebug = "true".equals(strValue);
        }
    }

    public String SetParameters(String parameters_str) {
        String s[] = parameters_str.split(";");
        for (int i = 0; i < s.length; i++) {
            try
            {
                // Each entry has the form name=value; the substring skips the name and one
                // separator character, and any entry that fails to parse is dropped by the empty
                // catch.
                if (s[i].startsWith(BW_INCREMENT_NAME))
                    bwIncrement = Float.valueOf(s[i].substring(BW_INCREMENT_NAME.length()+1));
                else if (s[i].startsWith(BW_AGRESSIVE_INCREMENT_NAME))
                    bwAgIncrement = Float.valueOf(s[i].substring(BW_AGRESSIVE_INCREMENT_NAME.length()+1));
                else if (s[i].startsWith(BW_THRESHOLDINCREMENT_NAME))
                    bwThresholdIncrement = Float.valueOf(s[i].substring(BW_THRESHOLDINCREMENT_NAME.length()+1));
                else if (s[i].startsWith(BW_THRESHOLDDECREMENT_NAME))
                    bwThresholdDecrement = Float.valueOf(s[i].substring(BW_THRESHOLDDECREMENT_NAME.length()+1));
                else if (s[i].startsWith(BW_AVGWEIGHT_NAME))
                    bwAvgWeight = Float.valueOf(s[i].substring(BW_AVGWEIGHT_NAME.length()+1));
                // Recomputed after every entry so a changed threshold moves the centre used by
                // later resets of bwAcc.
                bwDeadZoneCenter = (bwThresholdIncrement+bwThresholdDecrement)/2;
            }
            catch (Throwable e) {

            }
        }

        // Reports the values now in effect, in the same name=value;... form the method accepts.
        String response = BW_INCREMENT_NAME+"="+ Float.toString(bwIncrement)+";"+
                          BW_AGRESSIVE_INCREMENT_NAME+ "=" + Float.toString(bwAgIncrement) + ";" +
                          BW_THRESHOLDINCREMENT_NAME+ "=" + Float.toString(bwThresholdIncrement) + ";" +
                          BW_THRESHOLDDECREMENT_NAME+ "=" + Float.toString(bwThresholdDecrement) + ";" +
                          BW_AVGWEIGHT_NAME+ "=" + Float.toString(bwAvgWeight);
        return response;
    }

    //--------------------------------------------------------------------------------------------------------

    // performs measurements of latency and bandwidth
    public void startMetric() {
        // Resets the two round-trip sums and sends the first 1024-byte calibration ping with id
        // 16; PingReturned drives the rest of the sequence.
        ping0Time = 0;
        ping1Time = 0;
        metrics = true;
        needPongs = metric_pongs;
        InitParameters();
        Ping(needPongs,1024);
    }

    public void initMetric(float Bandwidth)
    {
        InitParameters();
        // Takes 80% of the given bandwidth and puts bwAcc at the dead-zone centre. Example:
        // Bandwidth 100 gives metric 80 and bwAcc 68, between the decrease bound 64 and the
        // increase bound 72.
        metricBW_KBpms = 0.8f*Bandwidth;
        bwAcc = metricBW_KBpms * bwDeadZoneCenter;
        SetBW_KBpms(metricBW_KBpms);
    }

    //-----------------------------------------

    public synchronized void SetD(int D_ms) {
        D = D_ms;
    }

    public synchronized int GetD_ms() {
        return D;
    }

    //----------------------------------------
    public synchronized void SetBW_KBpms(float BW_KBpms) {
        int b = 128; // base step for package size

        double b0;
        // Bytes to send per D interval: D ms times KB/ms times 1000, clamped to [128, maxbuffer]
        // and rounded up to a multiple of 128. Example: D 20 and BW 0.5 give 10000, floor(9999 /
        // 128) = 78, so B = 79 * 128 = 10112.
        b0 = GetD_ms()*BW_KBpms*1000.0;
        if (b0 < b)
            b0 = b;
        if (b0 > maxbuffer)
            b0 = maxbuffer;
        B = (((int) Math.floor((b0 - 1) / b))+1) * b;
    }

    public synchronized int GetPacketSizeB() {
        return B;
    }

    //-----------------------------------------

    public static byte[] rndBuff = new byte[1024 * 1024];

    static {
        // Filled once per class load; used as ping payload so each ping carries rndSize bytes.
        new Random().nextBytes(rndBuff);
    }

    /**
     * Volatile because the worker thread reads B and D each loop while reply handling changes
     * them.
     */
    public  volatile int B = 4096; // base size of chunk
    public volatile int D = 20;    // wait time between chunks (in ms)


    RollingMaxMeter maxBW_KBpms = new RollingMaxMeter(this,5000000000l, 10);


    volatile long lastReportMsg=0;

    // ping returned update controll

    volatile long lastPong = 0;
    volatile long lastDelta = 0;

    public void Ping(long pingid, int rndSize) {
        Ping(controllerConnector,pingid,rndSize);
    }
    public void Ping(ImageStreamConnector connector, long pingid, int rndSize) {
        long nanoTime = System.nanoTime();
        if (rndSize > 0)
            connector.send(rndBuff, 0, rndSize);
        // The payload goes first, then 'A' id;size;send time; the reply echoes these three fields
        // so PingReturned can take the round trip from the echoed time.
        connector.send('A' + Long.toString(pingid) + ';' + Integer.toString(rndSize) + ';' + Long.toString(nanoTime));

    }

    // [[[ METRIC METHODS
    float metricPing_us = 0;
    float metricBW_KBpms = 0;
    float bwAcc = 0; // accumulated bandwidth

    float ping0Time = 0;
    float ping1Time = 0;

    final int metric_pongs = 16;
    int needPongs = 0;
    boolean metrics = true;

    boolean bBenchmarkMode = false;

    public void PingReturned(String strReply) {

        long tnanos = System.nanoTime();
        lastPong = tnanos;
        String[] s = strReply.split(";");

        // Id -1 marks the overflow ping from runBenchmarkMode; only lastPong is updated for it.
        if (Long.valueOf(s[0]) == -1) return;

        int pktsize = Integer.valueOf(s[1]);
        long delta = tnanos - Long.valueOf(s[2]);

        // Round trip in microseconds.
        delta /= 1000;
        lastDelta = delta;

        // Calibration: needPongs 16 to 9 add eight 1024-byte round trips into ping0Time, each
        // divided by 8, and the last of these sends the first 64 KB ping; needPongs 8 to 1 add
        // eight 64 KB round trips into ping1Time, and the reply after that computes the
        // parameters. Example: a 800 µs round trip adds 800 / 8 = 100.
        if (needPongs > metric_pongs / 2) {

            ping0Time += (delta / (metric_pongs / 2));
            --needPongs;
            Ping(needPongs, needPongs > (metric_pongs / 2) ? 1024 : 64 * 1024);

        } else if (needPongs > 0) {
            ping1Time += (delta / (metric_pongs / 2));
            if (--needPongs >= 0) Ping(needPongs, 64 * 1024);
        } else if (metrics) {
            // if not parameters found (needPongs==0): compute parameters
            metrics = false;

            // Bandwidth comes from the 63 KB size difference over the time difference in ms; a
            // difference of 1000 µs or less gives a fixed 64. Example: ping0Time 2000 and
            // ping1Time 8300 give 63 / 6.3 = 10 KB/ms and metricPing_us = 2000 - 100 = 1900.
            if (ping0Time + 1000.0 > ping1Time) {
                metricBW_KBpms = 64.0f;
            } else {
                metricBW_KBpms = 63.0f / ((ping1Time - ping0Time) / 1000.0f);
            }
            metricPing_us = ping0Time - (1.0f / metricBW_KBpms) * 1000;

            bwAcc = metricBW_KBpms * bwDeadZoneCenter;
            // The latency is cast to int before dividing, so 1900 µs gives 0 and D becomes the
            // minimum 5 ms.
            int D_ms = Math.max(5, ((int) metricPing_us / 5000));
            SetD(D_ms);
            SetBW_KBpms(metricBW_KBpms);

            controllerConnector.send('M' + Float.toString(ping0Time) + ';' + Float.toString(ping1Time) + ';' + Float.toString(metricPing_us) + ';' + Integer.toString(D_ms) + ';' + Float.toString(metricBW_KBpms));

        } else {

            // Queueing time beyond the base latency; under 10 µs the sample is taken as 1.5 times
            // the packet over the latency, otherwise bytes per µs. Example: packet 10112, round
            // trip 3900, latency 1900 give 10112 / 2000 = 5.056.
            float dBW_KBpms = (delta - metricPing_us);
            if (dBW_KBpms < 10)
                dBW_KBpms = (1.5f*pktsize)/metricPing_us;
            else
                dBW_KBpms = pktsize/dBW_KBpms;

            // Moving average with weight bwAvgWeight. Example: bwAcc 68, sample 5.056, weight 0.98
            // give 66.64 + 0.10 = 66.74.
            bwAcc = bwAcc * bwAvgWeight + dBW_KBpms * (1 - bwAvgWeight);

            maxBW_KBpms.addVal(tnanos, dBW_KBpms);

            logme = id() + ";" + delta + ";" + pktsize + ";" + dBW_KBpms + ";" + bwAcc + ";" + metricBW_KBpms + ";" + maxBW_KBpms.getMax() + ";";

            // adjust packet size and delta T based on BW

            if (delta - metricPing_us < GetD_ms() * 1000) {
                // buffer does not saturate

                logme += "B";
                IncreaseBW();
                logme += bwAcc+";"+metricBW_KBpms+'\n';
                if (bBenchmarkMode) Helper.INFOLOG("IMAGESTREMER PONG;" + logme);

                return;
            }

            // Between the decrease and increase bounds nothing changes, so small swings around the
            // centre do not move B.
            if (bwAcc < bwThresholdDecrement * metricBW_KBpms){
                logme += "D;";
                ConsolidateBandwidth();
                logme += bwAcc+";"+metricBW_KBpms+'\n';
            } else if (bwAcc >= bwThresholdIncrement * metricBW_KBpms) {
                logme += "I";
                IncreaseBW();
                logme += bwAcc+";"+metricBW_KBpms+'\n';
            }

            if (bBenchmarkMode) Helper.INFOLOG("IMAGESTREMER PONG;"+logme);
            return;

        }
    }

    /**
     * Built up across PingReturned and IncreaseBW and logged only in benchmark mode.
     */
    String logme;

    public void ScaleBandwidth(float ratio) {
        // Scales the average and the target together so their ratio, and so the dead-zone
        // position, stays the same.
        bwAcc *= ratio;
        metricBW_KBpms *= ratio;
        SetBW_KBpms(metricBW_KBpms);
    }

    public void ConsolidateBandwidth() {

        // Sets the target so the current average sits exactly at the dead-zone centre. Example:
        // bwAcc 60 with centre 0.85 gives 70.59.
        metricBW_KBpms = bwAcc/bwDeadZoneCenter;
        SetBW_KBpms(metricBW_KBpms);

    }

    public void IncreaseBW() {

        // Two candidate steps: a proportional one and a fraction of the gap to the rolling
        // maximum, the larger taken. Example: metric 80, maximum 100 give 0.16 and 0.2, so 'A' is
        // logged and the metric becomes 80.2.
        float dbw1 = metricBW_KBpms *(bwIncrement-1);
        float dbw2 = (maxBW_KBpms.getMax() - metricBW_KBpms) * bwAgIncrement;
        if (dbw1 > dbw2){
            logme += "C;";
        } else {
            logme += "A;";
        }
        metricBW_KBpms +=  Math.max(dbw1, dbw2);
        bwAcc = metricBW_KBpms * bwDeadZoneCenter;
        SetBW_KBpms(metricBW_KBpms);

    }

    public String GetStatistics() {
        String s;
        s = "bwAcc=" + Float.toString(bwAcc) + ";" + "bwMax=" + Float.toString(maxBW_KBpms.getMax());
        return s;
    }

    // END ]]]

    // [[[ run method
    // [ run based on delays computed from Bandwidth and D
    // [ runBenchMarkMode based on receiving flow control messages

    public void run() {

        // The mode is read once when the thread starts; changing bBenchmarkMode later has no
        // effect on a running loop.
        if (bBenchmarkMode) {
            runBenchmarkMode();
        } else {
            while (!isDone()) {
                int D = GetD_ms();
                int B = GetPacketSizeB();
                // Sends one chunk of B bytes to one connector per pass, then moves to the next and
                // sleeps D ms, so each connector gets every numConnectors-th chunk.
                nextChunk(B, buffer, currentConnector());
                nextConnector();

                try {
                    Thread.sleep(D);
                } catch (InterruptedException e) {
                }

            }
            // Cleared before the final message so startStream can launch a fresh thread; the 'D'
            // end notice goes to the connector next in turn.
            running = false;
            currentConnector().send("D" + currentTable().tableId);
        }
    }

    public void sendHerpa(String list, int size) {

    }


    void runBenchmarkMode() {

        int pingid = 0;

        boolean overflow = false;
        long timeNow;


        currentConnector().send("START BENCHMARK");
        long sendTimeStamp = -1;

        // Holds the smoothed time between loop passes in microseconds, seeded with D times 1000.
        float avgBW = GetD_ms();
        avgBW *= 1000;  // convert to mikro seconds

        while (!isDone()) {

            int D = GetD_ms();
            int B = GetPacketSizeB();

            timeNow = System.nanoTime();
            long lastBytesAck = lastPong;
            if (sendTimeStamp > 0) {
                long sendRoundtrip = (timeNow - sendTimeStamp) / 1000;
                avgBW = 0.98f * avgBW + 0.02f * sendRoundtrip;
            }
            sendTimeStamp = timeNow;

            if (overflow)
            {
                // Overflow starts when no reply has come for more than twice that interval and
                // ends once a reply is that recent again. Example: with passes about 20000 µs
                // apart, 40 ms without a reply triggers it.
                if ((timeNow - lastPong)/ 1000 < avgBW * 2) overflow = false;
            }
            else if (BSENDSAFETY && (timeNow - lastPong)/1000 > avgBW * 2) {
                overflow = true;
            }


            if (!overflow) {
                Ping(currentConnector(), pingid++, B);
                nextConnector();
            } else {
                // During overflow only a 1-byte id -1 ping goes to the controller, which
                // PingReturned uses just to refresh lastPong.
                Ping(-1, 1);
                controllerConnector.send("--- OVERFLOW DETECTED ---");
            }
            if (pingid > 100000000) pingid = 0;
            try {
                if (D > 0) Thread.sleep(D);
            } catch (Throwable e) {
            }

            // Reports at most once every 900 ms.
            if (bBenchmarkMode && timeNow - lastReportMsg >= 900000000l)
            {
                controllerConnector.send("SAFETY LAST PONG: " + (timeNow - lastBytesAck)/1000 + "  LT: " + avgBW + "\n" +
                                         "LAST ping [ms]: " + lastDelta/1000 + "  packet size [B]: " + GetPacketSizeB() + "  BW [Kb/s]: " + metricBW_KBpms*125 + "\n"+
                                         "AVG BW [Kb/s]: " + bwAcc*125 + "  MAX BW [KB/s]: "+ maxBW_KBpms.getMax()*125);
                lastReportMsg = timeNow;
            }

        }

        running = false;
        currentConnector().send("END BENCHMARK");

    }
    // END ]]]


    /*************************************************************************/
    /* IMAGESTREAMTABLE                                                      */
    /*************************************************************************/
    class ImgStreamTable {
        public long creationTime = 0;
        /**
         * Rows beyond this count in a table string are ignored by the parsing constructor.
         */
        static public final int TABLESIZE = 32;
        public int tableId = -1;
        public int numRows = 0;
        public int numValidRows = 0;
        public ImgStreamTableRow rows[] = new ImgStreamTableRow[TABLESIZE];
        public int currentIdx = 0;

        /**
         * Clearing the flags lets the next swap close these rows unless a newer table takes them
         * over again.
         */
        public void clearCopiedFlag() {
            for (int i = 0; i < TABLESIZE; i++) {
                if (rows[i] != null) rows[i].bCopied = false;
            }
        }

        public void cleanUp() {
            for (int i = 0; i < TABLESIZE; i++) {
                // Rows flagged as copied are still used by the newer table, so their streams stay
                // open.
                if (rows[i] != null && !rows[i].bCopied) rows[i].Close();
            }
        }

        /**
         * For a newly created row whose id matches an earlier row in this table, uses that earlier
         * row object with the new range, keeping its open stream; rows taken over from a previous
         * table are skipped since isNew is false.
         */
        private void cloneIfExists() {
            if (rows[currentIdx] == null) return;
            if (!rows[currentIdx].isNew) return;
            long currentId = rows[currentIdx].id;
            for (int i = 0; i < currentIdx; i++) {
                if (rows[i] == null) continue;
                if (rows[i].id == currentId) {
                    rows[i].setFromTo(rows[currentIdx].from, rows[currentIdx].to);
                    rows[currentIdx] = rows[i];
                    return;
                }
            }

        }

        /**
         * Skips rejected null rows; reaching numRows closes the uncopied rows and reports that the
         * table is exhausted.
         */
        public boolean nextValidRow() {
            currentIdx++;
            while (currentIdx < numRows && rows[currentIdx] == null) currentIdx++;
            if (currentIdx == numRows) {
                // cleanup (to get rid of files for done rows)
                cleanUp();
                return false;

            }

            cloneIfExists();
            return true;
        }


        public ImgStreamTable() {
            for (int i = 0; i < TABLESIZE; i++) rows[i] = null;
        }


        public ImgStreamTable(String table, ImgStreamTable currentTable, StudyStreamTable studyStreamTable) {
            // Format is tableId:row:row..., each row being id;previous index;study number;relative
            // file name;from;to.
            String[] s = table.split(":");

            tableId = Integer.parseInt(s[0]);
            numRows = s.length - 1;
            for (int i = 0; i < TABLESIZE; i++) rows[i] = null;
            numValidRows = 0;
            currentIdx = 0;
            // prevent array overflow
            if (numRows > TABLESIZE) numRows = TABLESIZE;

            for (int i = 0; i < numRows; i++) {
                String s1[] = s[i + 1].split(";");
                // sanity check
                if (s1.length != 6) continue;
                // get id
                int id = Integer.parseInt(s1[0]);
                // Index of this row in the previous table; if the same id sits there, that row
                // object with its open stream is reused.
                int currentRow = Integer.parseInt(s1[1]);
                // check if file already exists in current table
                if (currentTable != null && currentRow >= 0 && currentRow < TABLESIZE && currentTable.rows[currentRow] != null && currentTable.rows[currentRow].id == id) {
                    // copy row from current table
                    rows[i] = currentTable.rows[currentRow];
                    // Marked not new so cloneIfExists leaves it alone.
                    rows[i].isNew = false;
                    currentTable.rows[currentRow].bCopied = true;
                    // copy updated params
                    rows[i].setFromTo(Integer.parseInt(s1[4]), Integer.parseInt(s1[5]));
                    numValidRows++;
                } else {
                    // create new row
                    // determine file path
                    String prfx = studyStreamTable.getPathForStudy(Integer.parseInt(s1[2]));
                    // An unknown study path or a name leaving its folder rejects the row, and the
                    // null slot is skipped while streaming.
                    if (prfx == null || !isInsideFolder(prfx, s1[3])) {
                        rows[i] = null;
                        continue;
                    }
                    String fileName = prfx + "/" + s1[3];


                    rows[i] = new ImgStreamTableRow(id, fileName, Integer.parseInt(s1[4]), Integer.parseInt(s1[5]));

                    numValidRows++;
                }
            }
            // streaming starts at the first row that was not rejected
            while (currentIdx < numRows && rows[currentIdx] == null) currentIdx++;
        }

        public boolean isValid() {
            // Valid only when at least one row was accepted and the index still points inside the
            // row range.
            if (numValidRows <= 0) return false;
            if (currentIdx >= numRows) return false;

            return true;
        }

        public ImgStreamTableRow currentRow() {
            return rows[currentIdx];
        }

        public boolean discardCurrentRow() {
            // Closed and nulled so neither this table's cleanUp nor later advancing touches the
            // failed row again.
            rows[currentIdx].Close();
            rows[currentIdx] = null;
            return nextValidRow();
        }
    }

    /*************************************************************************/
    /* IMAGESTREAMTABLEROW                                                   */
    /*************************************************************************/
    class ImgStreamTableRow {

        String fileName = null;
        long id = 0;
        /**
         * Next byte offset to read; getChunk advances it by each read.
         */
        long from = 0;
        /**
         * End offset, exclusive; -1 means the end of the file.
         */
        long to = 0;
        long flength = 0;
        FileInputStream inStream = null;
        boolean bCopied = false;
        boolean isNew = true;
        /**
         * 0 normally, -1 after a missing file has been reported once with -10.
         */
        int status = 0;

        boolean firstchunk = false;

        public ImgStreamTableRow(int id, String fileName, int from, int to) {
            this.id = id;
            this.fileName = fileName;
            this.from = from;
            this.to = to;

        }

        public synchronized void setFromTo(long from, long to) {
            this.to = to;
            // The end is set first so the range check below uses it; a negative end with a known
            // length becomes the length.
            if (this.to < 0 && this.flength > 0) this.to = this.flength;

            if (from >= 0) {
                // A changed start on an open stream repositions it, or closes the row when the
                // start is at or past the end; if repositioning fails the old start is kept.
                if (inStream != null && this.from != from) {
                    if (from >= this.to) {
                        Helper.DEBUG("IMGSTREAM invalid range closing stream " + id);
                        Close();
                        return;
                    } else {
                        try {
                            inStream.getChannel().position(from);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                this.from = from;
            }
        }

        int checkAndCreateFile() {

            try {
                String[] splitFileName = fileName.split("/");
                if (splitFileName.length > 1) {
                    // Uses the last two path components as the Frame name; returns 0 when creation
                    // succeeded, -1 when it did not or the path has no slash, -5 on an exception.
                    String lastTwoLvels = splitFileName[splitFileName.length - 2] + "/" + splitFileName[splitFileName.length - 1];
                    Frame f = new Frame(lastTwoLvels);
                    boolean retVal = f.checkAndCreateImage();
                    if (!retVal) return -1;
                    else return 0;
                }
            } catch (Exception e) {
                Helper.DEBUG("IMGSTREAM ERROR checkandcreate " + e.getMessage());
                return -5;
            }
            return -1;
        }


        void createMissingImages()
        {
            // Passes the streamer's current table and index, which are the row being read when
            // called from getChunk.
            final ImgOnDemand onDemand = new ImgOnDemand(ImageStreamer.this,currentTable(),currentTable().currentIdx);
            onDemand.init();
        }

       int waitForImage(int nTimeout_ms)
       {
           File file = new File(fileName);
           boolean exists = file.exists();

           // Polls every 2 ms until the file exists or the budget runs out; returns 0 if found
           // with time left, -5 otherwise. Example: 10000 ms allows up to 5000 checks.
           while (!exists && nTimeout_ms > 0)
           {
               try {
                   Thread.sleep(2);
               } catch (InterruptedException e) {}

               exists = file.exists();
               nTimeout_ms -= 2;
           }
           return (nTimeout_ms>0) ? 0 : -5;
       }



        /**
         * Returns bytes read, 0 when the range is empty, or a negative code: -10 first miss, -1
         * exception, -2 open failure, -3 seek failure, -4 read failure, or the create or wait
         * result.
         */
        public synchronized int getChunk(int size, byte[] buf) {
            firstchunk = false;

            if (inStream == null) {
                try {
                    File myFile = new File(fileName);

                    if (myFile.exists() == false) {

                        int nResult = 0;

                        // The first miss returns -10 so nextChunk can notify the client and retry;
                        // the retry finds status -1 and creates or waits for the image.
                        if (status == 0) {
                            // set status to not found, return

                            status = -1;
                            return -10;
                        } else {
                            // image should have been created, check

                            if (ImageStreamer.this.bThreadedJIT)
                            {
                                createMissingImages();
                                nResult = waitForImage(nWaitForJITImage_ms);
                            }
                            else
                                nResult = checkAndCreateFile();

                            if (nResult < 0) return nResult;
                            // Reset so a later miss reports -10 again.
                            status = 0;
                        }
                    }

                    // The length is taken only while no stream is open, which is the first read or
                    // after Close.
                    flength = myFile.length();

                } catch (Exception e) {

                    return -1;
                }
            }

            if (from < 0) from = 0;
            // An open or overlong end is clamped to the length; an empty range returns 0, and
            // isDone then reports true so nextChunk moves on.
            if (to == -1 || to > flength) {
                to = flength;
                if (from >= to) return 0;
            }
            if (inStream == null) {
                try {
                    inStream = new FileInputStream(fileName);
                } catch (FileNotFoundException e) {
                    return -2;
                }
                try {
                    if (from != 0) inStream.getChannel().position(from);
                } catch (IOException e) {
                    return -3;
                }
            }
            int len = 0;
            if (to > from) {
                // Size is clipped to the bytes left in the range so reads never pass to.
                if (size > to - from) size = (int) (to - from);
                try {
                    len = inStream.read(buf, 0, size);
                } catch (IOException e) {
                    Helper.ERRORLOG("IMGSTREAM ERROR " + id + " (" + flength + ";" + from + ";" + to + ";" + size + ")");
                    Helper.ERRORLOG("IMGSTREAM ERROR IOException: " + e.getMessage() + ";");
                    e.printStackTrace();
                    return -4;
                }
                // Set only for a chunk starting at offset 0, which nextChunk logs as START.
                if (len > 0 && from == 0)
                    firstchunk = true;
                from += len;
            }
            return len;

        }

        public boolean isDone() {
            return (from >= to);
        }

        public void Close() {
            if (inStream != null) {
                try {
                    inStream.close();
                    // Nulling the stream makes the next getChunk reopen the file and re-read its
                    // length.
                    inStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
