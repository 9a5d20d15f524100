/*
 * Works out which handset model the code runs on from system properties, builds the platform
 * driver for that model, and serves both through a lazily created singleton. Either init or
 * getInstance calls detectProduct, which checks pt.label first and reads ro.product.name only when
 * that label is empty. The private constructor then maps the model to a PlatformControl
 * implementation and stores it in a static field. Later calls such as getReaderBase,
 * getReaderSettings and getSupportedDevices pass through to that driver. The nested abstract types
 * describe the scanner and peripheral handles a driver returns, and each Identifiable enum checks,
 * when it loads, that its integer ids are distinct.
 */
package com.ralvivan.iot.support.device;

import android.text.TextUtils;

import com.ralvivan.iot.support.device.expander.SerialExpanderDriver;
import com.ralvivan.iot.support.function.handle.Msm8916SystemControl;
import com.ralvivan.iot.support.handle.SystemCtlMsm8953;
import com.ralvivan.iot.support.device.os51.Os51Driver;
import com.ralvivan.iot.support.device.os90.Os90Driver;
import com.ralvivan.iot.support.device.sdm636.Sdm636SystemCtl;
import com.ralvivan.iot.support.device.handle.St907V60Driver;
import com.ralvivan.iot.support.hardware.Sdm450SystemControl;
import com.ralvivan.iot.support.device.st908v20.St908Driver;
import com.ralvivan.iot.support.device.st927.St927Driver;
import com.ralvivan.iot.support.device.v3.V3Driver;
import com.ralvivan.iot.support.device2.PlainLog;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.iot.support.device2.SystemProperties;
import com.ralvivan.support.util.SerialPort;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * 首选的对设备的操作接口类
 */
public class ProductManager {
    public static final String TAG = "SystemOper";

    /**
     * getInstance throws this English text when no model is detected; logOldSdkError logs it
     * together with the Chinese text below.
     */
    public static final String OLD_SDK_MESSAGE = "The current SDK version is too old,please contact company for updating the SDK";
    public static final String OLD_SDK_MESSAGE_ZH = "当前sdk版本过旧，请联系公司更新SDK";
    /**
     * Set only inside the class-locked getInstance or init, and never cleared, so the detected
     * model and its driver stay fixed for the life of the process.
     */
    private static ProductManager instance;

    /**
     * Chosen once by the constructor; getPlacement switches on it and detectProduct returns it
     * once an instance exists.
     */
    private ProductModel product;
    /**
     * Static although the constructor assigns it. The constructor runs at most once, because
     * instance is never reset, so the field always belongs to the singleton. The instance methods
     * below read it without a null check; they can only be reached once construction has set it.
     */
    private static PlatformControl driver;

    /**
     * detectProduct chooses one of these constants, and the constructor switch has a case for each
     * of them.
     */
    public enum ProductModel {
        ST308, ST907, ST917Os44WithSeiralportExpander, ST908Os44, ST917Os51WithSeiralportExpander, ST917Os51WithoutSeiralportExpander, ST927, ST908Os51, ST907V60, ST908V20, S917Os90, S917Os81Qingdao, S917Os81Qingdao_HaixinDevice, S917V3, S917V6Update, S917V9, S917V9_GMS
    }

    /**
     * The element type of the sets returned by getSupportedDevices, ReaderBase.getSupportedTypes
     * and the component getDeviceTypes methods.
     */
    public enum DeviceType {
        Barcode, FingerPrint, Lf, Uhf, FarIr, LaserIrMeter, Printer, Rs485, InfraredThermometer, HfB, LaserRanging, SamCard, SecurityUnit/*安全单元*/, Idcard/*身份证*/
    }

    /**
     * Uses the same class lock as init and detectProduct, so two threads cannot both build an
     * instance. A failed detection leaves instance null, so every later call reads the properties
     * again and throws again until detection succeeds.
     */
    public static synchronized ProductManager getInstance() {
        if (instance == null) {
            ProductModel mModel = detectProduct();
            // A null model means neither property matched. The caller gets
            // UnsupportedOperationException with OLD_SDK_MESSAGE here, where init would return
            // false.
            if (mModel == null) {
                throw new UnsupportedOperationException(OLD_SDK_MESSAGE);
            }
            instance = new ProductManager(mModel);
        }
        return instance;
    }

