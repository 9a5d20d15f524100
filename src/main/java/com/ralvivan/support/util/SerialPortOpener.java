/*
 * Opens, configures, closes and polls serial devices through the native calls in
 * SerialPort.NativeFunctions. openWithOptions checks the baud rate, opens the device and reads its
 * termios settings. It switches them to raw mode, applies optional data bits, parity and stop bits
 * through TermiosConfigurator, sets both speeds, writes the settings back and wraps the integer
 * descriptor in a FileDescriptor. select turns FileDescriptor arrays into integer descriptors,
 * waits in a native select and maps the ready integers back into a SelectResult. The configurator
 * edits the same termios instance that is later written to the device, so all changes must happen
 * before setTermAttr.
 */
package com.ralvivan.support.util;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;

public class SerialPortOpener {
    /**
     * Log tag used when opening the device fails.
     */
    private static final String TAG = "SerialPortImpl";

    /**
     * 以默认配置打开串口
     */
    static FileDescriptor open(String path, int baudrate, int flags) throws IOException, IllegalStateException {
        // Passing null for all three options skips the configurator, so data bits, parity and stop
        // bits stay as raw mode leaves them.
        return openWithOptions(path, baudrate, flags, null, null, null);
    }

    /**
     * 以指定的参数配置打开串口
     */
    static FileDescriptor openWithOptions(String path, int baudrate, int flags, TermiosConfigurator.DataBits dataBits, TermiosConfigurator.Parity parity, TermiosConfigurator.StopBits stopBits) throws IOException, IllegalStateException {
        final int baudrateFlag;
        // The baud rate is converted to a speed flag before anything is opened, so an unsupported
        // rate (-1) throws with no descriptor left to clean up.
        if ((baudrateFlag = SerialPort.NativeFunctions.getSpeedFlag(baudrate)) == -1) {
            throw new IllegalArgumentException();
        }
        final int fd;
        // The flags go to the native open unchanged; -1 means failure, and errno is read for both
        // the log line and the exception message.
        if ((fd = SerialPort.NativeFunctions.openFd(path, flags)) == -1) {
            if (GatedLog.isEnabled()) {
                GatedLog.error(TAG, "无法打开串口:", path, " errono:", SelectResult.ResultMapper.fromCode(SerialPort.NativeFunctions.getErrno()));
            }
            throw new IOException("无法打开串口:" + path + " errono:" + SelectResult.ResultMapper.fromCode(SerialPort.NativeFunctions.getErrno()));
        }
        final SerialPort.NativeFunctions.V0.Termios termios = new SerialPort.NativeFunctions.V0.Termios();
        // Reads the current attributes into a fresh termios; on failure the descriptor is closed
        // first so it does not stay open after the throw.
        if (SerialPort.NativeFunctions.getTermAttr(fd, termios) != 0) {
            SerialPort.NativeFunctions.closeFd(fd);
            throw new IOException("无法对串口:" + path + " 执行tcgetattr:错误码为：" + SelectResult.ResultMapper.fromCode(SerialPort.NativeFunctions.getErrno()));
        }
        // Raw mode is applied first so the option setters below override its choices rather than
        // being overwritten by it.
        SerialPort.NativeFunctions.makeRaw(termios);

        // The configurator is built only when at least one option is given; each null option
        // leaves that field as raw mode set it.
        if (dataBits != null || stopBits != null || parity != null) {
            final TermiosConfigurator configurator = new TermiosConfigurator(termios);
            if (dataBits != null) {
                configurator.setDataBits(dataBits);
            }
            if (parity != null) {
                configurator.setParity(parity);
            }
            if (stopBits != null) {
                configurator.setStopBits(stopBits);
            }
        }
        // Both speeds use the flag checked at the top, written into the same struct after the
        // options.
        SerialPort.NativeFunctions.setInputSpeed(termios, baudrateFlag);
        SerialPort.NativeFunctions.setOutputSpeed(termios, baudrateFlag);
        // The input queue is flushed before the new settings take effect, dropping bytes received
        // under the old settings.
        SerialPort.NativeFunctions.flushQueue(fd, SerialPort.NativeFunctions.FlushMode.inFlush);
        // tcsanow applies the settings at once; on failure the descriptor is closed before
        // throwing, as with tcgetattr.
        if (SerialPort.NativeFunctions.setTermAttr(fd, SerialPort.NativeFunctions.TcsanowHolder.tcsanow, termios) != 0) {
            SerialPort.NativeFunctions.closeFd(fd);//先关闭串口。
            throw new IOException("无法对串口:" + path + " 执行tcsetattr:错误码为：" + SelectResult.ResultMapper.fromCode(SerialPort.NativeFunctions.getErrno()));
        }
        // After the new settings are in place both queues are flushed again.
        SerialPort.NativeFunctions.flushQueue(fd, SerialPort.NativeFunctions.FlushMode.bothFlush);
        final FileDescriptor fileDescriptor = SerialPort.NativeFunctions.createFileDescriptor(fd);
        if (fileDescriptor == null) {
            throw new IllegalStateException("串口无法被封装");
        }
        return fileDescriptor;
    }

