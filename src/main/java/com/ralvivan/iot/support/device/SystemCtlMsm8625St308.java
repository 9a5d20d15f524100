/*
 * Controls power and serial ports of an MSM8625-based device by shelling out to write "on" or
 * "off" into control nodes. PowerControl and Pin wrap those nodes. PowerGroup states which pin
 * modes the UHF module needs and when its state counts as active, and its StateTable fills a
 * shared device-to-device conflict matrix. The Components object hands out RF, gun, RS485 and
 * laser modules whose open and start methods switch the same nodes, several of them sharing
 * VBAT_EN, UART3_3V3_EN and pin 130, so closing one module can leave power that another still
 * needs. The network card sequence enforces a minimum gap after each close, tracked in a static
 * timestamp.
 */
package com.ralvivan.iot.support.device;

import android.content.Context;
import android.os.SystemClock;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.ReaderBase;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.ShellCommander;
import com.ralvivan.iot.support.device2.SystemProperties;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPortOpener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class SystemCtlMsm8625St308 extends SystemControl {
    private static final String TAG = "SystemCtlMSM8625_St308_OldSt907V1";

    /**
     * 电源控制节点,写on开启,写off关闭
     */
    private enum PowerControl implements PowerNode, PowerNode.PowerSwitch, PowerNode.PowerReader {

        /**
         * Battery rail: switched on by init, enableVbat, the RS485 open and the gun setModel, and
         * switched off only by the gun release.
         */
        VBAT_EN("/proc/vbat_en"),

        /**
         * Switched on by the RS485 open and, on ST907, by the RF start; switched off by the RS485
         * close and, on ST907, by the RF stop.
         */
        UART3_3V3_EN("/proc/uart3_3v3_en"),

        GPIO80_CTL("/proc/gpio80_ctl");

        private final String path;

        @Override
        public String getPath() {
            return path;
        }

        PowerControl(String path) {
            // The path is passed through SystemProperties.devicePath once, when the constant is
            // created, and reused for every read and write afterwards.
            this.path = SystemProperties.devicePath(path);
        }

        @Override
        public Boolean readState() {
            return isSwitchOn(getPath());
        }

        @Override
        public void setPower(boolean isOn) {

            if (isOn) {
                // Each change runs one shell command that redirects the word on or off into the
                // node, so the write is done by the shell, not by Java file I/O.
                ShellCommander.runDeviceCommand("echo on > " + getPath());
            } else {
                ShellCommander.runDeviceCommand("echo off > " + getPath());
            }
        }
    }

    /**
     * GPIO and USB DC control nodes whose combined readings decide which PowerGroup is active;
     * they are written the same way as PowerControl.
     */
    private enum Pin implements PowerNode, PowerNode.PowerSwitch, PowerNode.PowerReader {
        Pin7("/proc/gpio7_ctl"),
        Pin76("/proc/gpio76_ctl"),
        Pin77("/proc/gpio77_ctl"),
        Pin127("/proc/gpio127_ctl"),
        Pin129("/proc/gpio129_ctl"),
        Pin130("/proc/gpio130_ctl"),
        PinUsbDcEn("/proc/usb_dc_en");
        private final String path;

        Pin(String path) {
            this.path = SystemProperties.devicePath(path);
        }

        @Override
        public String getPath() {
            return path;
        }



        @Override
        public Boolean readState() {
            return isSwitchOn(getPath());


        }

        @Override
        public void setPower(boolean isOn) {
            if (isOn)

            {
                ShellCommander.runDeviceCommand("echo on > " + getPath());
            } else

            {
                ShellCommander.runDeviceCommand("echo off > " + getPath());
            }
        }
    }

    private enum TtyPort {
        /**
         * Serial device nodes: ttyMSM2 is named by the RF module, the gun port and the RS485 port,
         * while ttyMSM0 serves only the laser meter.
         */
        ttyMSM0("/dev/ttyMSM0"), ttyMSM2("/dev/ttyMSM2");

        TtyPort(String path) {
            this.path = SystemProperties.devicePath(path);
        }

        public String getPath() {
            return path;
        }


        private final String path;

    }

    private enum PowerGroup {
        /**
         * Constructor arguments come in the order gpio7, gpio127, gpio130, gpio76, usbDc, gpio129,
         * gpio77, which is not the Pin order. So Uhf sets pins 7, 130, 129 and 77 to ALWAYS, pins
         * 127 and 76 to INVERTED, and the USB DC enable to NORMAL.
         */
        Uhf(DeviceType.Uhf,
                PowerNode.PowerMode.ALWAYS,
                PowerNode.PowerMode.INVERTED,
                PowerNode.PowerMode.ALWAYS,
                PowerNode.PowerMode.INVERTED,
                PowerNode.PowerMode.NORMAL,
                PowerNode.PowerMode.ALWAYS,
                PowerNode.PowerMode.ALWAYS);
        /**
         * Holds one mode per Pin, filled completely by the constructor, so get never returns null
         * for a Pin key.
         */
        private final Map<Pin, PowerNode.PowerMode> pinStates;
        private final DeviceType device;

        PowerGroup(DeviceType device,
                   PowerNode.PowerMode gpio7Logic,
                   PowerNode.PowerMode gpio127Logic,
                   PowerNode.PowerMode gpio130Logic,
                   PowerNode.PowerMode gpio76Logic,
                   PowerNode.PowerMode usbDCLogic,
                   PowerNode.PowerMode gpio129Logic,
                   PowerNode.PowerMode gpio77Logic) {
            this.pinStates = new HashMap<>();
            this.device = device;
            pinStates.put(Pin.Pin7, gpio7Logic);
            pinStates.put(Pin.Pin76, gpio76Logic);
            pinStates.put(Pin.Pin77, gpio77Logic);
            pinStates.put(Pin.Pin127, gpio127Logic);
            pinStates.put(Pin.Pin129, gpio129Logic);
            pinStates.put(Pin.Pin130, gpio130Logic);
            pinStates.put(Pin.PinUsbDcEn, usbDCLogic);
            // The seven puts use distinct keys, so this throws only if Pin gains a constant that
            // the constructor does not map.
            if (pinStates.size() != Pin.values().length)
                throw new IllegalArgumentException();
        }

        /**
         * Returns true only when each pin's mode accepts that pin's reading through
         * PowerMode.apply; evaluation stops at the first pin that fails.
         */
        private boolean matchesAll(boolean gpio7,
                                   boolean gpio76,
                                   boolean gpio77,
                                   boolean gpio127,
                                   boolean gpio129,
                                   boolean gpio130,
                                   boolean usbDcEn) {
            return
                    this.pinStates.get(Pin.Pin7).apply(gpio7)
                            &&
                            this.pinStates.get(Pin.Pin76).apply(gpio76)
                            &&
                            this.pinStates.get(Pin.Pin77).apply(gpio77)
                            &&
                            this.pinStates.get(Pin.Pin127).apply(gpio127)
                            &&
                            this.pinStates.get(Pin.Pin129).apply(gpio129)
                            &&
                            this.pinStates.get(Pin.Pin130).apply(gpio130)
                            &&
                            this.pinStates.get(Pin.PinUsbDcEn).apply(usbDcEn)

                    ;

        }

        private boolean conflictsWith(PowerGroup other) {
            // The matrix holds a row for every DeviceType, so the row lookup is not null. A
            // missing column counts as no conflict, a stored true yields false here, and a stored
            // false yields true.
            Boolean shouldConflict = StateTable
                    .buildStateMatrix()
                    .get(this.device)
                    .get(other.device);
            if (shouldConflict == null) return false;
            return !shouldConflict;
        }

        /**
         * The receiver is not used: the result depends only on the pins read now and on the
         * matrix. The method gathers the groups for the requested device, then adds the device of
         * each currently active group that conflicts with any of them.
         */
        public Set<DeviceType> findConflictingDevices(DeviceType device) {
            HashSet<PowerGroup> targetPowerGroups = new HashSet<>();
            for (PowerGroup group : values()) {
                if (group.device == device)
                    targetPowerGroups.add(group);
            }
            Set<DeviceType> result = new HashSet<>();
            // activeStates is evaluated once, before the loops, so all seven shell-backed pin
            // reads happen a single time per call.
            for (PowerGroup active : new HashSet<>(this.activeStates())) {
                for (PowerGroup target : targetPowerGroups) {
                    if (active.conflictsWith(target))
                        result.add(active.device);
                }
            }
            // With the table as defined, P6 holds only -1, so no pair is stored, every
            // conflictsWith returns false, and this set is empty.
            return Collections.unmodifiableSet(result);
        }

        private final Set<PowerGroup> matchingStates(boolean gpio7,
                                                     boolean gpio76,
                                                     boolean gpio77,
                                                     boolean gpio127,
                                                     boolean gpio129,
                                                     boolean gpio130,
                                                     boolean usbDcEn) {
            // Every group whose modes accept the readings is returned, so more than one group can
            // be active at once.
            Set<PowerGroup> states = new HashSet<>();
            for (PowerGroup state : values()) {
                if (state.matchesAll(gpio7, gpio76, gpio77, gpio127, gpio129, gpio130, usbDcEn)) {
                    states.add(state);
                }
            }
            return Collections.unmodifiableSet(states);
        }

        /**
         * Each Boolean reading is unboxed into a boolean parameter, so a null reading throws
         * NullPointerException here.
         */
        private final Set<PowerGroup> activeStates() {
            return Collections.unmodifiableSet(this.matchingStates(
                    Pin.Pin7.readState(),
                    Pin.Pin76.readState(),
                    Pin.Pin77.readState(),
                    Pin.Pin127.readState(),
                    Pin.Pin129.readState(),
                    Pin.Pin130.readState(),
                    Pin.PinUsbDcEn.readState()
            ));
        }

        /**
         * NORMAL pins are switched on and INVERTED pins off, while pins in any other mode, such as
         * ALWAYS, are not written. For Uhf this turns the USB DC enable on and pins 127 and 76
         * off.
         */
        public void enablePins() {
            for (Pin pin : Pin.values()) {
                PowerNode.PowerMode mode = this.pinStates.get(pin);
                if (mode == PowerNode.PowerMode.NORMAL)
                    pin.setPower(true);
                else if (mode == PowerNode.PowerMode.INVERTED)
                    pin.setPower(false);
            }
        }

        /**
         * Only NORMAL pins are written, so INVERTED and ALWAYS pins keep their state, and for Uhf
         * only the USB DC enable changes.
         */
        public void disablePins() {
            for (Pin pin : Pin.values()) {
                if (this.pinStates.get(pin) == PowerNode.PowerMode.NORMAL)
                    pin.setPower(false);
            }
        }

        /**
         * Each constant is one row: a device plus one code per entry of columnDevices, where 0
         * stores false, 1 stores true and any other value, such as -1, leaves the pair unset.
         */
        private enum StateTable {
            /**
             * 定义了不同状态下的冲突情况
             */
            P6(DeviceType.Uhf,
                    -1);

            /**
             * This is a shared, lazily filled matrix: the first buildStateMatrix call fills it,
             * and every caller then receives these same mutable maps.
             */
            public static final HashMap<DeviceType, HashMap<DeviceType, Boolean>> stateMatrix = new HashMap<>();
            private final DeviceType device;
            private final int[] states;

            StateTable(DeviceType device, int... shouldConflict) {
                this.device = device;
                this.states = shouldConflict;
            }

            /**
             * Synchronized so that two first calls cannot fill the matrix together. After the
             * first build every DeviceType has a row, so isEmpty is false and later calls return
             * at once.
             */
            public static final synchronized HashMap<DeviceType, HashMap<DeviceType, Boolean>> buildStateMatrix() {
                if (stateMatrix.isEmpty()) {
                    DeviceType[] columnDevices = new DeviceType[]{
                            DeviceType.Uhf,
                    };
                    for (DeviceType device : DeviceType.values()) {
                        stateMatrix.put(device, new HashMap<>());
                    }
                    for (StateTable pinState : StateTable.values()) {
                        DeviceType currentRowDevice = pinState.device;
                        int[] currentRowStates = pinState.states;
                        DeviceType currentColumnDevice;
                        Boolean currentState;
                        // Index i pairs the row's i-th code with columnDevices[i], so a 0 or 1
                        // code beyond the last column would throw ArrayIndexOutOfBoundsException.
                        for (int i = 0; i < currentRowStates.length; i++) {
                            currentState = null;
                            if (currentRowStates[i] == 0) {
                                currentState = false;
                            } else if (currentRowStates[i] == 1) {
                                currentState = true;
                            } else {
                                continue;
                            }
                            if (currentState != null) {
                                currentColumnDevice = columnDevices[i];
                                // Each value is written in both directions, which keeps the matrix
                                // symmetric.
                                stateMatrix.get(currentRowDevice).put(currentColumnDevice, currentState);
                                stateMatrix.get(currentColumnDevice).put(currentRowDevice, currentState);
                            }
                        }
                    }
                }

                return stateMatrix;

            }

        }

    }

    /**
     * The modules here switch the enum-backed power nodes, so power state is shared across modules
     * and across controller instances.
     */
    private ProductManager.Components deviceControl = new ProductManager.Components() {
        private final RfModule rfModule = new RfModule() {
            private boolean enabled;
            // The settings read rfModuleMode when called, not when built, so its later declaration
            // is harmless once construction has finished.
            private final RfModuleSettings rfModuleSettings = new RfModuleSettings() {
                @Override
                public RfModuleMode getMode() {
                    return rfModuleMode;
                }

                @Override
                public RfModuleConfig getConfig() {
                    return null;
                }
            };
            private final RfModuleSettings.RfModuleMode rfModuleMode = new RfModuleSettings.RfModuleMode() {
                @Override
                public RfBuildMode getBuildMode() {
                    return RfBuildMode.DefaultAsBuildOut;
                }

                @Override
                public void setBuildMode(RfBuildMode mode) throws IOException {
                    // The build mode is fixed; any attempt to change it throws
                    // UnsupportedOperationException, not the declared IOException.
                    throw new UnsupportedOperationException();
                }

                @Override
                public Set<RfBuildMode> getBuildModes() {
                    return null;
                }

                @Override
                public boolean isEnabled() {
                    return false;
                }
            };

            @Override
            public synchronized void start() {
                // On ST907, the UART3 3.3 V rail is switched on and pin 130 off before the UHF
                // pins are applied.
                if (ProductManager.getInstance().getProduct() == ProductManager.ProductModel.ST907) {
                    PowerControl.UART3_3V3_EN.setPower(true);
                    Pin.Pin130.setPower(false);
                }

                // Turns VBAT on, then applies the Uhf pin modes.
                powerOnUhf();
            }

            @Override
            public synchronized void stop() {
                if (GatedLog.isEnabled()) GatedLog.debug(TAG, "UHF powerOff");
                // Only the NORMAL UHF pin is switched off here; VBAT stays on, and on ST907 the
                // UART3 rail is also dropped.
                powerOffUhf();

                if (ProductManager.getInstance().getProduct() != ProductManager.ProductModel.ST907) {
                    return;
                }
                PowerControl.UART3_3V3_EN.setPower(false);
            }

            @Override
            public String getName() {
                return TtyPort.ttyMSM2.getPath();
            }

            @Override
            public synchronized Set<DeviceType> getDeviceTypes() {
                // The first call marks the module enabled and each call returns a new empty set;
                // reset clears the flag again.
                if (!enabled) {
                    enabled = true;
                }
                return new HashSet<>();
            }

            @Override
            public synchronized void reset() {
                if (enabled) {
                    enabled = false;
                }
            }

            @Override
            public synchronized boolean isEnabled() {
                return enabled;
            }

            @Override
            public RfModuleSettings getSettings() {
                return rfModuleSettings;
            }
        };
        private final GunModule gunModule = new GunModule() {
            private boolean enabled;
            GunSettings gunSettings = new GunSettings() {
                @Override
                public GunSetting getSetting() {
                    return gunSetting;
                }

                @Override
                public GunConfig getConfig() {
                    return null;
                }
            };
            private final GunSettings.GunSetting gunSetting = new GunSettings.GunSetting() {
                @Override
                public GunMode getMode() {
                    return GunMode.BuildOut;
                }

                @Override
                public void setMode(GunMode mode) throws IOException {
                    throw new UnsupportedOperationException();
                }

                // Each call builds a new read-only set holding only BuildOut, which matches
                // getMode.
                @Override
                public Set<GunMode> getModes() {
                    HashSet<GunMode> supportedModes = new HashSet<>();
                    supportedModes.add(GunMode.BuildOut);
                    return Collections.unmodifiableSet(supportedModes);
                }

                @Override
                public boolean isValid() {
                    return false;
                }

            };

            @Override
            public String getPortName() {
                return TtyPort.ttyMSM2.getPath();
            }

            @Override
            public synchronized void setModel(GunModel gunModel) {
                // The model argument is ignored: this starts the RF module, which already enables
                // VBAT, and then sets VBAT on a second time.
                rfModule.start();
                PowerControl.VBAT_EN.setPower(true);
            }

            @Override
            public synchronized void release() {
                // rfModule.stop can leave VBAT on, so VBAT is switched off here after it, unless the
                // network card (pin 129) or the RS485 port (pin 130) is still powered from it.
                rfModule.stop();
                // Boolean.TRUE.equals makes a null reading count as off, so VBAT stays up only
                // when pin 129 or pin 130 definitely reads on.
                if (!Boolean.TRUE.equals(Pin.Pin129.readState())
                        && !Boolean.TRUE.equals(Pin.Pin130.readState())) {
                    PowerControl.VBAT_EN.setPower(false);
                }
            }

            @Override
            public synchronized Set<DeviceType> getDeviceTypes() {
                if (!enabled) {
                    enabled = true;
                }

                return new HashSet<>();
            }

            @Override
            public synchronized void reset() {
                if (enabled) {
                    enabled = false;
                }
            }

            @Override
            public synchronized boolean isEnabled() {
                return enabled;
            }

            @Override
            public GunSettings getSettings() {
                return gunSettings;
            }
        };

        @Override
        public RfModule getBarcodeModule() {
            return rfModule;
        }

        @Override
        public GunModule getRfidModule() {
            return gunModule;
        }

        private final Rs485Port rs485Port = new Rs485Port() {
            private boolean enabled;
            private final Rs485Settings rs485Settings = new Rs485Settings() {
                @Override
                public Rs485Setting getSetting() {
                    return rs485Setting;
                }
            };
            private final Rs485Settings.Rs485Setting rs485Setting = new Rs485Settings.Rs485Setting() {


                @Override
                public Rs485Mode getMode() {
                    return Rs485Mode.DefaultAsBuildOut;
                }

                @Override
                public void setMode(Rs485Mode mode) throws IOException {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean isValid() {
                    return false;
                }
            };

            @Override
            public SerialPort.PortConfig getPort() {
                // Each call builds a new PortConfig on the ttyMSM2 node that the RF and gun
                // modules also name.
                return SerialPort.PortConfig.create(TtyPort.ttyMSM2.getPath(), 1200, 386,
                        SerialPortOpener.TermiosConfigurator.DataBits.CSize8,
                        SerialPortOpener.TermiosConfigurator.Parity.Event, SerialPortOpener.TermiosConfigurator.StopBits.StopBits1);
            }

            @Override
            public synchronized void open() {
                // Powers VBAT first, then the UART3 rail, then pin 130. Close drops only the last
                // two, leaving VBAT for the gun release to switch off.
                PowerControl.VBAT_EN.setPower(true);
                PowerControl.UART3_3V3_EN.setPower(true);
                Pin.Pin130.setPower(true);
            }

            @Override
            public synchronized void close() {
                PowerControl.UART3_3V3_EN.setPower(false);
                Pin.Pin130.setPower(false);
            }

            @Override
            public synchronized Set<DeviceType> getDeviceTypes() {
                if (!enabled) {
                    enabled = true;
                }
                return new HashSet<>();
            }

            @Override
            public synchronized void reset() {
                if (enabled) {
                    enabled = false;
                }
            }

            @Override
            public synchronized boolean isEnabled() {
                return enabled;
            }

            @Override
            public Rs485Settings getSettings() {
                return rs485Settings;
            }
        };

        @Override
        public Rs485Port getRs485Port() {
            // Only ST907 exposes this port; any other product gets IllegalStateException instead
            // of the object.
            if (ProductManager.getInstance().getProduct() != ProductManager.ProductModel.ST907) {
                throw new IllegalStateException();
            }
            return rs485Port;
        }

        private final LaserIrMeter laserIrMeter = new LaserIrMeter() {
            private boolean enabled;

            @Override
            public SerialPort.PortConfig getPort() {

                return SerialPort.PortConfig.create(TtyPort.ttyMSM0.getPath(), 115200, 258,
                        SerialPortOpener.TermiosConfigurator.DataBits.CSize8,
                        null, SerialPortOpener.TermiosConfigurator.StopBits.StopBits1);

            }

            @Override
            public synchronized void open() {
                // Only pin 77 is switched. The Uhf group marks it ALWAYS, so UHF power changes
                // never write it.
                Pin.Pin77.setPower(true);
            }

            @Override
            public synchronized void close() {
                Pin.Pin77.setPower(false);
            }


            @Override
            public synchronized Set<DeviceType> getDeviceTypes() {
                if (!enabled) {
                    enabled = true;
                }
                return new HashSet<>();
            }

            @Override
            public synchronized void reset() {
                if (enabled) {
                    enabled = false;
                }
            }

            @Override
            public synchronized boolean isEnabled() {
                return enabled;
            }

            @Override
            public LaserIrConfig getSettings() {
                return null;
            }
        };

        @Override
        public LaserIrMeter getLaserIrMeter() {
            return laserIrMeter;
        }
    };

    /**
     * Elapsed-realtime of the last stopNetcard. It is static, so the gap applies across all
     * instances, and it stays 0 until the first close.
     */
    static private long sysNetcardLastCloseTimeMs = 0;
    static private final long sysNetcardRepeatOpenCloseMinMs = 2000;//关闭网卡后再次打开前至少间隔的毫秒数

    protected SystemCtlMsm8625St308() {

    }

    @Override
    public void startNetcard() {
        // Example: a close at 10,000 ms and a reopen at 10,500 ms give dm 500, so the thread
        // sleeps 1,500 ms; from 12,000 ms onward no sleep happens.
        long curms = SystemClock.elapsedRealtime();
        long dm = curms - sysNetcardLastCloseTimeMs;
        if (dm < sysNetcardRepeatOpenCloseMinMs) {
            long sldms = sysNetcardRepeatOpenCloseMinMs - dm;
            if (GatedLog.isEnabled()) GatedLog.info(TAG, "现在打开网卡需要休眠ms-->" + (sldms));
            SystemClock.sleep(sldms);
        }

        // Pin 129 and VBAT are powered before the openlan service starts; stopNetcard drops pin
        // 129 but leaves VBAT on.
        Pin.Pin129.setPower(true);
        enableVbat();
        ShellCommander.runDeviceCommand("start openlan");
    }

    @Override
    public void stopNetcard() {
        Pin.Pin129.setPower(false);
        ShellCommander.runDeviceCommand("start closelan");
        // The timestamp is taken after the shutdown command returns, so the gap is counted from
        // the end of the close.
        sysNetcardLastCloseTimeMs = SystemClock.elapsedRealtime();
        if (GatedLog.isEnabled()) GatedLog.info(TAG, "当前关闭网卡关闭时间ms--》" + sysNetcardLastCloseTimeMs);

    }

    public void powerOnUhf() {
        enableVbat();
        PowerGroup.Uhf.enablePins();
    }

    public void powerOffUhf() {
        PowerGroup.Uhf.disablePins();
    }

    protected void enableVbat() {
        PowerControl.VBAT_EN.setPower(true);

    }

    @Override
    public void init(Context context) {
        // Initialisation only raises VBAT; no pin or module is switched here.
        enableVbat();
    }

    @Override
    public Set<DeviceType> checkCurrentFunctionsCollisionWith(DeviceType deviceType) {
        // Any constant works as the receiver because findConflictingDevices ignores it; index 0 is
        // Uhf, the only one.
        return PowerGroup.values()[0].findConflictingDevices(deviceType);
    }

    @Override
    public Components getIotHandle() {
        return deviceControl;
    }

    @Override
    public ReaderBase getBarcodeScannerHandle() {
        return scanner;
    }

    /**
     * The barcode scanner is driven through its own sysfs nodes: power_status controls power and
     * start_scan triggers scanning. It uses none of the enum power nodes.
     */
    ReaderBase scanner = new ReaderBase() {
        private boolean poweredOn = false;
        private boolean enabled = false;
        ReaderSettings readerSettings = new ReaderSettings() {
            @Override
            public ReaderConfig getConfig() {
                return config;
            }

            @Override
            public ReaderSetting getSetting() {
                return null;
            }
        };
        // Like the settings objects above, this is read by readerSettings.getConfig at call time,
        // so its later declaration is harmless.
        ReaderSettings.ReaderConfig config = new ReaderSettings.ReaderConfig() {

            @Override
            public ScanModel getModel() {
                return ScanModel.TriggedByPin;
            }

            @Override
            public void setModel(ScanModel mode) throws IOException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Set<ScanModel> getModels() {

                HashSet<ScanModel> supportedModes = new HashSet<>();
                supportedModes.add(ScanModel.TriggedByPin);
                return Collections.unmodifiableSet(supportedModes);
            }

            @Override
            public boolean isValid() {
                return false;
            }

            @Override
            public void apply() {

            }
        };

        @Override
        public void refresh() {
            ShellCommander.runDeviceCommand("echo on > /sys/devices/platform/scan_se955/" + "power_status");
            // poweredOn records only what this object last wrote; it is never read back from the
            // node, so isAvailable can differ from a change made elsewhere.
            poweredOn = true;
        }

        @Override
        public synchronized boolean isAvailable() {
            return poweredOn;
        }

        @Override
        public void close() {

            ShellCommander.runDeviceCommand("echo off > /sys/devices/platform/scan_se955/" + "power_status");
            poweredOn = false;
        }

        @Override
        public void start() {
            // start and stop only write start_scan; they neither check nor change poweredOn.
            ShellCommander.runDeviceCommand("echo on > /sys/devices/platform/scan_se955/" + "start_scan");
        }

        @Override
        public void stop() {
            ShellCommander.runDeviceCommand("echo off >/sys/devices/platform/scan_se955/" + "start_scan");
        }


        @Override
        public Set<DeviceType> getSupportedTypes() {
            // enabled is a flag separate from poweredOn: it is set here, cleared by release, and
            // reported by isReady.
            enabled = true;
            return new HashSet<>();
        }

        @Override
        public boolean isReady() {
            return enabled;
        }

        @Override
        public void release() {
            enabled = false;
        }

        @Override
        public ReaderSettings getSettings() {
            return readerSettings;
        }

        @Override
        public String getName() {
            // This device name is a fixed string, not taken from TtyPort or
            // SystemProperties.devicePath.
            return "/dev/ttyHS1";
        }

        @Override
        public int getId() {
            return 9600;
        }
    };
}
