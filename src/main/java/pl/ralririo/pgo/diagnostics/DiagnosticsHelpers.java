/*
 * Static helpers behind Diagnostics and the dialog: StatFs-based volume sizes for a path, a
 * recursive byte count of a file tree, and conversion of byte counts to short strings with binary
 * units.
 */
package pl.ralririo.pgo.diagnostics;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;

public class DiagnosticsHelpers
{
    protected static long totalMemory(String path)
    {
        StatFs stat = new StatFs(path);
        // Both factors are widened to long before multiplying so large volumes do not overflow
        // int; free uses the available blocks, and busy is total minus available.
        return (long) stat.getBlockCount() * (long) stat.getBlockSize();
    }

    protected static long freeMemory(String path)
    {
        StatFs stat = new StatFs(path);
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    protected static long busyMemory(String path)
    {
        StatFs stat = new StatFs(path);
        return (long) stat.getBlockCount() * (long) stat.getBlockSize() - (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    protected static long fileSize(String path)
    {
        // A null or empty path counts as 0, and a missing file also gives 0 through File.length.
        if(TextUtils.isEmpty(path)) return 0;

        File file = new File(path);

        long size = 0;
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            // listFiles returns null for an unreadable directory, which then adds nothing.
            if (files != null)
            for (File files1 : files)
            {
                size += fileSize(files1.getAbsolutePath());
            }
        }
        else
        {
            size = file.length();
        }

        return size;
    }

    protected static String floatForm(double d)
    {
        // Formats up to two decimals without trailing zeros, e.g. 1.5 or 2, using the default
        // locale's separator.
        return new DecimalFormat("#.##").format(d);
    }

    protected static String bytesToHuman(long bytes)
    {
        // Units step by powers of 1024: 1536 bytes fall in the second branch and give 1.5 Kb, and
        // negative counts take the byte branch.
        if (bytes < 1024L)
        {
            return floatForm(bytes) + " byte";
        }
        else if (bytes >= 1024L && bytes < 1048576L)
        {
            return floatForm((double)bytes / 1024L) + " Kb";
        }
        else if (bytes >= 1048576L && bytes < 1073741824L)
        {
            return floatForm((double)bytes / 1048576L) + " Mb";
        }
        else if (bytes >= 1073741824L && bytes < 1099511627776L)
        {
            return floatForm((double)bytes / 1073741824L) + " Gb";
        }
        else if (bytes >= 1099511627776L && bytes < 1125899906842624L)
        {
            return floatForm((double)bytes / 1099511627776L) + " Tb";
        }
        else if (bytes >= 1125899906842624L && bytes < 1152921504606846976L)
        {
            return floatForm((double)bytes / 1125899906842624L) + " Pb";
        }
        else if (bytes >= 1152921504606846976L)
        {
            return floatForm((double)bytes / 1152921504606846976L) + " Eb";
        }
        else
        {
            return "???";
        }
    }
}