    @SuppressWarnings("unused")
    private FileDescriptor openDescriptor(String path, Integer baudrate, int flags, TermiosConfigurator.DataBits dataBits, TermiosConfigurator.Parity parity, TermiosConfigurator.StopBits stopBits) throws IOException, IllegalStateException {
        int baudrateFlag;
        //
        // checking baudrate
        //
        if (baudrate == null || (baudrateFlag = SerialPort.NativeFunctions.getSpeedFlag(baudrate)) == -1) {
            //
            // 使用默认的波特率
            //
            if (baudrate != null) {
                throw new IllegalArgumentException();
            }
        }
        final int fd;
        if ((fd = SerialPort.NativeFunctions.openFd(path, flags)) == -1) {
            throw new IOException("无法打开串口");
        }
        final FileDescriptor fileDescriptor = SerialPort.NativeFunctions.createFileDescriptor(fd);
        if (fileDescriptor == null) {
            throw new IllegalStateException("串口无法被封装");
        }
        return fileDescriptor;
    }

    /**
     * 关闭串口
     */
    static void closeDescriptor(FileDescriptor fileDescriptor) {
        // A null or invalid descriptor returns without any native call.
        if (fileDescriptor == null || !fileDescriptor.valid()) {
            return;
        }
        // The integer descriptor is recovered from the FileDescriptor and closed natively.
        SerialPort.NativeFunctions.closeFd(SerialPort.NativeFunctions.fdFromFileDescriptor(fileDescriptor));
    }

