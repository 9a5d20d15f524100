/*
 * Drives ProductManager's drivers on four products, with the pin folders created under device.root
 * beforehand and read back by their last character. Each test asks a peripheral's getDeviceTypes
 * (empty while nothing else holds its port), powers the peripheral on, and checks its pins and
 * what peripherals sharing the port report. It then powers the peripheral off and releases or
 * resets it.
 */
package com.ralvivan.iot.support.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Each driver family as ProductManager hands it out for its product: a peripheral claimed, powered
 * (its pins written under the device.root folder), powered off and released, and a peripheral on
 * the same port refused while the first is held.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverFamiliesTest {
    private static final String XT = "sys/devices/soc/soc:xt_dev/";
    private static final String SENTER = "sys/class/senter_ctrl/";

    /**
     * Switches the test device to the product label and creates the folders the drivers write
     * into, so pin writes land under device.root; the returned manager matches the label.
     */
    private static ProductManager product(String label) throws Exception {
        TestDevice.use(label, "", "");
        for (String dir : new String[]{XT, "sys/encrypt_ctrl", "sys/rfid_ctrl", "sys/bus/i2c/devices/1-0030", "sys/bus/i2c/devices/5-0030"})
            Files.createDirectories(Paths.get(TestDevice.root(), dir));
        for (String pin : new String[]{"GPIO_BB2", "GPIO_BB3", "GPIO_FB2", "GPIO_FB3", "GPIO_IR2", "GPIO_IR3",
                "LDO_IR_EN", "SWITCH_VBAT_1.5A_EN", "USB_DCDC_2.5A_EN", "LDO_BB_EN", "UART_SEL1_EN"})
            Files.createDirectories(Paths.get(TestDevice.root(), SENTER, pin));
        return ProductManager.getInstance();
    }

    private static char pin(String path) throws IOException {
        String written = TestDevice.read(path);
        // The value is the last character of what was written.
        return written.charAt(written.length() - 1);
    }

    @Test
    public void sdm636FamilyOnBothSdm636Products() throws Exception {
        // ST-T009 maps to its own product model, and the rest of the test uses ST-T008 on the same
        // family.
        assertEquals(ProductManager.ProductModel.S917Os81Qingdao_HaixinDevice, product("ST-T009").getProduct());
        ProductManager manager = product("ST-T008");
        Components.RfModule uhf = manager.getReaderSettings().getBarcodeModule();
        assertEquals(Collections.emptySet(), uhf.getDeviceTypes());
        uhf.start();
        // Starting the UHF module drives xt_gpio_bb2 and the xt_ldo_bb_en rail high.
        assertEquals('1', pin(XT + "xt_gpio_bb2"));
        assertEquals('1', pin(XT + "xt_ldo_bb_en"));
        // the barcode scanner and the far-IR sensor share the UHF module's jacket port
        assertEquals(EnumSet.of(DeviceType.Uhf), manager.getSupportedDevices(DeviceType.Barcode));
        assertEquals(EnumSet.of(DeviceType.Uhf), manager.getReaderSettings().getRs485Port().getDeviceTypes());
        uhf.stop();
        uhf.reset();
        // stop and then reset turn the rail off.
        assertEquals('0', pin(XT + "xt_ldo_bb_en"));

        ProductManager.ReaderBase barcode = manager.getReaderBase();
        assertEquals(Collections.emptySet(), barcode.getSupportedTypes());
        barcode.refresh();
        // The barcode path sets bb2 low and bb3 high and switches on xt_switch_vbat_1A5_en.
        assertEquals('0', pin(XT + "xt_gpio_bb2"));
        assertEquals('1', pin(XT + "xt_gpio_bb3"));
        assertEquals('1', pin(XT + "xt_switch_vbat_1A5_en"));
        barcode.close();
        barcode.release();
        assertEquals('0', pin(XT + "xt_switch_vbat_1A5_en"));

        Components.GunModule lf = manager.getReaderSettings().getRfidModule();
        assertEquals(Collections.emptySet(), lf.getDeviceTypes());
        // Choosing model D powers the module through the enable file of I2C device 1-0030 and
        // gives it the ttyXRM0 port.
        lf.setModel(Components.GunModule.GunModel.ModelD_134kSmcHrm20);
        assertEquals('1', pin("sys/bus/i2c/devices/1-0030/enable"));
        assertTrue(lf.getPortName().endsWith("/dev/ttyXRM0"));
        lf.release();
        lf.reset();
        // After release and reset, rfid_on reads 0.
        assertEquals('0', pin("sys/rfid_ctrl/rfid_on"));
    }

    @Test
    public void jacketFamilyOnSt907V60() throws Exception {
        ProductManager manager = product("ST-T006");
        ProductManager.ReaderBase barcode = manager.getReaderBase();
        assertEquals(Collections.emptySet(), barcode.getSupportedTypes());
        barcode.refresh();
        assertEquals('0', pin(XT + "xt_gpio_bb2"));
        assertEquals('1', pin(XT + "xt_gpio_bb3"));
        assertEquals('1', pin(XT + "xt_ldo_bb_en"));
        // While the barcode reader base holds the port, the BarcodeReader component reports
        // Barcode as its blocker.
        assertEquals(EnumSet.of(DeviceType.Barcode), manager.getReaderSettings().getBarcodeReader().getDeviceTypes());
        barcode.close();
        barcode.release();
        assertEquals('0', pin(XT + "xt_ldo_bb_en"));

        Components.BarcodeReader idcard = manager.getReaderSettings().getBarcodeReader();
        assertEquals(Collections.emptySet(), idcard.getDeviceTypes());
        idcard.open();
        // Opening this reader drives xt_usb_dcdc_2A5_en high; close and then reset turn it off.
        assertEquals('1', pin(XT + "xt_usb_dcdc_2A5_en"));
        idcard.close();
        idcard.reset();
        assertEquals('0', pin(XT + "xt_usb_dcdc_2A5_en"));
    }

    @Test
    public void sdm450FamilyOnS917V6Update() throws Exception {
        ProductManager manager = product("ST-T011");
        Components.RfModule uhf = manager.getReaderSettings().getBarcodeModule();
        Components.GunModule lf = manager.getReaderSettings().getRfidModule();
        // fitted outside, the UHF module takes the back-board port and rails the LF gun uses
        assertEquals(Collections.emptySet(), uhf.getDeviceTypes());
        uhf.start();
        assertEquals('1', pin(SENTER + "LDO_BB_EN/value"));
        // While UHF runs, the LF gun reports Uhf; after stop and reset it reports nothing again.
        assertEquals(EnumSet.of(DeviceType.Uhf), lf.getDeviceTypes());
        uhf.stop();
        uhf.reset();
        assertEquals('0', pin(SENTER + "LDO_BB_EN/value"));
        assertEquals(Collections.emptySet(), lf.getDeviceTypes());
        lf.setModel(Components.GunModule.GunModel.ModelA_134k6900);
        // Model A on this product is powered by the USB_DCDC_2.5A_EN rail.
        assertEquals('1', pin(SENTER + "USB_DCDC_2.5A_EN/value"));
        lf.release();
        lf.reset();
        assertEquals('0', pin(SENTER + "USB_DCDC_2.5A_EN/value"));

        // built in, it takes the inner port from the far-IR sensor through the UART select line
        uhf.getSettings().getMode().setBuildMode(Components.RfModule.RfBuildMode.BuildIn);
        try {
            assertEquals(Collections.emptySet(), uhf.getDeviceTypes());
            uhf.start();
            // Built in, starting UHF drives UART_SEL1_EN low, and reset sets it back high.
            assertEquals('0', pin(SENTER + "UART_SEL1_EN/value"));
            assertEquals(EnumSet.of(DeviceType.Uhf), manager.getReaderSettings().getRs485Port().getDeviceTypes());
            uhf.stop();
            uhf.reset();
            assertEquals('1', pin(SENTER + "UART_SEL1_EN/value"));
            assertEquals('0', pin(SENTER + "LDO_FB_EN/value"));
        } finally {
            // The build mode is a stored setting; resetting it keeps BuildIn from reaching later
            // tests.
            com.ralvivan.iot.support.device.handles.HandleSettings.rfBuildMode.reset();
        }
    }

    @Test
    public void st927KnowsItsLfModuleOnlyBySetting() throws Exception {
        Components.GunModule.GunSettings.GunConfig installed = product("ST-T005").getReaderSettings().getRfidModule().getSettings().getConfig();
        // The model is written through the first driver's settings.
        installed.setModel(Components.GunModule.GunModel.ModelC_125k6930);
        // a driver made anew, as in another process, reads the same setting
        Components.GunModule lf = product("ST-T005").getReaderSettings().getRfidModule();
        assertEquals(Components.GunModule.GunModel.ModelC_125k6930, lf.getSettings().getConfig().getModel());
        try {
            // getPortName throws IllegalAccessError, which is an Error and not an Exception, so
            // the catch names that type exactly.
            lf.getPortName();
            fail("no port is known for the ST927's LF module");
        } catch (IllegalAccessError expected) {
        }
    }
}
