/*
 * Defines what a device platform backend offers: lifecycle hooks, Ethernet card power and DHCP,
 * PPPoE credentials, dialing, state and error codes, status-bar icon toggles, and handles to the
 * scanner and IoT components. The nested PlatformControlStub gives every one of these a default.
 * Its three lifecycle methods do nothing, and every other method throws IllegalAccessError naming
 * the call. A backend extends the stub and overrides only what its hardware supports, so an
 * unsupported feature fails at the call instead of returning a made-up value.
 */
package com.ralvivan.iot.support.device;

import android.content.Context;

import java.util.Set;

/**
 * Package-private, so code outside this package reaches these operations through public subclasses
 * of the stub such as SystemControl.
 */
interface PlatformControl {
    /**
     * Returns the device types whose current functions collide with the given one.
     */
    Set<ProductManager.DeviceType> checkCurrentFunctionsCollisionWith(ProductManager.DeviceType deviceType);

    /**
     * Returns the handle to the on-board scanner.
     */
    ProductManager.ReaderBase getBarcodeScannerHandle();

    /**
     * Base implementation: platform calls throw {@link IllegalAccessError}, lifecycle calls do nothing.
     */
    abstract class PlatformControlStub implements PlatformControl {


        /**
         * Lifecycle methods default to no-ops so callers can run init, refresh and release on any
         * backend without knowing which features it implements.
         */
        @Override
        public void init(Context context) {

        }

        @Override
        public void release() {
        }

        @Override
        public void refresh() {

        }

        @Override
        public void startNetcard() {
            // IllegalAccessError is an Error, not an Exception, so a caller's catch (Exception)
            // will not absorb it; catch Error or Throwable to probe for support.
            throw new IllegalAccessError("platform error: invalid call  startNetcard");
        }

        @Override
        public void stopNetcard() {
            throw new IllegalAccessError("platform error: invalid call  stopNetcard");

        }

        @Override
        public void setPppoeCredentials(String username, String password) {
            // The message says setPPPoEParams rather than the method name, as several stubs below
            // also do, so search logs by these strings.
            throw new IllegalAccessError("platform error: invalid call  setPPPoEParams");

        }

        @Override
        public void startPppoeDial() {
            throw new IllegalAccessError("platform error: invalid call  startPPPoEDial");
        }

        @Override
        public void stopPppoeDial() {
            throw new IllegalAccessError("platform error: invalid call  stopPPPoEDial");

        }

        @Override
        public void startDhcp() {
            throw new IllegalAccessError("platform error: invalid call  startDHCP");

        }

        @Override
        public int checkPppoeState() {
            throw new IllegalAccessError("platform error: invalid call  checkPPPoEState");

        }


        @Override
        public boolean checkEth0Powered() {
            throw new IllegalAccessError("platform error: invalid call  checkEth0Powered");

        }

        @Override
        public Set<ProductManager.DeviceType> checkCurrentFunctionsCollisionWith(ProductManager.DeviceType deviceType) {
            throw new IllegalAccessError("platform error: invalid call  checkCurrentFunctionsCollisionWith");

        }

        @Override
        public int getPppoeError() {
            throw new IllegalAccessError("platform error: invalid call  getPPPoEError");

        }

        @Override
        public void setPppoeIconVisible(Context context, boolean display) {
            throw new IllegalAccessError("platform error: invalid call  pppoePicState");

        }

        @Override
        public void setNetcardIconVisible(Context context, boolean display) {
            throw new IllegalAccessError("platform error: invalid call  netcardPicState");

        }

        @Override
        public ProductManager.ReaderBase getBarcodeScannerHandle() {
            throw new IllegalAccessError("platform error: invalid call  getBarcodeScannerHandle");

        }

        @Override
        public String[] getPppoeUserNameAndPassword() {
            throw new IllegalAccessError("platform error: invalid call  getPppoeUserNameAndPassword");

        }

        @Override
        public ProductManager.Components getIotHandle() {
            throw new IllegalAccessError("platform error: invalid call  getIotHandle");

        }
    }

    void init(Context context);

    void release();

    void refresh();

    void startNetcard();

    void stopNetcard();

    void setPppoeCredentials(String username, String password);

    void startPppoeDial();

    void stopPppoeDial();

    void startDhcp();

    /**
     * In SystemControl this returns one of the SystemControl.PppoeStates codes, or -1 when the
     * observed state matches none of them.
     */
    int checkPppoeState();

    boolean checkEth0Powered();

    int getPppoeError();

    void setPppoeIconVisible(Context context, boolean display);

    void setNetcardIconVisible(Context context, boolean display);

    /**
     * SystemControl returns a two-element array with the user name at index 0 and the password at
     * index 1, or null when no credentials can be parsed.
     */
    String[] getPppoeUserNameAndPassword();

    ProductManager.Components getIotHandle();
}
