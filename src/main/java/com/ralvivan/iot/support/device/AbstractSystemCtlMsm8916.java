/*
 * Runs device shell commands to control networking on an MSM8916 platform. Starting DHCP first
 * kills every dhcpcd process found by parsing `ps` output, then launches a new dhcpcd on eth0,
 * while refresh only does the killing. The network card is switched by starting the openlan or
 * closelan services. Subclasses must supply collision checking and the barcode reader handle.
 */
package com.ralvivan.iot.support.device;

import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.ReaderBase;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.ShellCommander;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractSystemCtlMsm8916 extends SystemControl {

    protected AbstractSystemCtlMsm8916() {
    }

    private static final String TAG = "SystemCtlMsm8916St917";

    @Override
    public final void startDhcp() {
        if (GatedLog.isEnabled()) GatedLog.verbose("SystemCtlMSM8916", "startDHCP in");
        // This must run before the launch below; in the reverse order the new dhcpcd would show up
        // in `ps` and be killed as well.
        removeAllDhcpProcess();
        ShellCommander.runDeviceCommand("dhcpcd -L eth0");
    }

    @Override
    public final void refresh() {
        removeAllDhcpProcess();
    }

    @Override
    public final void startNetcard() {

        ShellCommander.runDeviceCommand("start openlan");

    }

    @Override
    public final void stopNetcard() {

        // Switching off also uses `start`, with the closelan service name, not `stop`.
        ShellCommander.runDeviceCommand("start closelan");
    }

    /**
     * 清除所有dhcp进程
     */
    private static void removeAllDhcpProcess() {
        if (GatedLog.isEnabled()) GatedLog.verbose("SystemCtlMSM8916", "removeAllDhcpProcess in");
        // One kill command runs per PID, so an empty array means no command is issued.
        for (String pid : getAllDhcpProcess()) {
            if (GatedLog.isEnabled()) GatedLog.verbose("SystemCtlMSM8916", "removeAllDhcpProcess kill ", pid);
            ShellCommander.runDeviceCommand("kill " + pid);
        }
    }

    /**
     * 获取所有dhcp的进程号PID
     *
     * @return 所有dhcp的进程号PID
     */
    private static String[] getAllDhcpProcess() {
        if (GatedLog.isEnabled()) GatedLog.verbose("SystemCtlMSM8916", "getAllDhcpProcess in");
        List<String> psGrepDhcp = ShellCommander.runDeviceCommand("ps |grep dhcp");
        // No output at all gives an empty array, and the caller then kills nothing.
        if (psGrepDhcp.size() == 0) {
            if (GatedLog.isEnabled()) GatedLog.verbose("SystemCtlMSM8916", "ps |grep dhcp没有结果");
            return new String[]{};
        }

        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < psGrepDhcp.size(); ++i) {
            String psGrepDhcpLine = psGrepDhcp.get(i);
            if (GatedLog.isEnabled()) GatedLog.verbose("SystemCtlMSM8916", "ps |grep dhcp结果:", i, " ", psGrepDhcpLine);
            if (psGrepDhcpLine != null && !psGrepDhcpLine.trim().isEmpty()) {
                psGrepDhcpLine = psGrepDhcpLine.trim();
                String[] sp = psGrepDhcpLine.split("\\s+");
                // Only lines that split into exactly nine whitespace-separated fields are used; a
                // line with more or fewer fields, such as one whose command carries arguments, is
                // skipped.
                if (sp.length != 9) {
                    if (GatedLog.isEnabled()) GatedLog.verbose("SystemCtlMSM8916", "ps |grep dhcp结果:", i, " ", psGrepDhcpLine, " sp.length!=9");
                    continue;
                }

                // Example: "root 1234 1 2000 600 0 0 S dhcpcd" splits into nine fields and the
                // last one matches, so "1234" from index 1 is kept as the PID.
                if (sp[8].equals("dhcpcd")) {
                    if (GatedLog.isEnabled()) GatedLog.verbose("SystemCtlMSM8916", "ps |grep dhcp结果:", i, " ", psGrepDhcpLine, " add:", sp[1]);
                    result.add(sp[1]);
                    continue;
                }
            }
        }
        return result.toArray(new String[]{});
    }

    /**
     * These are re-declared abstract, so each concrete subclass must provide its own collision
     * check and barcode reader.
     */
    @Override
    public abstract Set<DeviceType> checkCurrentFunctionsCollisionWith(DeviceType deviceType);

    @Override
    public abstract ReaderBase getBarcodeScannerHandle();
}