    /**
     * 如果init成功，再使用getInstance
     */
    public static synchronized boolean init() {
        // Returns true at once when an instance already exists, so repeated calls are cheap and
        // never rebuild the driver.
        if (instance != null) {
            return true;
        }
        // On success the instance is stored here, so a later getInstance returns it without
        // detecting again.
        final ProductModel mModel = detectProduct();
        if (null != mModel) {
            instance = new ProductManager(mModel);
            return true;
        }
        // False means no known model. Calling getInstance after this would throw.
        return false;
    }

    /**
     * Static synchronized like its callers. Java monitors are re-entrant, so calling it while init
     * or getInstance already holds the class lock does not deadlock. Once an instance exists, the
     * stored model is returned and the properties are not read again.
     */
    private static synchronized ProductModel detectProduct() {
        if (instance != null) {
            return instance.getProduct();
        }
        String ptLabel = SystemProperties.get("pt.label");
        // Trimmed and upper-cased with Locale.ENGLISH so that matching ignores case and
        // surrounding spaces and does not depend on the device locale. For example " st-t005 "
        // becomes "ST-T005", which matches the exact check for ST927.
        ptLabel = TextUtils.isEmpty(ptLabel) ? "" : ptLabel.trim().toUpperCase(Locale.ENGLISH);

        // Fallback path, taken only when pt.label is missing or blank. The product name is
        // upper-cased but not trimmed, which is harmless because only contains() is used on it.
        if (TextUtils.isEmpty(ptLabel)) {
            String deviceName = SystemProperties.get("ro.product.name");
            deviceName = TextUtils.isEmpty(deviceName) ? "" : deviceName.toUpperCase(Locale.ENGLISH);

            // Checked top to bottom and the first hit wins. ST308, ST309 and ST317 all map to
            // ST308. A name matching none of the five falls through to the null return at the end.
            if (deviceName.contains("ST308")) return ProductModel.ST308;
            if (deviceName.contains("ST309")) return ProductModel.ST308;
            if (deviceName.contains("ST317")) return ProductModel.ST308;
            if (deviceName.contains("ST907")) return ProductModel.ST907;
            //  917有extender的是4.4.4
            if (deviceName.contains("ST917")) return ProductModel.ST917Os44WithSeiralportExpander;
        } else {

            // The first labels are matched as substrings, so for example "ST-T1A" still gives
            // ST907.
            if (ptLabel.contains("ST-T1")) return ProductModel.ST907;
            if (ptLabel.contains("ST-3")) return ProductModel.ST308;

            // Only API 19 (KitKat) and API 22 (Lollipop MR1) are mapped. On any other level the
            // switch matches nothing and the method goes on to the later checks.
            if (ptLabel.contains("ST-T002")) {
                switch (android.os.Build.VERSION.SDK_INT) {
                    case android.os.Build.VERSION_CODES.KITKAT:
                        return ProductModel.ST917Os44WithSeiralportExpander;
                    case android.os.Build.VERSION_CODES.LOLLIPOP_MR1:
                        return ProductModel.ST917Os51WithSeiralportExpander;
                }
            }

            // The same API-level split as the ST-T002 branch, but choosing between the two ST908
            // models. Other API levels fall through here too.
            if (ptLabel.contains("ST-T003")) {

                switch (android.os.Build.VERSION.SDK_INT) {
                    case android.os.Build.VERSION_CODES.KITKAT:
                        return ProductModel.ST908Os44;
                    case android.os.Build.VERSION_CODES.LOLLIPOP_MR1:
                        return ProductModel.ST908Os51;
                }
            }

            // Matched as a substring, with no API-level check.
            if (ptLabel.contains("ST-T004")) {
                return ProductModel.ST917Os51WithoutSeiralportExpander;
            }

            // From here on the labels must match exactly after normalising, so "ST-T005A" matches
            // nothing and the method returns null.
            if (ptLabel.equals("ST-T005")) {
                return ProductModel.ST927;
            }

            if (ptLabel.equals("ST-T006")) {
                return ProductModel.ST907V60;
            }

            if (ptLabel.equals("ST-T007")) {
                return ProductModel.ST908V20;
            }

            if (ptLabel.equals("ST-T008")) {
                return ProductModel.S917Os81Qingdao;
            }

            if (ptLabel.equals("ST-T009")) {
                return ProductModel.S917Os81Qingdao_HaixinDevice;
            }

            if (ptLabel.equals("ST-T010")) {
                return ProductModel.S917V3;
            }

            if (ptLabel.equals("ST-T011")) {
                return ProductModel.S917V6Update;
            }

            // ST-T012 is split further by the software version. A value ending in "OG",
            // case-sensitive and not normalised, selects the GMS model; a missing or empty version
            // keeps S917V9. For example "1.0OG" gives S917V9_GMS, while "1.0og" gives S917V9.
            if (ptLabel.equals("ST-T012")) {
                ProductModel aModel = ProductModel.S917V9;
                String s927_version = SystemProperties.get("ro.software.version");
                if (!TextUtils.isEmpty(s927_version)) {
                    if (s927_version.endsWith("OG")) {
                        aModel = ProductModel.S917V9_GMS;
                    }
                }

                return aModel;
            }

        }
        // Reached for any label or name not matched above. Callers turn this into an exception
        // (getInstance) or a false return (init).
        return null;
    }

