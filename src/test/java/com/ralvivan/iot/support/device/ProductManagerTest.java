/*
 * Checks ProductManager on several product labels set through TestDevice: how a label and version
 * map to a ProductModel, and which pin or proc files each product's LF, UHF and USB drivers write.
 * Pin values are compared by suffix and proc switches by their whole text. SDK_INT is changed only
 * inside a try whose finally puts it back.
 */
package com.ralvivan.iot.support.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.Components.GunModule.GunModel;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.ProductModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * Products detected from their properties, and their drivers' peripherals obtained, powered through
 * the device's pin files and released.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductManagerTest {
    private static final String SENTER = "/sys/class/senter_ctrl/";
    private static final String XT = "/sys/devices/soc.0/xt_dev.68/";
    private static final String USB = "/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/";

    @Test
    public void detectsTheProductFromItsProperties() throws Exception {
        TestDevice.use("ST-T012", "", "S917_V2.1OG");
        // With version S917_V2.1OG, ST-T012 maps to S917V9_GMS; with an empty version it maps to
        // S917V9.
        assertEquals(ProductModel.S917V9_GMS, ProductManager.getInstance().getProduct());
        // Spaces and lower case in the label still give S917V9.
        TestDevice.use(" st-t012 ", "", "");
        assertEquals(ProductModel.S917V9, ProductManager.getInstance().getProduct());
        // A device with no label is matched by its second property, and st309_cn maps to ST308.
        TestDevice.use("", "st309_cn", "");
        assertEquals(ProductModel.ST308, ProductManager.getInstance().getProduct());
        // ST-T003 is an ST908 only on Android 4.4 and 5.1
        TestDevice.use("ST-T003", "", "");
        // On the test's default SDK, ST-T003 matches no product, so init returns false.
        assertFalse(ProductManager.init());
    }

    @Test
    public void s917v9PowersItsLfModuleThroughPinFiles() throws Exception {
        TestDevice.use("ST-T012", "", "");
        Components.GunModule lf = ProductManager.getInstance().getReaderSettings().getRfidModule();
        assertEquals(Collections.emptySet(), lf.getDeviceTypes());
        // Model D is powered by three S917V9 rails, all written 1.
        lf.setModel(GunModel.ModelD_134kSmcHrm20);
        assertPins("1", SENTER + "LDO_FB_EN/value", SENTER + "SWITCH_0.5A_EN3/value", SENTER + "USB_DCDC_1.5A_EN/value");
        lf.release();
        assertPins("0", SENTER + "LDO_FB_EN/value", SENTER + "SWITCH_0.5A_EN3/value", SENTER + "USB_DCDC_1.5A_EN/value");
        // release powers the module off but leaves it enabled; only reset clears isEnabled.
        assertTrue(lf.isEnabled());
        lf.reset();
        assertFalse(lf.isEnabled());
    }

    @Test
    public void s917v9RefusesLfWhileUhfIsHeld() throws Exception {
        TestDevice.use("ST-T012", "", "");
        Components components = ProductManager.getInstance().getReaderSettings();
        // The barcode module's empty answer leaves it holding the port: the LF module then reports
        // Uhf and stays disabled until the barcode module is reset.
        assertEquals(Collections.emptySet(), components.getBarcodeModule().getDeviceTypes());
        assertEquals(Collections.singleton(DeviceType.Uhf), components.getRfidModule().getDeviceTypes());
        assertFalse(components.getRfidModule().isEnabled());
        components.getBarcodeModule().reset();
        assertEquals(Collections.emptySet(), components.getRfidModule().getDeviceTypes());
        components.getRfidModule().reset();
    }

    @Test
    public void st908PowersItsLfModuleAndRefusesItWhileUhfIsHeld() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to KITKAT by reflection and restored in
        // finally for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            TestDevice.use("ST-T003", "", "");
            assertEquals(ProductModel.ST908Os44, ProductManager.getInstance().getProduct());
            Components components = ProductManager.getInstance().getReaderSettings();
            assertEquals(Collections.emptySet(), components.getBarcodeModule().getDeviceTypes());
            assertEquals(Collections.singleton(DeviceType.Uhf), components.getRfidModule().getDeviceTypes());
            components.getBarcodeModule().reset();
            Components.GunModule lf = components.getRfidModule();
            assertEquals(Collections.emptySet(), lf.getDeviceTypes());
            // model A built in: the UART routed inside, the 5 V RFID rail on
            lf.setModel(GunModel.ModelA_134k6900);
            assertPins("1", XT + "xt_uart_a", XT + "xt_uart_b", XT + "xt_rfid_5v_en");
            lf.release();
            // release sets all three back to 0.
            assertPins("0", XT + "xt_uart_a", XT + "xt_uart_b", XT + "xt_rfid_5v_en");
            lf.reset();
            assertFalse(lf.isEnabled());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void st308PowersItsLfModuleThroughShellSwitches() throws Exception {
        TestDevice.use("", "ST308", "");
        Components.GunModule lf = ProductManager.getInstance().getReaderSettings().getRfidModule();
        assertEquals(Collections.emptySet(), lf.getDeviceTypes());
        lf.setModel(GunModel.ModelA_134k6900);
        // ST308 switches are proc files that take on and off; model A turns vbat_en and usb_dc_en
        // on and gpio127_ctl off.
        assertEquals("on", TestDevice.read("/proc/vbat_en"));
        assertEquals("on", TestDevice.read("/proc/usb_dc_en"));
        assertEquals("off", TestDevice.read("/proc/gpio127_ctl"));
        lf.release();
        // release turns both rails off; gpio127_ctl is not checked after it.
        assertEquals("off", TestDevice.read("/proc/vbat_en"));
        assertEquals("off", TestDevice.read("/proc/usb_dc_en"));
        lf.reset();
        assertFalse(lf.isEnabled());
    }

    @Test
    public void switchesUsbHostAndDeviceMode() throws Exception {
        // usb2 behind the S917V9 fingerprint reader, usb3 behind the S917V9_GMS power handle
        for (String version : new String[]{"", "OG"}) {
            // Each version goes through the same open and close sequence and is expected to write
            // the same values.
            TestDevice.use("ST-T012", "", version);
            Components.LaserIrMeter meter = ProductManager.getInstance().getReaderSettings().getLaserIrMeter();
            meter.open();
            assertEquals("3", TestDevice.read(USB + "channel"));
            assertEquals("1", TestDevice.read(USB + "mode"));
            assertEquals("1", TestDevice.read(USB + "host"));
            // The test writes 0 to vbus_en before close; close then keeps channel 3 and writes 0
            // to mode and host.
            TestDevice.write(USB + "vbus_en", "0");
            meter.close();
            assertEquals("3", TestDevice.read(USB + "channel"));
            assertEquals("0", TestDevice.read(USB + "mode"));
            assertEquals("0", TestDevice.read(USB + "host"));
        }
    }

    private static void assertPins(String value, String... pins) throws Exception {
        for (String pin : pins) {
            // The pin path is the failure message, so a failing check names its pin, and endsWith
            // lets other text come before the value.
            assertTrue(pin, TestDevice.read(pin).endsWith(value));
        }
    }
}
