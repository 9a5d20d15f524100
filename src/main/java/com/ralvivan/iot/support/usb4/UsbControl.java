/*
 * Hands out one controller per USB channel and drives that channel's pins through it. The static
 * acquire first registers a new controller in the process-wide map, then claims the channel's
 * cross-process flag via open; a null result means one of these steps was refused. Each power or
 * OTG method first rewrites the channel pin so that the following mode, host and vbus writes land
 * on that channel, all under the named lock. The release methods drop the map entry, put the mode
 * pin back to Auto and clear the flag, after which acquire can hand the channel out again.
 */
package com.ralvivan.iot.support.usb4;

import com.ralvivan.iot.core.base.util.lock.FlagLock;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * USB通道控制
 * <p>
 * 使用指南:
 * 1. 指定USB通道,访问{@link #acquire(UsbChannelId)}指定要使用的USB通道
 * 2. 检查指定USB通道是否成功,仅当{@link #acquire(UsbChannelId)}返回非{@code null}才能进行下一步操作.
 * <p>
 * 3. 使用之后必须释放,访问{@link #release()}释放USB通道
 */
public class UsbControl {
    private final static String LOG_TAG = "UsbControl";
    /**
     * 保存各通道当前的controller
     */
    private final static Map<UsbChannel, UsbControl> controllers = Collections.synchronizedMap(new HashMap<UsbChannel, UsbControl>());

    /**
     * Held around each multi-pin sequence below, whose later writes depend on the channel pin
     * staying as it was just written.
     */
    private final static FlagLock lock = FlagLock.createLock("UsbControlLocker");


    private UsbControl(UsbChannel channel) {
        this.channel = channel;
        // Requires the channel's shared flag to read 0 at the moment the controller is built.
        Preconditions.checkArgument(!channel.isActive());

    }

    private final UsbChannel channel;
    /**
     * Set only by open; every public operation below checks that it is true.
     */
    private boolean active = false;

    /**
     * 成功返回{@code true}并且已经设置状态
     */
    private boolean open() {
        Preconditions.checkState(!active);
        // acquire puts this controller in the map before calling open, so this check holds on that
        // path.
        Preconditions.checkState(this == controllers.get(channel));
        Preconditions.checkState(!channel.isActive());
        lock.acquire();
        try {
            // channel.acquire() returns false when another process already holds the flag; active
            // then stays false and acquire drops the map entry.
            active = channel.acquire();
            return active;
        } finally {
            lock.release();
        }
    }

    /**
     * 当前生效的controller刚好是否指向自己
     * 即 当前"我"拥有的通道是否与"我"指定的通道一致
     *
     * @return true 表示"没变", false表示"已变"
     */
    public boolean isOwner() {
        // 当所有基本状态都满足时,才能进入判断主逻辑
        Preconditions.checkState(this.active);
        // 主逻辑
        boolean result = this == controllers.get(channel);
        // 根据结果,确认一部分状态
        if (result == true) {
            // When this controller is the registered one, the shared flag must read 1, so a
            // mismatch throws instead of returning true.
            Preconditions.checkState(channel.isActive() == true);
        }
        return result;
    }

    /**
     * 禁止主动关断Usb,总是抛出异常
     */
    public void disable() throws IllegalAccessException {
        // Always throws; power is switched through powerOn, powerOff or releaseAndPowerOff
        // instead.
        throw new IllegalAccessException("不必/禁止主动关断Usb");
    }

    /**
     * 关闭USB供电
     */
    void powerOff() {
        Preconditions.checkState(this.active);
        Preconditions.checkState(isOwner());
        Preconditions.checkState(channel.isActive());
        lock.acquire();
        try {
            // Channel pin first, then Manual mode, then vbus: writeVbus reads the mode pin and
            // throws unless it is Manual, so swapping the last two writes would fail whenever the
            // mode was Auto.
            UsbChannel.writeChannel(channel);
            UsbModeSelect.writeMode(UsbModeSelect.Manual);
            VbusState.writeVbus(VbusState.Off);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from any pin becomes an unchecked RuntimeException, and the finally
            // block still releases the lock.
            throw new RuntimeException(e);
        } finally {
            lock.release();
        }
    }

    /**
     * USB上电
     */
    public void powerOn() {
        Preconditions.checkState(this.active);
        Preconditions.checkState(isOwner());
        Preconditions.checkState(channel.isActive());
        lock.acquire();
        try {
            UsbChannel.writeChannel(channel);
            UsbModeSelect.writeMode(UsbModeSelect.Manual);
            VbusState.writeVbus(VbusState.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.release();
        }
    }


    /**
     * 释放通道,并恢复为Auto模式
     */
    public void release() {
        Preconditions.checkState(isOwner());
        Preconditions.checkState(this.active == true);
        Preconditions.checkState(channel.isActive() == true);
        // Holding the map's monitor keeps acquire, which also synchronizes on it, from registering
        // a new controller for this channel partway through the release.
        synchronized (controllers) {
            Preconditions.checkState(this == controllers.get(channel));

            // The entry is removed before the hardware writes; even if they fail, deactivate in
            // finally clears the flag so the channel can be acquired again.
            controllers.remove(channel);
            // 硬件逻辑
            lock.acquire();
            try {
                // Only the channel and mode pins are written; the vbus and host pins keep their
                // values, unlike in releaseAndPowerOff.
                UsbChannel.writeChannel(channel);
                UsbModeSelect.writeMode(UsbModeSelect.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                channel.deactivate();
                lock.release();
            }
        }
    }

    /**
     * Selects the channel, sets the host pin to Otg and the mode to Manual, and leaves vbus
     * untouched; enableOtgPower adds the vbus write.
     */
    public void enableOtg() {
        Preconditions.checkState(this.active);
        Preconditions.checkState(isOwner());
        Preconditions.checkState(channel.isActive());
        lock.acquire();
        try {
            UsbChannel.writeChannel(channel);
            UsbHostMode.writeHostMode(UsbHostMode.Otg);
            UsbModeSelect.writeMode(UsbModeSelect.Manual);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.release();
        }
    }

    /**
     * 释放
     */

    public void releaseToDevice() {
        Preconditions.checkState(isOwner());
        Preconditions.checkState(this.active == true);
        Preconditions.checkState(channel.isActive() == true);
        synchronized (controllers) {
            Preconditions.checkState(this == controllers.get(channel));

            controllers.remove(channel);
            // 硬件逻辑
            lock.acquire();
            try {
                // 若其他通道的vbus_en为1,则不需要操作host
                if (hasOtherVbusOn(channel) == false)
                    UsbHostMode.writeHostMode(UsbHostMode.Device);
                // hasOtherVbusOn may leave the channel pin on another channel, so this channel is
                // selected again before the mode write.
                UsbChannel.writeChannel(channel);
                UsbModeSelect.writeMode(UsbModeSelect.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                channel.deactivate();
                lock.release();
            }
        }
    }

    /**
     * 使能otg电源
     */
    public void enableOtgPower() {
        Preconditions.checkState(this.active);
        Preconditions.checkState(isOwner());
        Preconditions.checkState(channel.isActive());
        lock.acquire();
        try {
            UsbChannel.writeChannel(channel);
            UsbHostMode.writeHostMode(UsbHostMode.Otg);
            UsbModeSelect.writeMode(UsbModeSelect.Manual);
            // vbus On comes after Manual mode for the same reason as in powerOff.
            VbusState.writeVbus(VbusState.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            lock.release();
        }
    }


    /**
     * 释放使能：device,power off
     */

    public void releaseAndPowerOff() {
        final UsbChannel channel = this.channel;
        Preconditions.checkState(isOwner());
        Preconditions.checkState(this.active == true);
        Preconditions.checkState(channel.isActive() == true);
        synchronized (controllers) {
            Preconditions.checkState(this == controllers.get(channel));

            controllers.remove(channel);
            // 硬件逻辑
            lock.acquire();
            try {
                // 若其他通道的vbus_en为1,则不需要操作host
                if (hasOtherVbusOn(channel) == false)
                    UsbHostMode.writeHostMode(UsbHostMode.Device);
                UsbChannel.writeChannel(channel);
                // vbus Off must be written while the mode is still Manual; writing Auto first
                // would make writeVbus throw.
                VbusState.writeVbus(VbusState.Off);
                UsbModeSelect.writeMode(UsbModeSelect.Auto);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                channel.deactivate();
                lock.release();
            }
        }
    }

    /**
     * Checks the other channels one at a time by selecting each on the channel pin and reading its
     * vbus, stopping at the first On. For example, releasing channel1 checks channel0 and then
     * channel2; if channel2 reads On, it returns true with the channel pin left at "3", and
     * channel3 is never read.
     */
    private boolean hasOtherVbusOn(UsbChannel channel) throws IOException {
        for (UsbChannel ch : UsbChannel.values()) {
            if (ch == channel)
                continue;
            UsbChannel.writeChannel(ch);
            if (VbusState.readVbus() == VbusState.On) {
                return true;
            }
        }
        return false;
    }


    /**
     * 与{@link #release()} 配合使用,保证对指定UsbChannel操作的独占性
     * <p>
     * 若该通道已被占用或占用失败,返回{@code null}
     * <p>
     * 多线程时,需要特别注意{@link #acquire(UsbChannelId)}和{@link #isOwner()}的区别。
     *
     * @see UsbControl
     */
    public static synchronized UsbControl acquire(UsbChannelId channelId) {
        Preconditions.checkArgument(channelId != null, "channel cannot be null");
        final UsbChannel channel = channelId.channel;
        synchronized (controllers) {
            final UsbControl referenceController = controllers.get(channel);
            // An existing entry means this process already holds the channel, so null is returned
            // without touching the shared flag.
            if (referenceController != null) {
                return null;
            } else {
                final UsbControl controller = new UsbControl(channel);
                // The controller is registered before open because open checks that the map points
                // at it.
                controllers.put(channel, controller);
                if (controller.open() == true) {
                    return controller;
                } else {
                    // open failed because another process holds the flag, so the entry is removed
                    // and a later acquire can try again.
                    controllers.remove(channel);
                    return null;
                }
            }
        }
    }

    /**
     * The DC-DC methods write or read the dcdc_en pin directly, with no controller, no lock and no
     * channel select.
     */
    public final static void enableDcdc() {
        try {
            UsbDcdcState.writeState(UsbDcdcState.On);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public final static void disableDcdc() {
        try {
            UsbDcdcState.writeState(UsbDcdcState.Off);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static final boolean isDcdcOn() {
        try {
            UsbDcdcState state = UsbDcdcState.readState();
            return UsbDcdcState.On == state;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * controller的id标识
     */
    public enum UsbChannelId {
        /**
         * Public handles mapping one-to-one onto the package-private UsbChannel values, so callers
         * outside the package can name a channel.
         */
        channel0(UsbChannel.channel0),//
        channel1(UsbChannel.channel1),//
        channel2(UsbChannel.channel2),//
        channel3(UsbChannel.channel3);


        private final UsbChannel channel;

        UsbChannelId(UsbChannel usbChannel) {
            channel = usbChannel;
        }
    }

}
