/*
 * Base backend that drives networking through shell commands and system properties. It starts DHCP
 * and the PPPoE dial service with start/stop commands and keeps PPPoE credentials in a one-line
 * file. It derives dial state from the ppp0 operstate plus the init.svc.pppd_aim_pppoe property,
 * and the exit code from net.gprs.ppp-exit. Status-bar icons are toggled by broadcast intents, and
 * the nested PowerNode types switch hardware power by writing device files. The class stays
 * abstract and keeps the throwing stubs for the net card, scanner and IoT handle, so subclasses
 * supply those.
 */
package com.ralvivan.iot.support.device;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.ShellCommander;
import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class SystemControl extends PlatformControl.PlatformControlStub {
    private static final String TAG = "SystemControl";
    /**
     * The start and stop commands are run through ShellCommander and their output is discarded, so
     * nothing here reports whether a service actually started.
     */
    private static String DHCP_START_CMD = "start dhcpcd-eth";

    /**
     * setPppoeCredentials writes one line of the form user NAME password PASS here, and
     * getPppoeUserNameAndPassword parses that line back.
     */
    private static String AIM_INFO_PATH = "/data/data/com.android.providers.telephony/aimInfo";
    private static String PPP0_STATE_CMD = "cat /sys/class/net/ppp0/operstate";

    private static String PPPOE_START_CMD = "start pppd_aim_pppoe";
    private static String PPPOE_STOP_CMD = "stop pppd_aim_pppoe";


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
    public void startDhcp() {
        ShellCommander.runDeviceCommand(DHCP_START_CMD);
    }


    @Override
    public void startPppoeDial() {
        // Delegates to the final startPppoeDaemon, so a subclass that overrides startPppoeDial can
        // still run the base command from its override.
        startPppoeDaemon();
    }

    @Override
    public void stopPppoeDial() {
        stopPppoeDaemon();
    }

    @Override
    public final int getPppoeError() {
        int error = getPppoeExitCode();
        return error;
    }

    @Override
    public final void setPppoeIconVisible(Context context, boolean display) {
        if (context == null) return;
        if (display) {
            // Both branches send the same action; only the ShowPppoe boolean extra tells a
            // receiver whether to show or hide the icon.
            Intent it = new Intent("android.intent.action.pppoe");
            it.putExtra("ShowPppoe", true);
            context.sendBroadcast(it);
            if (GatedLog.isEnabled()) {
                GatedLog.verbose("网络", "PPPOE图标 显示");
            }
        } else {
            Intent it = new Intent("android.intent.action.pppoe");
            it.putExtra("ShowPppoe", false);
            context.sendBroadcast(it);
            if (GatedLog.isEnabled()) {
                GatedLog.verbose("网络", "PPPOE图标 隐藏");
            }
        }
    }

    @Override
    public final void setNetcardIconVisible(Context context, boolean display) {
        if (context == null) return;
        if (display) {
            Intent it = new Intent("android.intent.action.netcard");
            it.putExtra("ShowNetcard", true);
            context.sendBroadcast(it);
            if (GatedLog.isEnabled()) {
                GatedLog.verbose("网络", "网卡图标 显示");
            }
        } else {
            Intent it = new Intent("android.intent.action.netcard");
            it.putExtra("ShowNetcard", false);
            context.sendBroadcast(it);
            if (GatedLog.isEnabled()) {
                GatedLog.verbose("网络", "网卡图标 隐藏");
            }
        }

    }

    @Override
    public void setPppoeCredentials(String username, String password) {
        // The shell strips the quotes, so the file holds raw values; a value with whitespace is
        // written intact but splits into extra tokens, and getPppoeUserNameAndPassword then
        // returns null.
        ShellCommander.runDeviceCommand("echo user " + shellQuote(username) + " password "
                + shellQuote(password) + " >" + AIM_INFO_PATH);
    }

    private static String shellQuote(String value) {
        // Closes the quote, adds an escaped quote and reopens, so it's becomes 'it'\''s'; a null
        // value becomes the text null through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public int checkPppoeState() {
        // Stays -1 when no branch matches, for example when the service property reads restarting;
        // that path logs errors and returns -1.
        int runState = -1;
        ShellCommander.setThreadDebug(false);
        // The output lines are joined by the list's toString, so the checks below are substring
        // tests over all of them.
        String stateValue = ShellCommander.runDeviceCommand(PPP0_STATE_CMD).toString();
        String statusString = SystemProperties.get("init.svc.pppd_aim_pppoe");
        // A ppp link that is up commonly reports operstate unknown rather than up, so that value
        // counts as success whatever the property says. Otherwise running means dialing, and
        // stopped or an empty property means no dial.
        if (stateValue.contains("unknown")) {
            runState = PppoeStates.STATE_DIAL_SUCCESS;
            if (GatedLog.isEnabled()) {
                GatedLog.verbose("checkPPPoEState", "Pppoe状态值：PPPOE_DIALSUC");
            }

        } else if (statusString.contains("running")
                && !stateValue.contains("unknown")) {
            runState = PppoeStates.STATE_DIALING;
            if (GatedLog.isEnabled()) {
                GatedLog.verbose("checkPPPoEState", "Pppoe状态值：PPPOE_DIALING");
            }

        } else if (statusString.contains("stopped") || statusString.isEmpty()) {
            runState = PppoeStates.STATE_NO_DIAL;
            if (GatedLog.isEnabled()) {
                GatedLog.verbose("checkPPPoEState", "Pppoe状态值：PPPOE_NODIAL");
            }
        } else {
            String reason = "PPPoEState 当前出现不应出现的值 ";
            for (int i = 0; i < 100; i++) {
                if (GatedLog.isEnabled()) {
                    GatedLog.error(TAG, reason + " " + runState);
                }
            }
        }
        ShellCommander.clearThreadDebug();
        if (GatedLog.isEnabled()) {
            GatedLog.verbose("checkPPPoEState", "Pppoe状态值", runState, " {Pppoe状态文件内容:", stateValue, " 系统属性内容:", statusString, "}");
        }
        return runState;
    }

    /**
     * 遍历linux命令 查看eth0是否存在 存在则表示网卡已加电
     */
    @Override
    public final boolean checkEth0Powered() {
        boolean eth0Powered = false;
        ShellCommander.setThreadDebug(false);
        // The pipeline prints the first column of eth0 rows in /proc/net/dev, such as eth0:, which
        // is why startsWith is used instead of equals; empty output leaves the result false.
        List<String> content = ShellCommander
                .runDeviceCommand("cat /proc/net/dev|busybox grep eth0|busybox awk '{ print $1}'");
        ShellCommander.clearThreadDebug();
        int nums = content.size();
        if (nums > 0) {
            for (int i = 0; i < nums; i++) {
                String ethString = content.get(i).trim();
                if (ethString.startsWith("eth0")) {
                    eth0Powered = true;
                    break;
                }
            }
        }
        if (GatedLog.isEnabled()) {
            GatedLog.verbose("checkEth0Powered", "检测到网卡 ", (eth0Powered ? "已" : "未"), " 加电：");
        }
        return eth0Powered;
    }

    /**
     * 无功能冲突，返回空集
     */
    @Override
    public Set<ProductManager.DeviceType> checkCurrentFunctionsCollisionWith(ProductManager.DeviceType type) {
        // Each call builds a new empty unmodifiable set, so callers cannot add to the result.
        return Collections.unmodifiableSet(new HashSet<ProductManager.DeviceType>());
    }

    protected final void startPppoeDaemon() {
        ShellCommander.runDeviceCommand(PPPOE_START_CMD);
    }

    protected final int getPppoeExitCode() {
        ShellCommander.setThreadDebug(false);
        String pppoeError = SystemProperties.get("net.gprs.ppp-exit").trim();
        ShellCommander.clearThreadDebug();
        int errorCode = 0;

        // The length check is needed because [0-9]* also matches an empty string, where parseInt
        // would throw. So 19 gives 19, while empty, -1 or 7a give 0, which makes 0 mean both no
        // error and unreadable. A digit string beyond int range passes the pattern and makes
        // parseInt throw NumberFormatException.
        if (pppoeError.length() > 0
                && Pattern.compile("[0-9]*").matcher(pppoeError).matches()) {
            errorCode = Integer.parseInt(pppoeError);
        }

        if (GatedLog.isEnabled()) {
            GatedLog.debug(TAG, "检查pppoe错误码:", errorCode, " raw:", pppoeError);
        }
        return errorCode;
    }

    protected final void stopPppoeDaemon() {
        ShellCommander.runDeviceCommand(PPPOE_STOP_CMD);
    }

    /**
     * 读取pppoe拨号的用户名和密码
     *
     * @return 用户名和密码字符串 用户名在索引位0 密码在索引位1
     */
    @Override
    public String[] getPppoeUserNameAndPassword() {
        // Returned only after both slots are filled, so callers get two parsed strings or null,
        // never these empty defaults.
        String[] userAndPasswd = {"", ""};
        String catAimInfoCmd = "cat " + AIM_INFO_PATH;
        List<String> tmpresult = ShellCommander.runDeviceCommand(catAimInfoCmd);
        // Drops leading lines that contain the command text, in case the shell echoes the command
        // before its output.
        for (; ; ) {
            if (tmpresult.size() > 0 && tmpresult.get(0).contains(catAimInfoCmd)) {
                tmpresult.remove(0);
                continue;
            }
            break;
        }
        if (tmpresult.size() == 0 || tmpresult.get(0) == null) {
            return null;
        }
        String result = tmpresult.get(0);
        // Only the first remaining line is parsed. For example, user  bob   password  s3cret
        // collapses to four tokens and gives bob and s3cret. A line with leading whitespace splits
        // into an empty first token plus four more and gives null, as does any other keyword in
        // slots 0 and 2.
        if (result.toUpperCase()
                .contains("user".toUpperCase())) {
            result = result.replaceAll("\\s+", " ");
            String[] temp = result.split(" ");
            if (temp.length != 4) {
                return null;
            } else {
                if (temp[0].toLowerCase().equals("user".toLowerCase())) {
                    userAndPasswd[0] = temp[1];
                    if (temp[2].toLowerCase().equals("password".toLowerCase())) {
                        userAndPasswd[1] = temp[3];
                        return userAndPasswd;
                    }
                }
            }
        }
        return null;
    }


    /**
     * The first line containing = decides, and it is true when the text after the first = contains
     * a 1. state = 1 and power=10 both give true, while a=b=1 gives false because only b is
     * checked. A line ending in = throws inside the loop, is caught, and the next line is tried.
     * No such line gives false.
     */
    static boolean isSwitchOn(String nodePath) {
        List<String> runCmdResult = ShellCommander
                .runDeviceCommand("cat " + nodePath);
        for (int i = 0, len = runCmdResult.size(); i < len; i++) {
            String cmdResult = "";
            try {
                cmdResult = runCmdResult.get(i);
                if (cmdResult.contains("=")) {
                    String status = cmdResult.split("=")[1].trim();
                    return status.contains("1");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public interface PowerNode {
        String getPath();

        /**
         * Keeps one FileOutputStream open per instance; its methods synchronize on the instance so
         * writes from several threads do not interleave.
         */
        final class PowerFile {
            private final String dir;
            private final String name;
            private FileOutputStream stream;

            public static final PowerFile create(String dir, String name) {
                return new PowerFile(dir, name);
            }

            /**
             * The file stays open for the object's lifetime; if opening fails the stream remains
             * null and later writes are skipped.
             */
            private PowerFile(String dir, String name) {
                this.dir = dir;
                this.name = name;
                // dir and name are assigned first because getPath reads them to build the file
                // name.
                try {
                    stream = new FileOutputStream(getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            public synchronized String getPath() {
                return SystemProperties.devicePath(dir + name);
            }

            /**
             * Write failures are only printed and each write's duration is logged in milliseconds;
             * the caller gets no signal that the power state did not change.
             */
            public synchronized void setPower(boolean onFlag) {
                if (stream == null) {
                    return;
                }
                if (onFlag) {
                    long curTime = SystemClock.elapsedRealtime();
                    try {
                        stream.write("1".getBytes());
                        stream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    long tmpTime = SystemClock.elapsedRealtime();
                    if (GatedLog.isEnabled()) {
                        GatedLog.debug(TAG, "加电时长为：" + (tmpTime - curTime) + "  path:" + getPath());
                    }
                } else {
                    long curTime = SystemClock.elapsedRealtime();
                    try {
                        stream.write("0".getBytes());
                        stream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    long tmpTime = SystemClock.elapsedRealtime();
                    if (GatedLog.isEnabled()) {
                        GatedLog.debug(TAG, "掉电时长为：" + (tmpTime - curTime) + "  path:" + getPath());
                    }
                }

            }

            public synchronized void writeRaw(String string) {
                if (stream == null) {
                    return;
                }
                try {
                    stream.write(string.getBytes());
                    stream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Writes the words on or off through the shell, but reads state through isSwitchOn, which
         * looks for a 1 after = in a line. The path goes unquoted into the command, so it must not
         * contain spaces or shell metacharacters.
         */
        final class EchoPowerNode implements PowerNode, PowerSwitch, PowerReader {
            private final String path;

            EchoPowerNode(String path) {
                this.path = path;
            }


            @Override
            public String getPath() {
                return this.path;
            }


            @Override
            public Boolean readState() {
                return isSwitchOn(this.getPath());
            }


            @Override
            public void setPower(boolean on) {
                if (on) {
                    ShellCommander.runDeviceCommand("echo on > " + getPath());
                } else {
                    ShellCommander.runDeviceCommand("echo off > " + getPath());
                }
            }
        }

        enum PowerMode {
            NORMAL, INVERTED, ALWAYS;

            /**
             * NORMAL keeps the requested state and INVERTED flips it, so apply(true) is false.
             * ALWAYS yields true for both inputs, so a node in that mode is never switched off
             * through it.
             */
            public boolean apply(boolean on) {
                switch (this) {
                    case NORMAL:
                        return on;
                    case INVERTED:
                        return !on;
                    case ALWAYS:
                        return true;
                    default:
                        throw new IllegalStateException();
                }
            }
        }

        interface PowerSwitch {
            void setPower(boolean on);
        }

        interface PowerReader {
            Boolean readState();
        }
    }

    /**
     * Holds the codes checkPppoeState returns, which returns -1 when none applies. ERROR_MESSAGES
     * has 22 entries with a placeholder at index 0, so positions 1 to 21 line up with exit codes 1
     * to 21; position 11, for instance, holds the authentication-error text.
     */
    public static class PppoeStates {
        /**
         * 拨号成功
         */
        public static final int STATE_DIAL_SUCCESS = 1;
        /**
         * 正在拨号中
         */
        public static final int STATE_DIALING = 2;
        /**
         * 没有进行拨号
         */
        public static final int STATE_NO_DIAL = 3;

        /**
         * 错误码说明, 按照错误码顺序排列,请勿打乱其顺序
         */
        private static String[] ERROR_MESSAGES = {
                "start",
                "未知错误",
                "选项错误, 如用户名口令文件不存在",
                "没有root权限",
                "内核不支持",
                "用户请求退出",
                "端口锁操作失败",
                "端口打开操作失败",
                "端口连接操作失败",
                "端口连接操作失败",
                // 10
                "错误678：远程计算机没反应。",
                "鉴权信息有误",
                "空闲超时",
                "连接超时",
                "对端忙,稍后重试",
                "对端异常",
                "链路断开",
                "线路检测到回环",
                "链路初始化失败",
                "错误691：由于域上的用户名和/或密码无效而拒绝访问",
                // 20
                "业务限制",
                "号码禁止"};

    }
}
