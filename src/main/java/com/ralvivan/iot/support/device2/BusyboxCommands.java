/*
 * Wraps busybox ifconfig and route invocations as shell strings, runs them through ShellCommander,
 * and returns either the raw output lines or a success flag. Caller values pass through shellQuote
 * before they are spliced into a command. The boolean commands treat empty output as success and
 * return false only when a known error text appears in a line.
 */
package com.ralvivan.iot.support.device2;

import java.util.List;

/**
 * Android下busybox的命令
 */
public final class BusyboxCommands {
    private static String className = BusyboxCommands.class.getName();

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so ab'c becomes 'ab'\''c'. String.valueOf turns null into the quoted text
     * null.
     */
    private static String shellQuote(final String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    /**
     * 获取busybox中ifconfig
     * @return ifconfig的字符串List
     */
    public static final List<String> ifconfigList() {
        String shell = "busybox ifconfig";
        return ShellCommander.runDeviceCommand(shell);
    }

    /**
     * 获取路由表信息
     * @return 路由表字符串List
     */
    public static final List<String> routeList() {
        String shell = "busybox route";
        return ShellCommander.runDeviceCommand(shell);
    }

    /**
     * busybox命令列表
     */
    public static final List<String> busyboxList() {
        // Unlike the other commands, this one goes through runShellCommand with null as its second
        // argument.
        return ShellCommander.runShellCommand("busybox",null);
    }

    /**
     * 用于处理Android路由的命令
     */
    public final static class RouteCommands {
        /**
         * <p>
         * 应该在添加本地eth0默认路由之前，先删掉默认路由，有可能[重]删除失败。<br>
         * 删除eth0默认路由命令如下：<br>
         * busybox route del default xxx.xxx.xxx.xxx
         * </p>
         *
         * @param eth0DefaultGateway 调用本SDK使用者的eth0默认路由的网关。形如xxx.xxx.xxx.xxx
         */
        public static final List<String> deleteDefaultRoute(String eth0DefaultGateway) {
            String shell = "busybox route del default " + shellQuote(eth0DefaultGateway);
            return ShellCommander.runDeviceCommand(shell);
        }

        /**
         * <p>
         * 添加eth0的默认路由。<br>
         * 添加默认路由命令如下：<br>
         * busybox route add default gw 192.168.105.1 eth0
         * </p>
         *
         * @param eth0DefaultGateway 调用本SDK使用者的eth0默认路由的网关。形如xxx.xxx.xxx.xxx
         * @return true：操作成功；false：失败（输出中含有"No such process"）
         */
        public static final boolean addDefaultRoute(String eth0DefaultGateway, String faceName) {
            // Each output line is scanned: any line containing No such process gives false, while
            // empty output or any other text gives true.
            List<String> ret = ShellCommander.runDeviceCommand(String.format("busybox route add default gw %s  %s", shellQuote(eth0DefaultGateway), shellQuote(faceName)));
            if (ret.size() == 0)
                return true;
            else {
                for (String iterator : ret)
                    if (iterator.contains("No such process"))
                        return false;
                return true;
            }
        }
    }

    /**
     * 用于处理Android网卡相关的命令
     */
    public final static class IfconfigCommands {
        /**
         * 获取以太网信息
         */
        public static final List<String> eth0Info() {
            String shell = "busybox ifconfig eth0";
            return ShellCommander.runDeviceCommand(shell);
        }

        /**
         * 配置以太网信息
         * @param ip 以太网IP地址
         * @param netmask 子网掩码，null表示不设置
         */
        public static final List<String> eth0Config(String ip, String netmask) {
            // The netmask clause is appended only when netmask is non-null, so a null netmask
            // leaves the clause out of the command.
            String shell = "busybox ifconfig eth0 " + shellQuote(ip) + (netmask != null ? (" netmask " + shellQuote(netmask)) : "");
            return ShellCommander.runDeviceCommand(shell);
        }

        /**
         * 以太网具体命令
         */
        public final static class EthernetCommands {
            /**
             * Empty output counts as success, and a line containing ifconfig: marks a busybox
             * error and gives false; any other output still counts as success. down and
             * setMacAddress follow the same rule.
             */
            public static final boolean up() {
                String shell = "busybox ifconfig eth0 up";
                List<String> resultList = ShellCommander.runDeviceCommand(shell);
                if (resultList.size() == 0)
                    return true;
                for (String line : resultList)
                    if (line.contains("ifconfig:")) {
                        return false;
                    }
                return true;
            }

            public static final boolean down() {
                String shell = "busybox ifconfig eth0 down";
                List<String> resultList = ShellCommander.runDeviceCommand(shell);
                if (resultList.size() == 0)
                    return true;
                for (String line : resultList)
                    if (line.contains("ifconfig:")) {
                        return false;
                    }
                return true;
            }

            /**
             * ifconfig指令默认缺省可设置MAC地址。
             *
             * @param macAddress 形如：00:01:02:03：04:05
             */
            public static final boolean setMacAddress(final String macAddress) {
                String shell = "busybox ifconfig eth0 hw ether " + shellQuote(macAddress);
                List<String> resultList = ShellCommander.runDeviceCommand(shell);
                if (resultList.size() == 0)
                    return true;
                for (String line : resultList)
                    if (line.contains("ifconfig:")) {
                        return false;
                    }
                return true;
            }
        }
    }
}