    /**
     * Reachable only through getInstance and init, which pass a model that is not null. Some
     * models share a driver class: ST907 and ST308 share one, the two serial-expander ST917 models
     * share one, and the two ST908 OS versions share one. Each call still creates a new driver
     * object.
     */
    private ProductManager(ProductModel aModel) {
        Preconditions.checkArgument(aModel != null);
        product = aModel;
        switch (aModel) {
            case ST907:
            case ST308:
                driver = new SystemCtlMsm8625St308();
                break;
            case ST917Os44WithSeiralportExpander:
            case ST917Os51WithSeiralportExpander:
                driver = new SerialExpanderDriver();
                break;
            case ST917Os51WithoutSeiralportExpander:
                driver = new Os51Driver();
                break;
            case ST908Os44:
            case ST908Os51:
                driver = new Msm8916SystemControl();
                break;
            case ST927:
                driver = new St927Driver();
                break;
            case ST907V60:
                driver = new St907V60Driver();
                break;
            case ST908V20:
                driver = new St908Driver();
                break;
            case S917Os90:
                driver = new Os90Driver();
                break;
            case S917Os81Qingdao:
                driver = new Sdm636SystemCtl();
                break;
            // The SDM636 driver's tag names the Haixin device: it serves both SDM636 products.
            case S917Os81Qingdao_HaixinDevice:
                driver = new Sdm636SystemCtl();
                break;
            case S917V3:
                driver = new V3Driver();
                break;
            case S917V6Update:
                driver = new Sdm450SystemControl();
                break;
            case S917V9:
                // Written with its full package name because this class is not among the imports.
                driver = new com.ralvivan.iot.support.peripheral.SystemControlSdm8953();
                break;
            case S917V9_GMS:
                driver = new SystemCtlMsm8953();
                break;
            // Every ProductModel constant has a case above, so this branch runs only if a constant
            // is added to the enum without a matching case here.
            default:
                throw new AssertionError("Unknown product");
        }
    }


    public ProductModel getProduct() {
        return product;
    }

    /**
     * Passes the type straight to the driver and returns whatever set that driver builds for it.
     */
    public Set<DeviceType> getSupportedDevices(DeviceType deviceType) {
        return driver.checkCurrentFunctionsCollisionWith(deviceType);
    }

    /**
     * Only logs, under the tag "SDK", with the Chinese text first. It does not throw, so the
     * caller decides what to do next.
     */
    public static void logOldSdkError() {
        PlainLog.error("SDK", OLD_SDK_MESSAGE_ZH);
        PlainLog.error("SDK", OLD_SDK_MESSAGE);
    }


    /**
     * Compares the brand property with a fixed word. Both sides are upper-cased with the same
     * locale, so the substring test ignores case.
     */
    private static boolean isSenterDevice() {
        if (SystemProperties.get("ro.product.brand").trim().toUpperCase(Locale.ENGLISH).contains("Senter".toUpperCase(Locale.ENGLISH)))
            return true;
        return false;
    }

    /**
     * Returns the driver's scanner handle as is; which ReaderBase subclass comes back depends on
     * the model detected.
     */
    public ReaderBase getReaderBase() {
        return driver.getBarcodeScannerHandle();
    }

