/*
 * Hands out at most one controller per USB channel and drives that channel's select, mode, host
 * and vbus pins. open registers a new instance in active and claims the channel's shared flag. The
 * enable methods select the channel and switch it to manual mode, Otg or vbus on. Each release
 * method writes the mode back to Auto, clears the flag and drops the instance. Every pin sequence
 * runs under the static locker, and the release paths also hold active's monitor. powerOn,
 * powerOff and isPowerOn drive dcdc_en apart from channel ownership.
 */
package com.ralvivan.iot.support.usb;

import com.ralvivan.iot.core.sync.ipc.lock.FlagLock;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 此类对外提供不同USB通道设备的控制。（目前仅支持内置USB设备select和Otg/device切换等基本功能）
 */


public class UsbControl {
    private static final String TAG = "UsbControl";
    /**
     * Maps each channel to the instance that controls it now. open and the release methods also
     * synchronize on this map, so checking, adding and removing an entry happen as one step.
     */
    private static final Map<UsbChannel, UsbControl> active = Collections.synchronizedMap(new HashMap<>());

    private final UsbChannel usbChannel;
    private static final FlagLock locker = FlagLock.create("UsbControlLocker"); // 操作连接时用
    /**
     * acquire sets this to the result of tryEnable, and nothing resets it. After a release, isHeld
     * still passes its opened check but returns false.
     */
    private boolean opened = false;

    private UsbControl(UsbChannel usbChannel) {
        this.usbChannel = usbChannel;
        Preconditions.checkArgument(!usbChannel.isEnabled());
    }

    private boolean acquire() {
        Preconditions.checkState(!opened);
        // open puts this instance into active before it calls acquire, so this check passes only
        // on that path.
        Preconditions.checkState(this == active.get(usbChannel));
        Preconditions.checkState(!usbChannel.isEnabled());
        locker.lock();
        try {
            return opened = usbChannel.tryEnable();
        } finally {
            locker.unlock();
        }
    }

    public boolean isHeld() {
        Preconditions.checkState(opened);
        boolean held = this == active.get(usbChannel);
        if (held) {
            Preconditions.checkState(usbChannel.isEnabled());
        }
        return held;
    }


    /**
     * Always throws. Control ends only through release, releaseToDevice or releaseVbusOff.
     */
    public void close() throws IllegalAccessException {
        throw new IllegalAccessException("不必/禁止主动关断Usb");
    }


    public void enableVbus() {
        Preconditions.checkState(opened);
        Preconditions.checkState(isHeld());
        Preconditions.checkState(usbChannel.isEnabled());
        locker.lock();
        try {
            // The channel is selected before the mode and vbus writes, the same select-then-access
            // order hasOtherVbusOn uses before it reads each channel's vbus.
            UsbChannel.writeChannel(usbChannel); 
            // Manual mode must be written before vbus, because VbusEnable.writeVbus reads the mode
            // and throws unless it is Manual.
            UsbMode.writeMode(UsbMode.Manual);   
            VbusEnable.writeVbus(VbusEnable.On); 
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            locker.unlock(); 
        }
    }

    /**
     * 释放控制权。
     * 此操作会使当前通道按{@code 卸载通道，USB模式恢复自动}的顺序工作
     */
    public void release() {
        Preconditions.checkState(isHeld());
        Preconditions.checkState(opened);
        Preconditions.checkState(usbChannel.isEnabled());

        synchronized (active) {
            Preconditions.checkState(this == active.get(usbChannel));
            // The entry is removed before the pin writes, so the instance is no longer held even
            // if a write throws. The finally block still clears the shared flag and frees the
            // locker.
            active.remove(usbChannel);
            locker.lock();

            try {
                UsbChannel.writeChannel(usbChannel); 
                UsbMode.writeMode(UsbMode.Auto);     
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                usbChannel.release(); 
                locker.unlock(); 
            }
        }
    }

    /**
     * 打开指定端口，打开后，此端口可用于Otg插口。
     * 此操作会使当前通道按{@code 挂载通道，转入Otg模式，USB模式为手动}的顺序工作
     */
    public void enableOtg() {
        Preconditions.checkState(opened);
        Preconditions.checkState(isHeld());
        Preconditions.checkState(usbChannel.isEnabled());
        locker.lock();

        try {
            UsbChannel.writeChannel(usbChannel);          
            UsbMode.writeMode(UsbMode.Manual);            
            HostMode.writeHostMode(HostMode.Otg);         
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            locker.unlock(); 
        }
    }

