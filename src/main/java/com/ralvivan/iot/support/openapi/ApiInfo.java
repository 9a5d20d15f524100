/*
 * Reports the device API's version and whether the API suits the current platform. getVersion
 * hands out a Version object whose getters read fixed static fields, so every instance reports the
 * same numbers. isPlatformCompatible returns whatever ProductManager.init returns. The
 * package-private barcode and UHF checks reduce to that same result.
 */
package com.ralvivan.iot.support.openapi;

import com.ralvivan.iot.support.device.ProductManager;

/**
 * 设备Api信息
 */
public final class ApiInfo {

    private ApiInfo() {
    }


    /**
     * 获取设备Api版本信息
     * <p>
     * 版本号由四个部分组成,形如major.minor.patch.reversion
     *
     * @return 设备Api的版本信息
     */
    public static Version getVersion() {
        // A new object on each call, but all instances read the same static fields below; equals
        // is not overridden, so two instances are not equal to each other.
        return new Version();
    }


    /**
     * 判断本设备使用的此Api是否适配本设备所用平台
     *
     * @return true：适配 false:不适配
     */
    public static boolean isPlatformCompatible() {

        // ProductManager.init runs on every call, so each compatibility check repeats it.
        return ProductManager.init();

    }


    /**
     * 判断当前平台是否可能有条码模块
     */
    static boolean mayBarcodeExits() {
        // Equivalent to returning isPlatformCompatible(), with no module-specific test here;
        // mayUhfExits below works the same way.
        if (!isPlatformCompatible())   //平台不支持
        {
            return false;
        }

        return true;
    }

    /**
     * 判断当前平台是否可能有UHF模块
     */
    static boolean mayUhfExits() {
        if (!isPlatformCompatible())   //平台不支持
        {
            return false;
        }

        return true;
    }


    @Deprecated
    private static final float Ver = 2.7f;


    /**
     * 获取API版本号
     */
    @Deprecated
    public static float getVer() {
        return Ver;
    }

    /**
     * 设备Api版本
     * <p>
     * 版本号由四个部分组成,形如major.minor.patch.reversion
     */
    public final static class Version {


        private Version() {

        }


        /**
         * 获取主版本号
         *
         * @return 主版本号
         */
        public int getMajor() {
            return major;
        }

        /**
         * 获取副版本号
         *
         * @return 副版本号
         */
        public int getMinor() {
            return minor;
        }

        /**
         * 获取补丁版本号
         *
         * @return 补丁版本号
         */
        public int getPatch() {
            return patch;
        }


        /**
         * 获取修订版本号
         *
         * @return 修订版本号
         */
        public int getReversion() {
            return revision;
        }

        /**
         * 获取版本后缀
         *
         * @return 后缀
         */
        public String getSuffix() {
            return suffix;
        }

        @Override
        public String toString() {
            // Joins five parts, so with the values below the result is 1.2.3.104.release.
            return major + "." + minor + "." + patch + "." + revision + "." + suffix;
        }


        /**
         * Non-final statics, but nothing in this class writes them; CommonBuildInfo carries the
         * same 1, 2, 3, 104 and release.
         */
        private static int major = 1;  //主版本号
        private static int minor = 2;  //副版本号
        private static int patch = 3;  //补丁版本号
        private static int revision = 104;  //修订版本号
        private static String suffix = "release";  //版本后缀


    }


}