    /**
     * Returns the driver's Components. Any getter on it that the driver's subclass does not
     * override throws IllegalAccessError.
     */
    final public Components getReaderSettings() {
        return driver.getIotHandle();
    }

    /**
     * Each state carries a fixed code: DialSuc is 1, Dialing is 2, NoDial is 3.
     */
    public enum DialState {
        NoDial(3), Dialing(2), DialSuc(1);
        private final int code;

        DialState(int i) {
            code = i;
        }

        public int getCode() {
            return code;
        }

        /**
         * The reverse of getCode. Any code other than 1 to 3, such as 0, gives null rather than an
         * exception, so callers must check for null.
         */
        static DialState fromCode(int c) {
            switch (c) {

                case 1:
                    return DialSuc;
                case 2:
                    return Dialing;
                case 3:
                    return NoDial;
                default:
                    return null;
            }

        }
    }

    /**
     * 扫描器
     */
    public abstract static class ReaderBase {


        /**
         * Protected, so only driver subclasses can create scanner handles.
         */
        protected ReaderBase() {
        }

        ;

        /**
         * Mode 0 means a built-in scanner and 1 means a scanner outside the device, as the
         * constant names say.
         */
        public enum ScanMode implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {
            DefaultAsBuildIn(0),
            BuildOut(1);


            private final int id;
            /**
             * Filled by the static block below, one entry per constant, keyed by id.
             */
            private final static HashMap<Integer, ScanMode> BY_ID;

            static {
                // Enum static blocks run after every constant has been built, so getId already
                // returns its final value here. If two constants shared an id, the AssertionError
                // would stop the enum from loading, and its first use would fail with
                // ExceptionInInitializerError. The other Identifiable enums below use the same
                // check.
                ScanMode[] all;
                BY_ID = new HashMap<Integer, ScanMode>();
                for (ScanMode value : all = values()) {
                    if (BY_ID.get(value.getId()) != null) {
                        throw new AssertionError("ID相同的配置被引入");

                    }
                    BY_ID.put(value.getId(), value);
                }
            }

            private ScanMode(int i) {
                id = i;
            }


            @Override
            public int getId() {
                return id;
            }
        }

        /**
         * Ids run from 0 to 17 without gaps, plus St908NoSelected. The deprecated constants keep
         * ids 0 and 2, so the ids of the other constants are unchanged.
         */
        public enum ScanModel implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {

            @Deprecated
            DefaultTriggedByPinXorU(0), TriggedByPin(1),
            @Deprecated
            CilicoCz100(2),
            MotorolaSE655(3),
            MotorolaSE955(4),
            ZebraSE4710(5),
            HoneywellN3680(6),
            HoneywellN4313(7),
            NewLandEm3070(8),
            NewLandEm3096(9),
            MindeouE966(10),
            ZebraEm1350(11),
            HoneywellN6603(12),
            ZebraSE4750(13),
            NewLandEm3096_115200(14),
            ZebraSE2100(15),
            SC2D03V4(16),
            XHZC(17),
            /**
             * Lies far outside the 0–17 range, so the uniqueness check passes.
             */
            St908NoSelected(65534);

            private final int id;
            private final static HashMap<Integer, ScanModel> BY_ID;

            static {
                ScanModel[] all;
                BY_ID = new HashMap<Integer, ScanModel>();
                for (ScanModel value : all = values()) {
                    if (BY_ID.get(value.getId()) != null) {
                        throw new AssertionError("ID相同的配置被引入");

                    }
                    BY_ID.put(value.getId(), value);
                }
            }

            private ScanModel(int i) {
                id = i;
            }


            @Override
            public int getId() {
                return id;
            }
        }

        /**
         * Splits scanner options into two parts. ReaderSetting holds the placement mode (ScanMode)
         * and ReaderConfig holds the module model (ScanModel). Both setters may throw IOException.
         */
        public abstract static class ReaderSettings {
            public abstract static class ReaderSetting {
                public abstract ScanMode getMode();

                /**
                 * Declared to throw IOException, so callers must handle a failed write of the
                 * mode.
                 */
                public abstract void setMode(ScanMode mode) throws IOException;

                public abstract boolean isValid();

                /**
                 * The modes the current scanner accepts; a caller can check a value against this
                 * set before calling setMode.
                 */
                public abstract Set<ScanMode> getModes();

            }

