/*
 * Measures one storage path: the volume's total, free and used bytes, and the bytes taken by the
 * files under the path, each also kept as a readable string. A new instance holds zeros and null
 * strings until runDiagnostics fills them. The getters and toString return only what the last run
 * stored. runDiagnostics returns this, so it can be chained after the constructor.
 */
package pl.ralririo.pgo.diagnostics;

public class Diagnostics
{
    String path = null;
    private long   total    = 0;
    private long   free     = 0;
    private long   busy     = 0;
    private long   consumes = 0;
    private String totalHR = null;
    private String freeHR = null;
    private String busyHR = null;
    private String consumesHR = null;

    public Diagnostics(String path)
    {
        this.path = path;
    }

    /**
     * Any helper failure propagates, so fields set before the failing call are filled and the
     * later ones stay unchanged.
     */
    public Diagnostics runDiagnostics() throws Exception
    {
        total       = DiagnosticsHelpers.totalMemory(path);
        free        = DiagnosticsHelpers.freeMemory(path);
        busy        = DiagnosticsHelpers.busyMemory(path);
        consumes    = DiagnosticsHelpers.fileSize(path);

        this.totalHR    = DiagnosticsHelpers.bytesToHuman(total);
        this.freeHR     = DiagnosticsHelpers.bytesToHuman(free);
        this.busyHR     = DiagnosticsHelpers.bytesToHuman(busy);
        this.consumesHR = DiagnosticsHelpers.bytesToHuman(consumes);
        return this;
    }

    @Override
    public String toString()
    {
        // Before a run, every readable value prints as null.
        return String.format("path = %s;\ntotal = %s;\nfree = %s;\nbusy = %s;\nconsumes = %s;", path, totalHR, freeHR,busyHR,consumesHR);
    }

    public long getTotalMemory()
    {
        return total;
    }
    public long getFreeMemory()
    {
        return free;
    }
    public long getBusyMemory()
    {
        return busy;
    }
    public long getConsumedMemory()
    {
        return consumes;
    }
    public String getTotalHRMemory()
    {
        return totalHR;
    }
    public String getFreeHRMemory()
    {
        return freeHR;
    }
    public String getBusyHRMemory()
    {
        return busyHR;
    }
    public String getConsumedHRMemory()
    {
        return consumesHR;
    }
    public String getPath()
    {
        return path;
    }
}