    /**
     * 释放控制权。（切回设备模式）
     * 此操作会使当前通道按{@code 卸载通道，转入设备模式，USB模式恢复自动}的顺序工作
     */
    public void releaseToDevice() {
        Preconditions.checkState(isHeld());
        Preconditions.checkState(opened);
        Preconditions.checkState(usbChannel.isEnabled());
        synchronized (active) {
            Preconditions.checkState(this == active.get(usbChannel));
            active.remove(usbChannel);
            locker.lock(); 

            try {
                // hasOtherVbusOn moves the channel select while it probes, so this channel is
                // selected again below. The host pin returns to Device only when no other
                // channel's vbus reads On. For example, releasing channel1 while channel3's vbus
                // reads On leaves the host pin as it was.
                if (!hasOtherVbusOn(usbChannel)) {
                    HostMode.writeHostMode(HostMode.Device); 
                }
                UsbChannel.writeChannel(usbChannel);       
                UsbMode.writeMode(UsbMode.Auto);           
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                usbChannel.release(); 
                locker.unlock(); 
            }
        }
    }

    /**
     * 开启usb通道供电
     * 此操作会使当前通道按{@code 挂载通道，转入Otg模式，USB模式为手动，vbus处于开启状态}的顺序工作
     */
    public void enableOtgVbus() {
        Preconditions.checkState(opened);
        Preconditions.checkState(isHeld());
        Preconditions.checkState(usbChannel.isEnabled());
        locker.lock();
        try {
            UsbChannel.writeChannel(usbChannel);           
            HostMode.writeHostMode(HostMode.Otg);          
            UsbMode.writeMode(UsbMode.Manual);             
            VbusEnable.writeVbus(VbusEnable.On);           
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            locker.unlock(); 
        }
    }

    /**
     * 关闭并释放控制权。
     * 此操作会使当前通道按{@code 卸载通道，转入设备模式，vbus处于关闭状态，USB模式恢复自动}的顺序工作
     */
    public void releaseVbusOff() {
        Preconditions.checkState(isHeld());
        Preconditions.checkState(opened);
        Preconditions.checkState(usbChannel.isEnabled());

        synchronized (active) {
            Preconditions.checkState(this == active.get(usbChannel));
            active.remove(usbChannel);
            locker.lock(); 

            try {
                if (!hasOtherVbusOn(usbChannel)) {
                    HostMode.writeHostMode(HostMode.Device); 
                }
                UsbChannel.writeChannel(usbChannel);       
                // Vbus is switched off before the mode returns to Auto, because writeVbus throws
                // once the mode is no longer Manual.
                VbusEnable.writeVbus(VbusEnable.Off);      
                UsbMode.writeMode(UsbMode.Auto);           
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                usbChannel.release(); 
                locker.unlock(); 
            }
        }
    }

    /**
     * Checks the other three channels in enum order by writing each one into the channel select
     * and reading its vbus. It stops at the first On and leaves the select on the last channel
     * probed.
     */
    private boolean hasOtherVbusOn(final UsbChannel useChannel) throws IOException {
        for (UsbChannel u : UsbChannel.values()) {
            if (u == useChannel) continue;
            UsbChannel.writeChannel(u);
            if (VbusEnable.On == VbusEnable.readVbus()) return true;
        }
        return false;
    }


    /**
     * 请求控制UsbControl设备
     */
    public static synchronized UsbControl open(ChannelId channelId) {
        final UsbChannel usbChannel;

        Preconditions.checkArgument(channelId != null, "channel cannot be null");
        usbChannel = channelId.usbChannel;

        synchronized (active) {
            // Returns null, not an exception, when this class already has a controller for the
            // channel.
            if (active.get(usbChannel) != null) return null;
            // Also returns null when another process currently holds the channel.
            if (usbChannel.isEnabled()) return null;
            final UsbControl usbControl = new UsbControl(usbChannel);
            active.put(usbChannel, usbControl);
            // If tryEnable finds the shared flag already taken, the entry just added is removed so
            // that a later open can try again.
            if (usbControl.acquire()) {
                return usbControl;
            } else {
                active.remove(usbChannel);
                return null;
            }
        }
    }

    public static final void powerOn() {
        try {
            DcdcEnable.writeState(DcdcEnable.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static final void powerOff() {
        try {
            DcdcEnable.writeState(DcdcEnable.Off);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Text other than "1" or "0" on the pin surfaces as an IllegalStateException from readState.
     * An IOException is wrapped in a RuntimeException.
     */
    public static final boolean isPowerOn() {
        try {
            return DcdcEnable.On == DcdcEnable.readState();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Public handle for a channel. Each constant wraps the package-private UsbChannel of the same
     * name, the reverse of UsbChannel.toChannelId.
     */
    public enum ChannelId { 
        channel0(UsbChannel.channel0), channel1(UsbChannel.channel1), channel2(UsbChannel.channel2), channel3(UsbChannel.channel3),;

        private final UsbChannel usbChannel;

        ChannelId(UsbChannel usbChannel) {
            this.usbChannel = usbChannel;
        }

    }
}