            public abstract static class ReaderConfig {
                public abstract ScanModel getModel();

                /**
                 * 设置模块型号
                 */
                public abstract void setModel(ScanModel aModel) throws IOException;

                public abstract boolean isValid();

                public abstract void apply();


                /**
                 * The models offered on this device, for checking before setModel.
                 */
                public abstract Set<ScanModel> getModels();
            }

            public abstract ReaderConfig getConfig();

            public abstract ReaderSetting getSetting();
        }

        /**
         * 扫描器是否存在
         */
        public abstract boolean isAvailable();

        /**
         * @return 扫描器名字
         */
        public abstract String getName();

        /**
         * 用于监听扫描
         */
        public abstract void start();

        /**
         * 停止监听
         */
        public abstract void stop();

        public abstract void release();

        /**
         * 执行设置被提交的操作
         */
        public abstract void refresh();

        /**
         * The device categories this scanner serves, as DeviceType values.
         */
        public abstract Set<DeviceType> getSupportedTypes();

        public abstract int getId();

        public abstract boolean isReady();

        public abstract ReaderSettings getSettings();

        public abstract void close();
    }

    /**
     * Base for the handle a driver returns from getIotHandle. Each component getter at the end
     * throws by default, so a driver exposes a component only by overriding the matching getter.
     */
    public abstract static class Components {

        /**
         * Private, but the component classes nested in Components can still extend it because Java
         * allows access to private members within the same top-level class. Code outside can call
         * reset, isEnabled and getDeviceTypes through those subclasses, yet cannot name this type.
         */
        private static abstract class BaseSettings {
            public abstract void reset();

            public abstract boolean isEnabled();

            public abstract Set<DeviceType> getDeviceTypes();
        }

        /**
         * Module options are split in the same way as the scanner's: GunSetting holds the mode and
         * GunConfig holds the model. The module also has its own setModel, which declares no
         * IOException.
         */
        public abstract static class GunModule extends BaseSettings {

            public static abstract class GunSettings {

                public abstract static class GunSetting {
                    public abstract GunMode getMode();

                    public abstract void setMode(GunMode aMode) throws IOException;

                    public abstract Set<GunMode> getModes();

                    public abstract boolean isValid();
                }

                public abstract static class GunConfig {

                    public abstract GunModel getModel();

                    public abstract void setModel(GunModel aModel) throws IOException;

                    public abstract Set<GunModel> getModels();

                    public abstract boolean isValid();
                }

                public abstract GunSetting getSetting();

                public abstract GunConfig getConfig();
            }

            /**
             * As with ScanMode, id 0 is the built-in default and 1 means outside the device.
             */
            public enum GunMode implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {
                DefaultAsBuildIn(0), BuildOut(1);


                private final int id;
                private final static HashMap<Integer, GunMode> BY_ID;

                static {
                    GunMode[] all;
                    BY_ID = new HashMap<Integer, GunMode>();
                    for (GunMode value : all = values()) {
                        if (BY_ID.get(value.getId()) != null) {
                            throw new AssertionError("ID相同的配置被引入");

                        }
                        BY_ID.put(value.getId(), value);
                    }
                }

                private GunMode(int i) {
                    id = i;
                }


                @Override
                public int getId() {
                    return id;
                }
            }

            /**
             * Ids start at 1 here, so no constant has id 0.
             */
            public enum GunModel implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {
                ModelA_134k6900(1),
                ModelB_134k6830(2),
                ModelB2_134k6830(3),
                ModelC_125k6930(4),
                ModelD_134kSmcHrm20(5);


                private final int id;
                private final static HashMap<Integer, GunModel> BY_ID;

                static {
                    GunModel[] all;
                    BY_ID = new HashMap<Integer, GunModel>();
                    for (GunModel value : all = values()) {
                        if (BY_ID.get(value.getId()) != null) {
                            throw new AssertionError("ID相同的配置被引入");

                        }
                        BY_ID.put(value.getId(), value);
                    }
                }

                private GunModel(int i) {
                    id = i;
                }


                @Override
                public int getId() {
                    return id;
                }
            }

            public GunModule() {
            }

            public abstract String getPortName();

            /**
             * Unlike GunConfig.setModel, this declares no checked exception, so any failure must
             * show up some other way.
             */
            public abstract void setModel(GunModel aModel);

