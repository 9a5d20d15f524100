/*
 * Maps the four USB channels to the channel pin node's content, from channel0 as "1" to channel3
 * as "4", and converts each to its public UsbControl.ChannelId.
 */
package com.ralvivan.iot.support.usb3;

import java.io.IOException;

enum UsbChannel {
    channel0("1"),
    channel1("2"),
    channel2("3"),
    channel3("4");

    private final String value;

    UsbChannel(String value) {
        this.value = value;
    }

    public final UsbControl.ChannelId toChannelId() {
        switch (this) {
            case channel0:
                return UsbControl.ChannelId.channel0;
            case channel1:
                return UsbControl.ChannelId.channel1;
            case channel2:
                return UsbControl.ChannelId.channel2;
            case channel3:
                return UsbControl.ChannelId.channel3;
        }
        // Java needs a statement after the switch; with every constant covered, it is not reached.
        throw new IllegalStateException();
    }

    static void write(UsbChannel usbChannel) throws IOException {
        PinFile.writePin(UsbPin.channel.read(), usbChannel.value);
    }

    static UsbChannel read() throws IOException {
        // The value is trimmed and mapped back, so a node reading "3" gives channel2; any other
        // content throws IllegalStateException.
        String v = PinFile.readPin(UsbPin.channel.read()).trim();
        if (v.equals(channel0.value)) return channel0;
        if (v.equals(channel1.value)) return channel1;
        if (v.equals(channel2.value)) return channel2;
        if (v.equals(channel3.value)) return channel3;
        throw new IllegalStateException("usb channel unknown content:" + v);
    }

}
