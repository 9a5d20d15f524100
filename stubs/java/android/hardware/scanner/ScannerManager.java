package android.hardware.scanner;

import com.zebra.adc.decoder.BarCodeReader;

import java.util.Arrays;

/**
 * Plain stand-in for the device framework's ScannerManager (a vendor system service, not in the
 * platform SDK) that runs the built-in Zebra SE4710 engine for the app holding its lock. Here it
 * runs the engine's stand-in, com.zebra.adc.decoder.BarCodeReader: lock opens the engine,
 * startScan decodes what the imager sees, and each decode reaches the status listener as
 * STATUS_DECODED with the barcode's bytes.
 */
public class ScannerManager {
    public interface StatusChangeListener {
        void onStatusChangeListener(int status, byte[] message);
    }

    public static final int STATUS_DECODED = 1;

    private static final ScannerManager instance = new ScannerManager();
    private BarCodeReader reader;
    private StatusChangeListener listener;

    public static ScannerManager getInstance() {
        return instance;
    }

    public synchronized boolean lock() {
        if (reader != null)
            return false;
        reader = BarCodeReader.open(0, null);
        reader.setDecodeCallback(new BarCodeReader.DecodeCallback() {
            @Override
            public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader decoder) {
                if (listener != null)
                    listener.onStatusChangeListener(STATUS_DECODED, Arrays.copyOf(data, length));
            }

            @Override
            public void onEvent(int event, int info, byte[] data, BarCodeReader decoder) {
            }
        });
        return true;
    }

    public synchronized boolean release() {
        if (reader == null)
            return false;
        reader.release();
        reader = null;
        return true;
    }

    public synchronized boolean setParam(int paramID, int paramValue) {
        return reader != null && reader.setParameter(paramID, paramValue) == 0;
    }

    public synchronized boolean startScan(int mode) {
        if (reader == null)
            return false;
        reader.startDecode();
        return true;
    }

    public synchronized boolean stopScan() {
        if (reader == null)
            return false;
        reader.stopDecode();
        return true;
    }

    public synchronized void setStatusChangeListener(StatusChangeListener listener) {
        this.listener = listener;
    }
}