            public abstract void release();

            public abstract GunSettings getSettings();

        }

        /**
         * The mode side (RfModuleMode) holds the build placement and an enabled flag; the config
         * side holds the RF model.
         */
        public abstract static class RfModule extends BaseSettings {

            public static abstract class RfModuleSettings {
                public static abstract class RfModuleMode {
                    public abstract RfBuildMode getBuildMode();

                    public abstract boolean isEnabled();

                    public abstract Set<RfBuildMode> getBuildModes();

                    public abstract void setBuildMode(RfBuildMode aBuildMode) throws IOException;
                }

                public static abstract class RfModuleConfig {
                    public abstract RfModel getModel();

                    public abstract void setModel(RfModel aModel) throws IOException;

                    public abstract Set<RfModel> getModels();

                    public abstract boolean isValid();
                }

                public abstract RfModuleMode getMode();

                public abstract RfModuleConfig getConfig();
            }

            /**
             * Id 7 is skipped. The uniqueness check only needs distinct ids, so gaps are allowed.
             * The duplicate check here throws AssertionError with no message.
             */
            public enum RfModel implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {
                DefaultAsUnknown(0),
                RMU900Plus(1),
                Rlm300(2),
                HikRfm101(3),
                M500(4),
                M2600(5),
                St001(6),
                NANO(8),
                Rlm600(9);


                private final int id;
                private final static HashMap<Integer, RfModel> BY_ID;

                static {
                    RfModel[] all;
                    BY_ID = new HashMap<Integer, RfModel>();
                    for (RfModel value : all = values()) {
                        if (BY_ID.get(value.getId()) != null) {
                            throw new AssertionError();

                        }
                        BY_ID.put(value.getId(), value);
                    }
                }

                private RfModel(int i) {
                    id = i;
                }


                @Override
                public int getId() {
                    return id;
                }
            }

            /**
             * Here id 0 is the default and means outside the device, the reverse of ScanMode and
             * GunMode, where 0 is built in.
             */
            public enum RfBuildMode implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {
                DefaultAsBuildOut(0),
                BuildIn(1);


                private final int id;
                private final static HashMap<Integer, RfBuildMode> BY_ID;

                static {
                    RfBuildMode[] all;
                    BY_ID = new HashMap<Integer, RfBuildMode>();
                    for (RfBuildMode value : all = values()) {
                        if (BY_ID.get(value.getId()) != null) {
                            throw new AssertionError();

                        }
                        BY_ID.put(value.getId(), value);
                    }
                }

                private RfBuildMode(int i) {
                    id = i;
                }


                @Override
                public int getId() {
                    return id;
                }
            }

            public RfModule() {
            }

            public abstract String getName();

            public abstract RfModuleSettings getSettings();

            public abstract void start();

            public abstract void stop();
        }

        /**
         * A port-based component: getPort gives its serial configuration and open and close
         * bracket its use. Several readers below follow the same pattern.
         */
        public abstract static class PrinterDriver extends BaseSettings {
            public PrinterDriver() {
            }

            public abstract SerialPort.PortConfig getPort();

            public abstract void open();

            public abstract void close();
        }

        public abstract static class Rs485Port extends BaseSettings {

            public abstract static class Rs485Settings {
                public abstract static class Rs485Setting {
                    public abstract Rs485Mode getMode();

                    public abstract void setMode(Rs485Mode aMode) throws IOException;

                    public abstract boolean isValid();

                }

                public abstract Rs485Setting getSetting();

            }


            /**
             * Ids may be negative: DefaultAsBuildOut uses -1, which is still distinct, so the
             * check passes.
             */
            public enum Rs485Mode implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {
                DefaultAsBuildIn(0),
                JacketAsFarIrWithRs485(1),
                DefaultAsBuildOut(-1);
                ;

                private final int id;
                private final static HashMap<Integer, Rs485Mode> BY_ID;

                static {
                    Rs485Mode[] all;
                    BY_ID = new HashMap<Integer, Rs485Mode>();
                    for (Rs485Mode value : all = values()) {
                        if (BY_ID.get(value.getId()) != null) {
                            throw new AssertionError("ID相同的配置被引入");

                        }
                        BY_ID.put(value.getId(), value);
                    }
                }

                private Rs485Mode(int i) {
                    id = i;
                }