    /**
     * 阻塞等待数组中任一串口设备可读/可写/可控
     */
    static SelectResult select(FileDescriptor[] readFdArr, FileDescriptor[] writeFdArr, FileDescriptor[] exceptionalFdArr, final long timeoutSeconds, final long timeoutUsec) {
        // Each map is keyed by integer descriptor so the integers reported ready by the native
        // call can be turned back into the caller's FileDescriptor objects.
        final HashMap<Integer, FileDescriptor> readFilterFdMapFd = new HashMap<>();
        final HashMap<Integer, FileDescriptor> writeFilterFdMapFd = new HashMap<>();
        final HashMap<Integer, FileDescriptor> exceptionalFilterFdMapFd = new HashMap<>();
        if (readFdArr != null && readFdArr.length > 0) {
            for (FileDescriptor fd : readFdArr) {
                // Every read entry must be non-null and valid, and the same integer descriptor
                // twice in the read array throws; one descriptor may still appear in different
                // arrays because each array has its own map.
                if (fd == null || !fd.valid()) {
                    throw new IllegalArgumentException();
                }
                final int fdInt;
                if ((readFilterFdMapFd.containsKey(fdInt = SerialPort.NativeFunctions.fdFromFileDescriptor(fd)))) {
                    throw new IllegalArgumentException();
                }
                readFilterFdMapFd.put(fdInt, fd);
            }
        }
        if (writeFdArr != null && writeFdArr.length > 0) {
            for (FileDescriptor fd : writeFdArr) {
                // Write entries are checked for validity and duplicates the same way as read
                // entries.
                if (!fd.valid()) {
                    throw new IllegalArgumentException();
                }
                final int fdInt;
                if ((writeFilterFdMapFd.containsKey(fdInt = SerialPort.NativeFunctions.fdFromFileDescriptor(fd)))) {
                    throw new IllegalArgumentException();
                }
                writeFilterFdMapFd.put(fdInt, fd);
            }
        }
        if (exceptionalFdArr != null && exceptionalFdArr.length > 0) {
            for (FileDescriptor fd : exceptionalFdArr) {
                // Exceptional entries get the same validity and duplicate checks.
                if (!fd.valid()) {
                    throw new IllegalArgumentException();
                }
                final int fdInt;
                if ((exceptionalFilterFdMapFd.containsKey(fdInt = SerialPort.NativeFunctions.fdFromFileDescriptor(fd)))) {
                    throw new IllegalArgumentException();
                }
                exceptionalFilterFdMapFd.put(fdInt, fd);
            }
        }
        final int[] readFdArrInt, writeFdArrInt, exceptionalFdArrInt;
        // The key set is unboxed into an int array whose order follows HashMap iteration, not the
        // caller's order; an empty set becomes null for the native call.
        if (!readFilterFdMapFd.isEmpty()) {
            final Integer[] readFdArrInt4Class = readFilterFdMapFd.keySet().toArray(new Integer[0]);
            readFdArrInt = new int[readFdArrInt4Class.length];
            for (int i = 0; i < readFdArrInt4Class.length; i++) {
                readFdArrInt[i] = readFdArrInt4Class[i];
            }
        } else {
            readFdArrInt = null;
        }
        // Same unboxing for the write descriptors.
        if (!writeFilterFdMapFd.isEmpty()) {
            final Integer[] readFdArrInt4Class = writeFilterFdMapFd.keySet().toArray(new Integer[0]);
            writeFdArrInt = new int[readFdArrInt4Class.length];
            for (int i = 0; i < readFdArrInt4Class.length; i++) {
                writeFdArrInt[i] = readFdArrInt4Class[i];
            }
        } else {
            writeFdArrInt = null;
        }
        // Same unboxing for the exceptional descriptors.
        if (!exceptionalFilterFdMapFd.isEmpty()) {
            final Integer[] readFdArrInt4Class = exceptionalFilterFdMapFd.keySet().toArray(new Integer[0]);
            exceptionalFdArrInt = new int[readFdArrInt4Class.length];
            for (int i = 0; i < readFdArrInt4Class.length; i++) {
                exceptionalFdArrInt[i] = readFdArrInt4Class[i];
            }
        } else {
            exceptionalFdArrInt = null;
        }
        // Three slots for the ready read, write and exceptional integers, read back after the
        // native call.
        final int[][] readWriteExceptionFds = new int[3][];
        final int code;
        // A code of 0 (timeout) or below (failure) returns a result with no arrays, which the
        // constructor turns into empty ones; for example a code of 0 yields Timeout.
        if ((code = SerialPort.NativeFunctions.selectFds(readFdArrInt, writeFdArrInt, exceptionalFdArrInt, timeoutSeconds, timeoutUsec, readWriteExceptionFds)) <= 0) {
            return new SelectResult(SelectResult.ResultMapper.fromCode(code), null, null, null);
        }
        final FileDescriptor[] readFds, writeFds, exceptionFds;
        // Each ready integer is looked up in the map of its own category; a null or empty slot
        // gives null, which SelectResult stores as an empty array.
        if (readWriteExceptionFds[0] != null && readWriteExceptionFds[0].length > 0) {
            readFds = new FileDescriptor[readWriteExceptionFds[0].length];
            for (int i = 0; i < readFds.length; i++) {
                readFds[i] = readFilterFdMapFd.get(readWriteExceptionFds[0][i]);
            }
        } else {
            readFds = null;
        }
        if (readWriteExceptionFds[1] != null && readWriteExceptionFds[1].length > 0) {
            writeFds = new FileDescriptor[readWriteExceptionFds[1].length];
            for (int i = 0; i < writeFds.length; i++) {
                writeFds[i] = writeFilterFdMapFd.get(readWriteExceptionFds[1][i]);
            }
        } else {
            writeFds = null;
        }
        if (readWriteExceptionFds[2] != null && readWriteExceptionFds[2].length > 0) {
            exceptionFds = new FileDescriptor[readWriteExceptionFds[2].length];
            for (int i = 0; i < exceptionFds.length; i++) {
                exceptionFds[i] = exceptionalFilterFdMapFd.get(readWriteExceptionFds[2][i]);
            }
        } else {
            exceptionFds = null;
        }
        // Reached only with a positive code, so the status is Succeed.
        return new SelectResult(SelectResult.ResultMapper.fromCode(code), readFds, writeFds, exceptionFds);
    }

