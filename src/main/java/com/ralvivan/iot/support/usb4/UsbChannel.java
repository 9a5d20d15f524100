package com.ralvivan.iot.support.usb4;

import com.ralvivan.iot.common.ipc.shared.counter.UseCounter;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;

/**
 * USB通道
 * usb通道有四个，即
 * {@link #channel0},{@link #channel1},{@link #channel2},{@link #channel3}
 * <p>
 * 要使用哪个USB通道，调用{@link #writeChannel(UsbChannel)},先指定通道
 * <p>
 * 使用{@link #readChannel()}获取当前全局指定的channel
 */
enum UsbChannel {
    channel0("1"),//
    channel1("2"),//
    channel2("3"),//
    channel3("4");

    private final String value;
    private final UseCounter pin;

    /**
     * The value is the exact text written to and compared against the channel pin file.
     */
    UsbChannel(String valueForWrite) {
        value = valueForWrite;
        // Each channel has its own shared flag named after its digit, for example
        // "Pin.UsbChannel.3".
        this.pin = UseCounter.create(UseCounter.StorageLocation.Data2, "Pin.UsbChannel." + value);
    }

    /**
     * UsbChannel转换为UsbChannelId
     */
    public final UsbControl.UsbChannelId toChannelId() {
        switch (this) {
            case channel0:
                return UsbControl.UsbChannelId.channel0;
            case channel1:
                return UsbControl.UsbChannelId.channel1;
            case channel2:
                return UsbControl.UsbChannelId.channel2;
            case channel3:
                return UsbControl.UsbChannelId.channel3;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * 一次性获取，只有在没被占用的情况下设置标志，acquire()成功
     */
    boolean acquire() {
        // 这时，一定没有被acquire，且没有激活
        Preconditions.checkState(pin.localCount() == 0);
        pin.fileCounter().lock();
        try {
            if (pin.fileCounter().globalCount() - pin.localCount() > 0) {
                return false;
            }
            pin.fileCounter().increase();
        } finally {
            pin.fileCounter().unlock();
        }
        return true;
    }

    /**
     * 是否已完成acquire()过程
     *
     * @see #acquire()
     */
    boolean isActive() {
        // The shared value is only ever 0 or 1; anything else fails the state check.
        int act = value();
        Preconditions.checkState(act == 0 || act == 1);
        return act == 1;
    }

    boolean isBusy() {
        return value() - pin.localCount() > 0;
    }

    /**
     * The flag's value across processes, read under its lock.
     */
    private int value() {
        pin.fileCounter().lock();
        try {
            return pin.fileCounter().globalCount();
        } finally {
            pin.fileCounter().unlock();
        }
    }

    /**
     * Called on release: it clears the shared flag set by acquire, so the channel reads as
     * inactive again.
     */
    void deactivate() {
        Preconditions.checkState(pin.localCount() == 1);
        pin.fileCounter().lock();
        try {
            Preconditions.checkState(pin.fileCounter().globalCount() - pin.localCount() == 0);
            Preconditions.checkState(pin.fileCounter().globalCount() == 1);
            pin.fileCounter().decrease();
        } finally {
            pin.fileCounter().unlock();
        }
    }

    /**
     * pin脚方法。 指定usb通道 。 只能为{@link UsbChannel}类型的值
     *
     * @see #readChannel()
     * @see UsbChannel
     */
    static void writeChannel(UsbChannel usbChannel) throws IOException {
        // The channel pin selects which channel the later mode, vbus and host writes apply to.
        PinIo.writePin(UsbPin.channel.read(), usbChannel.value);
    }

    /**
     * pin脚方法。 读取当前指定的usb通道 。 在{@link UsbChannel}类型中才有值
     *
     * @see #writeChannel(UsbChannel)
     * @see UsbChannel
     */
    static UsbChannel readChannel() throws IOException {
        String result = PinIo.readPin(UsbPin.channel.read());
        // Trimming drops the trailing newline that sysfs files usually carry.
        result = result.trim();
        if (result.equals(UsbChannel.channel0.value)) {
            return UsbChannel.channel0;
        } else if (result.equals(UsbChannel.channel1.value)) {
            return UsbChannel.channel1;
        } else if (result.equals(UsbChannel.channel2.value)) {
            return UsbChannel.channel2;
        } else if (result.equals(UsbChannel.channel3.value)) {
            return UsbChannel.channel3;
        } else {
            // Any content other than "1" to "4" is treated as a hardware state error, not mapped
            // to a default.
            throw new IllegalStateException("usb channel unknown content:" + result);
        }
    }


}
