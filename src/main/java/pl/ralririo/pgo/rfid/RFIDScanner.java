/*
 * Drives a serial RFID reader. prepare loads the native serial library, opens the device's serial
 * port and its control file, and creates the RFIDScanHandler that decodes reads. startReader
 * writes a power-on command and starts a thread that writes a request to the port and posts every
 * read of at least 2 bytes to that handler. stopReader interrupts the thread and writes a
 * power-off command, and destroy runs stopReader if reading, then closes the port. Calls need
 * prepare to succeed first; before that they return NotPrepared codes or do nothing.
 */
package pl.ralririo.pgo.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.android.lflibs.serial_native;
import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import pl.ralririo.pgo.utils.DeviceUtil;

@SuppressWarnings("ALL")
public class RFIDScanner {
    /**
     * Most bytes requested by one ReadPort call.
     */
    private static final int BUFSIZE = 64;
    private Context context;
    private final String DEVFILE_PATH;//device file
    private File device_path;
    /**
     * Writer on the control file, opened in prepare and reused for every on and off command.
     */
    private BufferedWriter proc;
    private final String SERIALPORT_PATH;//serial device file
    //*****************************************原生模式**********************************//
    private serial_native native_dev;
    private ReadThread reader;
    private boolean isPrepared;
    private boolean isReading;
    private RFIDScanHandler scanHandler;
    private DeviceUtil deviceUtil;

