package com.ralvivan.iot.support.device;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The device the SDK runs on in a test: its files under a folder named by "device.root" (made
 * afresh once per test JVM) and its product properties. One product per process on a device, so a
 * switch of product starts ProductManager over.
 */
public final class TestDevice {
    /**
     * Pin folders that ProductManagerTest writes into without creating them itself.
     */
    private static final String[] DIRS = {"sys/class/senter_ctrl/SCAN_IN_EN", "sys/class/senter_ctrl/SCAN_TRIG",
            "sys/class/senter_ctrl/LDO_FB_EN", "sys/class/senter_ctrl/SWITCH_0.5A_EN3",
            "sys/class/senter_ctrl/USB_DCDC_1.5A_EN", "sys/devices/soc.0/xt_dev.68", "proc", "dev"};
    private static final String USB = "sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/";

    private TestDevice() {
    }

    /**
     * Builds the folder once per JVM and records it in "device.root". Later calls return it
     * without wiping, so files persist from test to test. synchronized keeps two first callers
     * from wiping each other's setup. A "device.root" set beforehand is used as it is, with
     * nothing created.
     */
    public static synchronized String root() throws IOException {
        String root = System.getProperty("device.root");
        if (root == null) {
            Path path = new File("target/device-root").getAbsoluteFile().toPath();
            if (Files.exists(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    // Reverse order deletes children before their folders, since File.delete fails
                    // on a non-empty folder.
                    walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            for (String dir : DIRS) Files.createDirectories(path.resolve(dir));
            Files.createDirectories(path.resolve(USB));
            // Every USB switch file starts at "0".
            for (String pin : new String[]{"host", "channel", "mode", "vbus_en", "dcdc_en"})
                Files.write(path.resolve(USB + pin), "0".getBytes());
            root = path.toString();
            System.setProperty("device.root", root);
        }
        return root;
    }

    /**
     * Makes this the product: pt.label, ro.product.name and ro.software.version as given.
     */
    public static void use(String label, String name, String version) throws Exception {
        root();
        android.os.SystemProperties.set("pt.label", label);
        android.os.SystemProperties.set("ro.product.name", name);
        android.os.SystemProperties.set("ro.software.version", version);
        // Clears the private static singleton so the next getInstance() detects the product from
        // the new properties.
        Field instance = ProductManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * What a device file holds now (a pin file keeps every value written, the last one counts).
     */
    public static String read(String path) throws IOException {
        // trim drops trailing whitespace such as a newline.
        return new String(Files.readAllBytes(new File(root(), path).toPath())).trim();
    }

    public static void write(String path, String value) throws IOException {
        Files.write(new File(root(), path).toPath(), value.getBytes());
    }
}
