/*
 * Names the four USB channels. Each one has the text ("1" to "4") written to or read from the
 * channel pin, and a shared flag that marks the channel as claimed. tryEnable and release set and
 * clear that flag under its shared lock, while isEnabled and isBusy only read it. UsbControl calls
 * these methods around its pin sequences, and toChannelId maps a channel to the public
 * UsbControl.ChannelId.
 */
package com.ralvivan.iot.support.usb;

import com.ralvivan.iot.core.sync.ipc.flag.SharedFlag;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;

/**
 * USB通道。
 */
enum UsbChannel {
    channel0("1"), channel1("2"), channel2("3"), channel3("4");

    private final String                           value;
    private final SharedFlag   state;

    UsbChannel(String value) {
        this.value = value;
        // Each constant owns a flag named from its text. For example, channel2 uses
        // "Pin.UsbChannel.3" in area Data2.
        this.state = SharedFlag.create(SharedFlag.Area.Data2, "Pin.UsbChannel." + value);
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
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * 试看是否可以启用此USB通道。
     *
     * @return 如果通道启用成功，返回true；否则返回false（启用失败，即意味通道已被其它通道或其它实例占用）。
     */
    boolean tryEnable() {
        // The local count must be zero. The shared busy count and value are then tested and set as
        // one step under the shared lock, so two callers cannot both find the channel free.
        Preconditions.checkState(state.localCount() == 0);
        state.shared().lock();
        try {
            if (state.shared().busyCount() > 0 || state.shared().value() != 0) return false;
            state.shared().set();
        } finally {
            state.shared().unlock();
        }
        return true;
    }

    /**
     * USB通道是否已启用（无论是被何实例启用的）。
     *
     * @return 如果此USB通道已启用（意味着已被占用），返回true；否则返回false。
     */
    boolean isEnabled() {
        int flag = state.shared().value();
        // A flag value other than 0 or 1 throws instead of being read as enabled.
        Preconditions.checkState(flag == 0 || flag == 1);
        return flag == 1;
    }

    boolean isBusy() {
        int busy = state.shared().busyCount();
        return busy > 0;
    }

    /**
     * 释放此USB通道，释放后，此USB通道可供其它实例占用。
     */
    void release() {
        // Mirrors tryEnable. The local count must be 1, and the shared flag must be set and not
        // busy before it is cleared.
        Preconditions.checkState(state.localCount() == 1);
        state.shared().lock();
        try {
            Preconditions.checkState(state.shared().busyCount() == 0);
            Preconditions.checkState(state.shared().value() == 1);
            state.shared().clear();
        } finally {state.shared().unlock();}
    }

    static void writeChannel(UsbChannel channel) throws IOException {
        PinIo.writePin(UsbPin.channel.getValue(), channel.value);
    }

    static UsbChannel readChannel() throws IOException {
        String value = PinIo.readPin(UsbPin.channel.getValue()).trim();
        if (value.equals(channel0.value)) {
            return channel0;
        } else if (value.equals(channel1.value)) {
            return channel1;
        } else if (value.equals(channel2.value)) {
            return channel2;
        } else if (value.equals(channel3.value)) {
            return channel3;
        } else {
            throw new IllegalStateException("usb channel unknown content:" + value);
        }
    }
}