                @Override
                public int getId() {
                    return id;
                }
            }

            public Rs485Port() {
            }

            public abstract void open();

            public abstract void close();

            public abstract Rs485Settings getSettings();

            public abstract SerialPort.PortConfig getPort();
        }

        /**
         * Here getSettings returns a LaserIrConfig, whose LaserIrSetting holds the model (not a
         * mode) along with the models on offer.
         */
        public abstract static class LaserIrMeter extends BaseSettings {
            public static abstract class LaserIrConfig {

                public abstract static class LaserIrSetting {
                    public abstract LaserIrModel getModel();

                    public abstract void setModel(LaserIrModel aModel) throws IOException;

                    public abstract boolean isValid();

                    public abstract Set<LaserIrModel> getModels();
                }

                public abstract LaserIrSetting getSetting();
            }

            /**
             * Ids run from 0 to 3; id 0 is simply the first constant, not a default named as such.
             */
            public enum LaserIrModel implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {
                ModelB_Zhiang_USB_LD8800M(0),
                ModelC_FBI(1),
                ModelD_DiAnJie_TLK1NC02(2),
                ModelE_Zhiang_USB_A360(3);


                private final int id;
                private final static HashMap<Integer, LaserIrModel> BY_ID;

                static {
                    LaserIrModel[] all;
                    BY_ID = new HashMap<Integer, LaserIrModel>();
                    for (LaserIrModel value : all = values()) {
                        if (BY_ID.get(value.getId()) != null) {
                            throw new AssertionError("ID相同的配置被引入");

                        }
                        BY_ID.put(value.getId(), value);
                    }
                }

                private LaserIrModel(int i) {
                    id = i;
                }


                @Override
                public int getId() {
                    return id;
                }
            }

            public LaserIrMeter() {
            }

            public abstract LaserIrConfig getSettings();

            public abstract SerialPort.PortConfig getPort();

            public abstract void open();

            public abstract void close();
        }

        /**
         * Same port and open/close shape as PrinterDriver.
         */
        public abstract static class SamCardReader extends BaseSettings {
            public SamCardReader() {
            }

            public abstract SerialPort.PortConfig getPort();

            public abstract void open();

            public abstract void close();
        }

        /**
         * Same port and open/close shape as PrinterDriver.
         */
        public abstract static class LfReader extends BaseSettings {
            public LfReader() {
            }

            public abstract SerialPort.PortConfig getPort();

            public abstract void open();

            public abstract void close();
        }

        /**
         * Same port and open/close shape as PrinterDriver.
         */
        public abstract static class UhfReader extends BaseSettings {
            public UhfReader() {

            }

            public abstract SerialPort.PortConfig getPort();

            public abstract void open();

            public abstract void close();
        }

        /**
         * Unlike the port-based readers, this sensor is driven by start and stop, with its mode
         * set through FarIrSettings.
         */
        public abstract static class FarIrSensor extends BaseSettings {
            public static abstract class FarIrSettings {

                public abstract static class FarIrSetting {
                    public abstract FarIrMode getMode();

                    public abstract void setMode(FarIrMode aMode) throws IOException;

                    public abstract boolean isValid();
                }

                public abstract FarIrSetting getSetting();
            }

            /**
             * Id 0 is the default, with no sensor. The constant JacketAsFarIrWithRs485 has the
             * same name and id, 1, as its counterpart in Rs485Mode.
             */
            public enum FarIrMode implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {
                DefaultAsNon(0),
                JacketAsFarIrWithRs485(1);


                private final int id;
                private final static HashMap<Integer, FarIrMode> BY_ID;

                static {
                    FarIrMode[] all;
                    BY_ID = new HashMap<Integer, FarIrMode>();
                    for (FarIrMode value : all = values()) {
                        if (BY_ID.get(value.getId()) != null) {
                            throw new AssertionError("ID相同的配置被引入");

                        }
                        BY_ID.put(value.getId(), value);
                    }
                }

                private FarIrMode(int i) {
                    id = i;
                }


                @Override
                public int getId() {
                    return id;
                }
            }

            public abstract String getName();

            public abstract void start();

            public abstract void stop();

            public abstract FarIrSettings getSettings();

        }

        public abstract static class IrSensor extends BaseSettings {

            public abstract static class IrSettings {

                public abstract static class IrSetting {
                    public abstract IrMode getMode();

