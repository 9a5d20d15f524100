/*
 * Switches the USB port between host and device roles and controls the dcdc enable line, by
 * writing to the channel, mode, host and dcdc_en pin nodes. enableHost and enableDevice print any
 * IOException and return normally. The dcdc methods instead wrap it in RuntimeException.
 */
package com.ralvivan.iot.support.usb3;

import java.io.IOException;

public class UsbControl {

    public static enum ChannelId {

        channel0(UsbChannel.channel0),
        channel1(UsbChannel.channel1),
        channel2(UsbChannel.channel2),
        channel3(UsbChannel.channel3);

        private final UsbChannel channel;

        ChannelId(UsbChannel channel) {
            this.channel = channel;
        }
    }

    private static final String TAG = "UsbControl";

    public static void enableHost() {
        try {
            UsbChannel.write(UsbChannel.channel2);
            UsbMode.write(UsbMode.Manual);
            HostMode.write(HostMode.Otg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void enableDevice() {
        try {
            // The host node is set to Device only when no other channel shows vbus_en on. Probing
            // rewrites the channel selection, so channel2 is written again afterwards.
            if (!hasOtherChannelOn(UsbChannel.channel2)) {
                HostMode.write(HostMode.Device);
            }
            UsbChannel.write(UsbChannel.channel2);
            UsbMode.write(UsbMode.Auto);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean hasOtherChannelOn(UsbChannel usbChannel) throws IOException {
        // Selects channel0, channel1 and channel3 in turn and reads vbus_en after each. It stops
        // at the first On, leaving that channel selected.
        for (UsbChannel ucs : UsbChannel.values()) {
            if (ucs == usbChannel) continue;
            UsbChannel.write(ucs);
            if (VbusState.read() == VbusState.On) {
                return true;
            }
        }
        return false;
    }

    /**
     * dcdc enable
     */
    public static final void enableDcdc() {
        try {
            DcdcEnable.write(DcdcEnable.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * dcdc disable
     */
    public static final void disableDcdc() {
        try {
            DcdcEnable.write(DcdcEnable.Off);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * dcdc state
     * return true if dcdc is on.
     */
    public static final boolean isDcdcOn() {
        try {
            // Unknown node content surfaces as IllegalStateException from read, not as
            // RuntimeException.
            return DcdcEnable.On == DcdcEnable.read();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