    public RFIDScanner(Context context) {
        this.context = context;
        isPrepared = false;
        isReading = false;
        deviceUtil = DeviceUtil.getInstance();
        // Paths are fixed once per instance from the detected device: KT50_B2 uses the mtgpio pin
        // file and ttyMT2, and every other device uses the as3992 file and ttyS2.
        if(deviceUtil.getCurrentDevice() == DeviceUtil.Devices.KT50_B2){
            DEVFILE_PATH = "/sys/class/misc/mtgpio/pin";//device file
            SERIALPORT_PATH = "/dev/ttyMT2";  //COMA  serial device file
        }else if(deviceUtil.getCurrentDevice() == DeviceUtil.Devices.PDA){
            DEVFILE_PATH = "/proc/driver/as3992";//device file
            SERIALPORT_PATH = "/dev/ttyS2";  //serial device file
        }else{
            DEVFILE_PATH = "/proc/driver/as3992";//device file
            SERIALPORT_PATH = "/dev/ttyS2";  //serial device file
        }
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public boolean isReading() {
        return isReading;
    }
    /**
     * 准备提供该service使用
     * @param resultHandler
     * @param resultView
     * @param resultFormat 显示RFID卡号的格式字符串，必须含有%s
     */
    public RFIDResult prepare(Handler resultHandler, EditText resultView, String resultFormat) {
        // Cleared first, so any early return below leaves the scanner unprepared; each return
        // names the step that failed.
        isPrepared = false;

        try { //加载native.so
            native_dev = new serial_native();
            if(!serial_native.libsLoaded){
                return RFIDResult.Prepare_LibsLoadFail;
            }
            // A negative result counts as failure, and exceptions from this block, including
            // construction, map to Prepare_OpenSerialFail.
            int result = native_dev.OpenComPort(SystemProperties.devicePath(SERIALPORT_PATH));
            if(result < 0){
                return RFIDResult.Prepare_OpenSerialFail;
            }
        } catch (Exception e) {
            return RFIDResult.Prepare_OpenSerialFail;
        }

        try {
            device_path = new File(SystemProperties.devicePath(DEVFILE_PATH));
            // append=false opens the control file for writing from its start; an IOException maps
            // to Prepare_OpenDevFileFail.
            proc = new BufferedWriter(new FileWriter(device_path,false));
        } catch (IOException e) {
            return RFIDResult.Prepare_OpenDevFileFail;
        }

        try {
            scanHandler = new RFIDScanHandler(context);
        } catch (Exception e) {
            return RFIDResult.Prepare_HandlerInitFail;
        }

        // Set before the two setters, because both return without effect while isPrepared is
        // false.
        isPrepared = true;

        setResultHandler(resultHandler);
        setResultOutput(resultView, resultFormat);
        return RFIDResult.Prepare_Successful;
    }

    public void setResultOutput(EditText resultView, String resultFormat) {
        if (!isPrepared) {
            return;
        }
        scanHandler.setResultView(resultView, resultFormat);
    }

    public void setResultHandler(Handler resultHandler) {
        if (!isPrepared) {
            return;
        }
        scanHandler.setResultHandler(resultHandler);
    }

    public RFIDResult destroy() {
        if (!isPrepared) {
            // Destroying an unprepared scanner does nothing and reports success.
            return RFIDResult.StopReader_Successful;
        }

        RFIDResult stopState = RFIDResult.StopReader_Successful;
        if (isReading) {
            stopState = stopReader();
        }

        // Port is closed even if stopping the reader failed; the stop result is still returned.
        // The scanner is then unprepared, so the next prepare opens the port again.
        native_dev.CloseComPort();
        isPrepared = false;
        return stopState;
    }

    public RFIDResult startReader() {
        if (!isPrepared) {
            return RFIDResult.StartReader_NotPrepared;
        }

        try {
            //向设备文件写入 '-wdout94 1' 或 "on"
            //打开RFID模式
            if(deviceUtil.getCurrentDevice() == DeviceUtil.Devices.KT50_B2){
                proc.write("-wdout94 1");
            }else if(deviceUtil.getCurrentDevice() == DeviceUtil.Devices.PDA){
                proc.write("on");
            }else{
                proc.write("on");
            }
            // Flushing pushes the buffered command to the file before the 5 ms pause and the
            // clearing of the port buffer.
            proc.flush();

            sleep();
            native_dev.ClearBuffer();
            reader = new ReadThread();
            reader.start();
            // Set only once the thread has started; an exception earlier returns
            // StartReader_ManipulateFail and leaves isReading unchanged.
            isReading = true;

        } catch (Exception e) {
            return RFIDResult.StartReader_ManipulateFail;
        }
        return RFIDResult.StartReader_Successful;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public RFIDResult stopReader() {
        if (!isPrepared) {
            return RFIDResult.StopReader_NotPrepared;
        }

        try {
            //线程结束
            if (reader != null) {
                // interrupt only sets the flag that the loop checks and does not wait for the
                // thread to end; the 5 ms sleep is the only pause before the off command.
                reader.interrupt();
            }
            sleep();
            //向设备文件写入 '-wdout94 0' 或 "off"
            // 关闭RFID模式
            if(deviceUtil.getCurrentDevice() == DeviceUtil.Devices.KT50_B2){
                proc.write("-wdout94 0");
            }else if(deviceUtil.getCurrentDevice() == DeviceUtil.Devices.PDA){
                proc.write("off");
            }else{
                proc.write("off");
            }
            proc.flush();
            // An IOException skips this line and returns StopReader_ManipulateFail with isReading
            // still true.
            isReading = false;
        } catch (IOException e) {
            return RFIDResult.StopReader_ManipulateFail;
        }
        return RFIDResult.StopReader_Successful;
    }
    private void sleep() {
        try {
            // An interrupt of the calling thread is printed and otherwise ignored.
            Thread.sleep(5);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Runs until stopReader interrupts it, spinning without port access while isPrepared
            // is false.
            while(!isInterrupted()) {
                if (!isPrepared) {
                    continue;
                }

                String request="Przyk\u0142adowy tekst";
                // getBytes uses the platform default charset, and the request is written again on
                // every pass before reading.
                byte[] wbuf = request.getBytes();
                native_dev.WritePort(wbuf);

                if (true) {
                    // The port buffer is cleared just before each read of up to BUFSIZE bytes.
                    native_dev.ClearBuffer();
                    byte[] buf = native_dev.ReadPort(BUFSIZE);
                    if (buf != null) {
                        Message msg = new Message();
                        // Null reads and reads under 2 bytes are dropped. Others go to
                        // scanHandler, which decodes them on the looper of the thread that called
                        // prepare.
                        if (buf.length >= 2) {
                            msg.what = RFIDScanHandler.RFID_RESULT_HANDLER_MESSAGE;
                            msg.obj = buf;
                            scanHandler.sendMessage(msg);
                        }
                    }
                    continue;
                }

            }
        }

    }


}