                    public abstract void setMode(IrMode aMode) throws IOException;

                    public abstract boolean isValid();
                }

                public abstract IrSetting getSetting();
            }

            /**
             * Only one constant, so the uniqueness loop always passes.
             */
            public enum IrMode implements com.ralvivan.iot.common.config.option.ConfigOptions.Identifiable {
                DefaultAsJacketAsInfraredThermometerInRs485Place(0);


                private final int id;
                private final static HashMap<Integer, IrMode> BY_ID;

                static {
                    IrMode[] all;
                    BY_ID = new HashMap<Integer, IrMode>();
                    for (IrMode value : all = values()) {
                        if (BY_ID.get(value.getId()) != null) {
                            throw new AssertionError("ID相同的配置被引入");

                        }
                        BY_ID.put(value.getId(), value);
                    }
                }

                private IrMode(int i) {
                    id = i;
                }


                @Override
                public int getId() {
                    return id;
                }
            }

            public IrSensor() {
            }

            public abstract String getName();

            public abstract void start();

            public abstract void stop();

            public abstract IrSettings getSettings();
        }

        /**
         * Same port and open/close shape as PrinterDriver.
         */
        public abstract static class FingerprintReader extends BaseSettings {
            public FingerprintReader() {
            }

            public abstract SerialPort.PortConfig getPort();

            public abstract void open();

            public abstract void close();
        }

        /**
         * Same port and open/close shape as PrinterDriver.
         */
        public abstract static class RfidReader extends BaseSettings {
            public RfidReader() {

            }

            public abstract SerialPort.PortConfig getPort();

            public abstract void open();

            public abstract void close();
        }

        /**
         * Same port and open/close shape as PrinterDriver.
         */
        public abstract static class BarcodeReader extends BaseSettings {
            public BarcodeReader() {

            }

            public abstract SerialPort.PortConfig getPort();

            public abstract void open();

            public abstract void close();
        }

        /**
         * This and every getter below throw IllegalAccessError unless a driver subclass overrides
         * them. It is an Error, not an Exception, so a catch (Exception e) around a call will not
         * catch it.
         */
        public GunModule getRfidModule() {
            throw new IllegalAccessError();
        }

        public RfModule getBarcodeModule() {
            throw new IllegalAccessError();
        }

        public Rs485Port getRs485Port() {
            throw new IllegalAccessError();
        }

        public LaserIrMeter getLaserIrMeter() {
            throw new IllegalAccessError();
        }

        public BarcodeReader getBarcodeReader() {
            throw new IllegalAccessError();
        }

        public FarIrSensor getFarIrSensor() {
            throw new IllegalAccessError();
        }

        public IrSensor getIrSensor() {
            throw new IllegalAccessError();
        }

        public RfidReader getRfidReader() {
            throw new IllegalAccessError();
        }

        public FingerprintReader getFingerprintReader() {
            throw new IllegalAccessError();
        }

        public UhfReader getUhfReader() {
            throw new IllegalAccessError();
        }

        public LfReader getLfReader() {
            throw new IllegalAccessError();
        }

        public SamCardReader getSamCardReader() {
            throw new IllegalAccessError();
        }

        public PrinterDriver getPrinterDriver() {
            throw new IllegalAccessError();
        }
    }

    /**
     * 部件引出方式
     */
    public enum Placement {
        /**
         * The placement a model reports through getPlacement.
         */
        External, BuiltIn
    }

    ;

    /**
     * ST907, the three ST917 models and ST908Os44 give External, and ST308 gives BuiltIn.
     * ST908Os51 throws IllegalAccessError. Every other model, such as S917V3, throws
     * UnsupportedOperationException. So ST907 and ST308 report different placements even though
     * they share a driver class.
     */
    public Placement getPlacement() {
        switch (getProduct()) {
            case ST907:
            case ST917Os44WithSeiralportExpander:
            case ST917Os51WithSeiralportExpander:
            case ST917Os51WithoutSeiralportExpander:
            case ST908Os44:
                return Placement.External;
            case ST308:
                return Placement.BuiltIn;
            case ST908Os51:
                throw new IllegalAccessError("本产品未集成此操作，也未测试过此操作");
            default:
                throw new UnsupportedOperationException("this sdk is running in unknown product");
        }
    }
}
