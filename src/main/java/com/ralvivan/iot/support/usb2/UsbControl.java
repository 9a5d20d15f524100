/*
 * Switches the USB port between forced host mode and automatic device mode by writing the channel,
 * mode and host registers in a fixed order. setOtgMode selects channel2, then manual mode, then
 * host. setDeviceMode first probes VBUS on the other channels; only if none is on does it drop
 * host mode, then it restores channel2 and automatic mode. The mode methods print and swallow I/O
 * errors, while the DC/DC methods wrap them in RuntimeException.
 */
package com.ralvivan.iot.support.usb2;

import java.io.IOException;

public class UsbControl {

    /**
     * 依次切换到其他通道，检查是否有通道的VBUS已开启
     */
    private static boolean isOtherChannelOn(UsbChannel curChannel) throws IOException {
        for (UsbChannel usbChannel : UsbChannel.values()) {
            if (usbChannel != curChannel) {
                UsbChannel.writeChannel(usbChannel);
                if (UsbVbusState.readVbus() == UsbVbusState.On)
                    return true;
            }
        }
        return false;
    }

    /**
     * 选定某一USB通道，强制主机模式
     */
    public static void setOtgMode() {
        try {
            UsbChannel.writeChannel(UsbChannel.channel2);
            UsbModeSwitch.writeMode(UsbModeSwitch.Manual);
            UsbHostMode.writeHost(UsbHostMode.Otg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选定某一USB通道，切换设备模式
     */
    public static void setDeviceMode() {
        try {
            boolean flag = isOtherChannelOn(UsbChannel.channel2);
            if (!flag)
                UsbHostMode.writeHost(UsbHostMode.Device);
            // Runs after the probe because isOtherChannelOn leaves a different channel selected.
            UsbChannel.writeChannel(UsbChannel.channel2);
            UsbModeSwitch.writeMode(UsbModeSwitch.Auto);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static final String TAG = "UsbControl";
    /**
     * 选择通道easy版
     */
    public enum UsbChannelSelect {
        channel0(UsbChannel.channel0), channel1(UsbChannel.channel1), channel2(UsbChannel.channel2), channel3(UsbChannel.channel3);

        private final UsbChannel channel;

        UsbChannelSelect(UsbChannel channel) {
            this.channel = channel;
        }
    }

    /**
     * 打开DC/DC
     */
    public final static void enableDcdc() {
        try {
            UsbDcdcState.writeDcdc(UsbDcdcState.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 关闭DC/DC
     */
    public final static void disableDcdc() {
        try {
            UsbDcdcState.writeDcdc(UsbDcdcState.Off);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 读取当前DC/DC是否开启
     */
    public final static boolean isDcdcOn() {
        try {
            return UsbDcdcState.On == UsbDcdcState.readDcdc();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
