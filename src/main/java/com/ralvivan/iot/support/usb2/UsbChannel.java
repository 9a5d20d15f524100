/*
 * Encodes the four values of the USB channel selector register, 1 to 4 for channel0 to channel3,
 * and reads or writes that register through PinFileIo at the channel pin's path.
 */
package com.ralvivan.iot.support.usb2;

import java.io.IOException;

/**
 * USB通道引脚取值
 */
enum UsbChannel {
    /**
     * usb_channel寄存器的不同取值
     */
    channel0("1"), channel1("2"), channel2("3"), channel3("4");

    private final String value;

    /**
     * 转换为 {@link UsbControl.UsbChannelSelect}
     */
    public final UsbControl.UsbChannelSelect toChannelSelect() {
        // Maps each constant to the UsbChannelSelect constant of the same name; the trailing throw
        // is reached only for a constant the switch does not list.
        switch (this) {
            case channel0:
                return UsbControl.UsbChannelSelect.channel0;
            case channel1:
                return UsbControl.UsbChannelSelect.channel1;
            case channel2:
                return UsbControl.UsbChannelSelect.channel2;
            case channel3:
                return UsbControl.UsbChannelSelect.channel3;
        }
        throw new IllegalStateException();
    }

    private UsbChannel(String value) {
        this.value = value;
    }

    static void writeChannel(UsbChannel channel) throws IOException {
        PinFileIo.writePin(UsbPin.channel.getValue(), channel.value);
    }

    static UsbChannel readChannel() throws IOException {
        // Trimming drops a trailing newline in the file; any value other than 1 to 4 throws
        // IllegalStateException.
        String content = PinFileIo.readPin(UsbPin.channel.getValue()).trim();
        if (content.equals(channel0.value)) {
            return channel0;
        }
        if (content.equals(channel1.value)) {
            return channel1;
        }
        if (content.equals(channel2.value)) {
            return channel2;
        }
        if (content.equals(channel3.value)) {
            return channel3;
        }
        throw new IllegalStateException("usb channel unknown content:" + content);
    }


}