    /**
     * Edits the c_cflag bits of the termios passed in, in place; the caller owns that struct and
     * must write it to the device afterwards.
     */
    public static final class TermiosConfigurator {
        private final SerialPort.NativeFunctions.V0.Termios termios;

        TermiosConfigurator(SerialPort.NativeFunctions.V0.Termios termios) {
            if (termios == null) {
                // throw null raises a NullPointerException, so a configurator never holds a null
                // struct.
                throw null;
            }
            this.termios = termios;
        }


        /**
         * Each case clears the whole size field before setting the width, leaving other cflag bits
         * alone; for CSize7 the bits 060 are cleared, then 040 is set. A null argument makes the
         * enum switch throw NullPointerException.
         */
        void setDataBits(DataBits dataBits) {
            switch (dataBits) {
                case CSize5:
                    termios.c_cflag &= ~DataBits.CSIZE_MASK;
                    termios.c_cflag |= DataBits.CS5_BITS;
                    break;
                case CSize6:
                    termios.c_cflag &= ~DataBits.CSIZE_MASK;
                    termios.c_cflag |= DataBits.CS6_BITS;
                    break;
                case CSize7:
                    termios.c_cflag &= ~DataBits.CSIZE_MASK;
                    termios.c_cflag |= DataBits.CS7_BITS;
                    break;
                case CSize8:
                    termios.c_cflag &= ~DataBits.CSIZE_MASK;
                    termios.c_cflag |= DataBits.CS8_BITS;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        void setParity(Parity parity) {
            // All three parity bits are cleared first so that changing, say, from Mark to Odd
            // leaves no stale CMSPAR; Non keeps them all clear.
            termios.c_cflag &= ~Parity.PARENB;
            termios.c_cflag &= ~Parity.PARODD;
            termios.c_cflag &= ~Parity.CMSPAR;
            switch (parity) {
                case Non:
                    break;
                case Odd:
                    // + acts as bitwise OR here because these constants share no bits.
                    termios.c_cflag |= Parity.PARENB + Parity.PARODD;
                    break;
                case Mark:
                    termios.c_cflag |= Parity.CMSPAR + Parity.PARENB + Parity.PARODD;
                    break;
                case Space:
                    termios.c_cflag |= Parity.CMSPAR + Parity.PARENB;
                    break;
                case Event:
                    termios.c_cflag |= Parity.PARENB;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * One stop bit clears CSTOPB and two stop bits set it; no other bit is touched.
         */
        void setStopBits(StopBits stopBits) {
            switch (stopBits) {
                case StopBits1:
                    termios.c_cflag &= ~StopBits.CSTOPB;
                    break;
                case StopBits2:
                    termios.c_cflag |= StopBits.CSTOPB;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }


        public static enum Parity {
            /**
             * 无校验
             */
            Non,
            /**
             * 奇校验
             */
            Odd,
            /**
             * 偶校验
             */
            Event,
            /**
             * 1校验
             */
            Mark,
            /**
             * 0校验
             */
            Space;
            /**
             * Octal literals, because of the leading zero; being private to a nested type, they
             * are readable only within SerialPortOpener.
             */
            private static final int PARENB = 0000400;
            private static final int PARODD = 0001000;
            private static final int CMSPAR = 010000000000;
        }

        public static enum StopBits {
            StopBits1, StopBits2;
            private static final int CSTOPB = 00000100;
        }

        public static enum DataBits {
            CSize5,
            CSize6,
            CSize7,
            CSize8;
            /**
             * CS8_BITS equals CSIZE_MASK, so CSize8 sets every bit of the field and CSize5 sets
             * none.
             */
            private static final int CSIZE_MASK = 00000060;
            private static final int CS5_BITS = 00000000;
            private static final int CS6_BITS = 00000020;
            private static final int CS7_BITS = 00000040;
            private static final int CS8_BITS = 00000060;
        }
    }

    /**
     * Immutable outcome of select: a status plus the ready descriptors per category, whose getters
     * work only when the status is Succeed.
     */
    final static class SelectResult extends SerialPort.SerialPortResult {//Select功能的结果

        /**
         * Shared empty array stored in place of null; callers only ever get clones of it.
         */
        private final static FileDescriptor[] EMPTY = new FileDescriptor[0];
        private final ResultStatus status;
        private final FileDescriptor[] readable;
        private final FileDescriptor[] writable;
        private final FileDescriptor[] exceptional;

        /**
         * @param readable    可读的file descriptor数组，如为null则无意义
         * @param writable    可写的file descriptor数组，如为null则无意义
         * @param exceptional 存在异常的file descriptor数组，如为null则无意义
         */
        private SelectResult(ResultStatus status, FileDescriptor[] readable, FileDescriptor[] writable, FileDescriptor[] exceptional) {
            if (status == null) {
                // A status is required; throw null raises a NullPointerException.
                throw null;
            }
            this.status = status;
            this.readable = readable == null ? EMPTY : readable;
            this.writable = writable == null ? EMPTY : writable;
            this.exceptional = exceptional == null ? EMPTY : exceptional;
        }

        @Override
        public ResultStatus getStatus() {
            return this.status;
        }

        @Override
        public FileDescriptor[] getReadFds() {
            // Throws for Timeout or Failed, so callers check getStatus first; the clone keeps
            // caller edits from changing this result.
            if (status != ResultStatus.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return readable.clone();
        }

        @Override
        public FileDescriptor[] getWriteFds() {
            // Same status check and cloning as for readable descriptors.
            if (status != ResultStatus.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return writable.clone();
        }

        @Override
        public FileDescriptor[] getExceptFds() {
            // Same status check and cloning as for readable descriptors.
            if (status != ResultStatus.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return exceptional.clone();
        }

        @Override
        public boolean hasReadyFds() {
            // True when at least one descriptor is readable, after the same status check.
            if (status != ResultStatus.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return readable != null && readable.length != 0;
        }

        @Override
        public boolean isCancelled() {
            if (status != ResultStatus.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return writable != null && writable.length != 0;
        }

        @Override
        public boolean isErrored() {
            // True when at least one descriptor reported an exceptional condition.
            if (status != ResultStatus.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return exceptional != null && exceptional.length != 0;
        }

        private static class ResultMapper {
            /**
             * Maps by sign only: a select return of 2 gives Succeed, 0 gives Timeout and -1 gives
             * Failed.
             */
            public static final ResultStatus fromCode(final int errorcode) {
                if (errorcode > 0) {
                    return ResultStatus.Succeed;
                } else if (errorcode == 0) {
                    return ResultStatus.Timeout;
                } else {
                    return ResultStatus.Failed;
                }
            }
        }
    }
}
