/*
 * Static entry points for opening, configuring, polling and closing serial devices. The open and
 * close methods delegate to SerialPortOpener. The wait and select helpers turn a millisecond
 * timeout into seconds plus microseconds before calling SerialPortOpener.select and interpreting
 * its SerialPortResult. NativeFunctions loads the StSerialPort library in its static initializer
 * and wraps the native V0 calls, and the library's reported version decides the long size and the
 * TCSANOW value. PortConfig is an immutable bundle of open settings for openPortWithConfig.
 */
package com.ralvivan.support.util;

import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.obfuscation.KeepMarkerInterfaces;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Static access to serial port devices.
 */
public  final class SerialPort {

    /**
     * Log tag used when NativeFunctions reports the library version at load time.
     */
    private static final String TAG = "SerialPort";

    /**
     * Open a serial port
     *
     * @param path     串口路径
     * @param baudRate 串口速率
     * @param dataBits 设置
     * @return 文件句柄
     */
    public static FileDescriptor openPort(String path, int baudRate, int dataBits) throws IOException, IllegalStateException {
        // The third argument reaches SerialPortOpener.open unchanged; openPortSimple fills the
        // same position with NativeFunctions.OpenFlags bits.
        return (SerialPortOpener.open(path,baudRate,dataBits));
    }


    /**
     * 以默认设置打开串口
     *
     * @param path     串口路径
     * @param baudRate 串口速率
     * @return 文件句柄
     */
    public static FileDescriptor openPortSimple(String path, int baudRate) throws IOException, IllegalStateException {
        // The flags are octal, so readWrite 02, exclusive 0200 and noControlTty 0400 combine to
        // 0602, which is 386 decimal.
        return (SerialPortOpener.open(path,baudRate,
                NativeFunctions.OpenFlags.readWrite | NativeFunctions.OpenFlags.exclusive | NativeFunctions.OpenFlags.noControlTty));
    }

    /**
     * Unpacks the config field by field; a config made by createBasic passes null size, parity and
     * stop bits, and a null portConfig throws NullPointerException here.
     */
    public static FileDescriptor openPortWithConfig(PortConfig portConfig) throws  IOException, IllegalStateException{
        return SerialPortOpener.openWithOptions(portConfig.getPath(),portConfig.getBaudRate(),portConfig.getDataBits(),
                portConfig.getSize(),portConfig.getParity(),portConfig.getStopBits());
    }


    /**
    * @param path 串口路径
    * @param baudRate 串口速率
    * @param dataBits 设置
    * @param size 数据位
    * @param parity 校验位
    * @param stopBits 停止位
    * */
    public static FileDescriptor openPortWithOptions(String path, int baudRate, int dataBits, TermiosConfigurator.DataBits size, TermiosConfigurator.Parity parity, TermiosConfigurator.StopBits stopBits) throws IOException, IllegalStateException{
        return SerialPortOpener.openWithOptions(path,baudRate,dataBits,size,parity,stopBits);
    }


    /**
     * Close the serial port
     *
     * @param fd 文件句柄
     */

    public static void closePort(FileDescriptor fd) {

        SerialPortOpener.closeDescriptor(fd);
    }


    /**
     * 等待fd可读, 就绪时返回true
     */
    public static boolean waitReady(FileDescriptor fd, long timeoutMillis){

        // Only the read set is watched. The timeout is split for select: 2500 ms gives 2 seconds
        // and 500 * 1000 = 500000 microseconds.
        SerialPortResult result = selectWithTimeout(new FileDescriptor[]{fd}, null, null,
                                                    timeoutMillis / 1000,
                                                    timeoutMillis % 1000 * 1000);

        // Both Timeout and Failed give false, so the caller cannot tell them apart from this
        // result.
        return result.getStatus() == SerialPortResult.ResultStatus.Succeed;
    }

    /**
     * Waits until any of the given descriptors is readable, using the same millisecond split as
     * waitReady.
     */
    public static FileDescriptor[] selectReady(long timeoutMillis, FileDescriptor ...fds){

        SerialPortResult result = selectWithTimeout(fds, null, null,
                                                    timeoutMillis / 1000,
                                                    timeoutMillis % 1000 * 1000);

        // Three outcomes: the ready read descriptors on success, an empty array on timeout, and
        // null on failure or on a success that reports no ready descriptors.
        if (result.getStatus() == SerialPortResult.ResultStatus.Succeed){
            if (result.hasReadyFds()){
                return result.getReadFds();
            }
        }else if(result.getStatus() == SerialPortResult.ResultStatus.Timeout){
            return new FileDescriptor[]{};
        }

        return null;
    }

    /**
     * Raw form: the caller supplies seconds and microseconds, and null for any set it does not
     * watch, as waitReady does for the write and except sets.
     */
    public static SerialPortResult selectWithTimeout(FileDescriptor[] readFds, FileDescriptor[] writeFds, FileDescriptor[] exceptFds, long timeoutSeconds, long timeoutUsecs){
        return SerialPortOpener.select(readFds, writeFds, exceptFds, timeoutSeconds, timeoutUsecs);
    }

    public static SerialPortResult selectWithTimeoutMillis(FileDescriptor[] readFds, FileDescriptor[] writeFds, FileDescriptor[] exceptFds, long millis){
        // Same split as waitReady; Java's / and % truncate toward zero, so -1500 ms becomes -1
        // second and -500000 microseconds.
        return SerialPortOpener.select(readFds, writeFds, exceptFds, millis / 1000, millis % 1000 * 1000);
    }

    /**
     * Outcome of a select call; the constructor is package-private, so concrete results come only
     * from this package.
     */
    public abstract static class SerialPortResult{

        SerialPortResult(){

        }

        /**
         * select() 的结果状态
         */
        public enum ResultStatus{
            Failed, Timeout, Succeed
        }
        /**
         * selectReady calls getReadFds only after hasReadyFds returns true, and reads the outcome
         * from getStatus first.
         */
        public abstract ResultStatus getStatus();
        public abstract FileDescriptor[] getReadFds();
        public abstract FileDescriptor[] getWriteFds();
        public abstract FileDescriptor[] getExceptFds();
        public abstract boolean hasReadyFds();
        public abstract boolean isCancelled();
        public abstract boolean isErrored();
    }

    /**
     * Wrappers over the native library. Touching any member of this class runs the static
     * initializer below, which loads the library. Initializing the nested V0 or TcsanowHolder
     * alone does not run it, so the library must already be loaded before those are used directly.
     */
    public static final class NativeFunctions {

        static {

            // If loading fails, UnsatisfiedLinkError aborts class initialization, and later uses
            // of NativeFunctions fail with NoClassDefFoundError.
            System.loadLibrary("StSerialPort"); //加载libStSerialPort.so

            // Runs only when logging is on; getSizeOfLong then throws for any library version
            // other than 0 or 1, which would also abort initialization.
            if (GatedLog.isEnabled()) {
                GatedLog.info(TAG, "version:" + getVersion2() + " sizeOfLong:" + getSizeOfLong());
            }

        }
        /**
         * Private; callers reach these through queryMinVersion and queryMaxVersion.
         */
        private static native int getMinVersion();
        private static native int getMaxVersion();
        public static int getVersion2(){
            return V0.getVersion();
        }
        public static int getSizeOfLong(){
            // Version 0 is taken to use 4-byte longs without asking the library; version 1 asks
            // the library; any other version throws UnsupportedOperationException.
            switch(V0.getVersion()){
                case 0:
                    return 4;
                case 1:
                    return V0.sizeOfLong();
                default:
                    throw new UnsupportedOperationException();
            }
        }
        /** open() flags */
        public static class OpenFlags {
            /** open access method flags: read only*/
            public static final int readOnly = 00000000;
            /** open access method flags: write only*/
            public static final int writeOnly = 00000001;
            /** open access method flags: read and write*/
            public static final int readWrite = 00000002;
            /** mask value for open access method flags*/
            public static final int accessMask = 00000003;
            /** open file method flags: create if nonexistant*/
            public static final int create	= 00000100;

            /** open file method flags: error if already exists*/
            public static final int exclusive = 00000200;

            /** open file method flags: * don't assign controlling terminal*/
            public static final int noControlTty = 00000400;

            /** open file method flags: truncate to zero length*/
            public static final int truncate = 00001000;

            /** open file method flags: append, seek to eof before each write*/
            public static final int append = 00002000;

            /** open file method flags: open in non-block*/
            public static final int nonBlock = 00004000;

            /** open file method flags: only fsync() when written to*/
            public static final int dataSync = 00010000;

            /** open file method flags: signal driven I/O*/
            public static final int async = 00020000;

            /** open file method flags: sync when each write completes*/
            public static final int sync	 = 00040000;
            /**
             * All flag literals start with 0 and are therefore octal, so 00100000 is 32768 and
             * 01000000 is 262144; they combine with |, as in openPortSimple.
             */
            public static final int largeFile = 00100000; /* large file */
            public static final int directory = 00200000; /* must be a directory */
            public static final int noFollow = 00400000; /* don't follow links */
            public static final int noAtime = 01000000; /* don't set atime */
        }

        /**
         * Also octal literals, equal to 0, 1 and 2.
         */
        public static class FlushMode{
            public final static int inFlush = 00; /** 对所接收的数据进行清除。*/
            public final static int outFlush = 01; /** 对所输出的数据进行清除。*/
            public final static int bothFlush = 02; /** 对接收和发送的数据均进行清除。*/
        }

        /**
         * Returns the raw int from the native open; createFileDescriptor turns such an int into a
         * FileDescriptor.
         */
        public static int openFd(String pathname, int flags) {
            return V0.open(pathname,flags);
        }

        /**
         * Passes the caller's Termios object to the native tcgetattr; Termios fields have package
         * access, so only code in this package can read them.
         */
        public static int getTermAttr(int fd, V0.Termios termios){
            return V0.tcgetattr(fd,termios);
        }

        /**
         * The mode value for an immediate change depends on the library version, and
         * TcsanowHolder.tcsanow holds the value for the loaded one.
         */
        public static int setTermAttr(int fd, int mode, V0.Termios termios){
            return V0.tcsetattr(fd,mode,termios);
        }

        public static int makeRaw(V0.Termios termios){
            return V0.cfmakeraw(termios);
        }

        public static int getInputSpeed(V0.Termios termios){
            return V0.cfgetispeed(termios);
        }

        public static int getOutputSpeed(V0.Termios termios){
            return V0.cfgetospeed(termios);
        }

        public static int setInputSpeed(V0.Termios termios, int speed){
            return V0.cfsetispeed(termios,speed);
        }

        public static int setOutputSpeed(V0.Termios termios, int speed){
            return V0.cfsetospeed(termios,speed);
        }

        public static int flowControl(int fd,int action){
            return V0.tcflow(fd,action);
        }

        public static int flushQueue(int fd,int action){
            return V0.tcflush(fd,action);
        }

        public static int closeFd(int fd) {
            return V0.close(fd);
        }

        public static int lockFile(int fd, int operate){
            return V0.flock(fd,operate);
        }

        public static int fcntlLong(int fd, int operate, long arg){
            return V0.fcntl(fd,operate,arg);
        }

        public static int fcntlLock(int fd, int operate, V0.Flock lock){
            return V0.fcntl(fd,operate,lock);
        }

        /**
         * Descriptors go in as plain int arrays; readyFds is handed to the native select together
         * with the inputs, and its int result is returned unchanged.
         */
        public static int selectFds(int[] readFds, int[] writeFds, int[] exceptFds,
                                    long timeoutSeconds, long timeoutUsecs, int[][] readyFds){
            return V0.select(readFds, writeFds, exceptFds, timeoutSeconds, timeoutUsecs, readyFds);
        }

        public static int readFd(int fd, byte[] buffer){
            return V0.read(fd, buffer);
        }

        public static int writeFd(int fd, byte[] buff){
            return V0.write(fd,buff);
        }
        /**
         * This method and fdFromFileDescriptor convert between a raw int descriptor and a
         * java.io.FileDescriptor in both directions.
         */
        public static FileDescriptor createFileDescriptor(int fd) {
            return V0.xCreateCorrespondingFileDescriptorByFd(fd);
        }

        public static int fdFromFileDescriptor(FileDescriptor fileDescriptor) {
            return V0.xPeekFdFromCorrespondingFileDescriptor(fileDescriptor);
        }

        /**
         * getSpeedFlag and getSpeedRate convert between a baud rate and the library's speed flag,
         * both in native code.
         */
        public static int getSpeedFlag(int rate){
            return V0.xGetSpeedFlag(rate);
        }

        public static int getSpeedRate(int flag){
            return V0.xGetSpeedRate(flag);
        }


        public static int getErrno(){
            return V0.errno();
        }

        public static int queryMinVersion(){
            return getMinVersion();
        }

        public static int queryMaxVersion(){
            return getMaxVersion();
        }

        /** TCSANOW 的取值, 随so版本不同而不同 */
        public  static  class TcsanowHolder{
            static {
                // Runs once, on first access to TcsanowHolder. Version 0 gives 21506 and version 1
                // gives 0. Any other version throws, leaving the class unusable, with
                // NoClassDefFoundError on later access.
                switch (V0.getVersion()){
                    case 0:
                        tcsanow = 21506;
                        break;
                    case 1:
                        tcsanow = 0;
                        break;
                    default:
                        throw new UnsupportedOperationException("TCSANOW 未在So版本中定义，当前so版本为：" + V0.getVersion());
                }
            }
            /**
             * Set only by the static block above; giving the field an initializer would run after
             * that block and overwrite the chosen value.
             */
            public static int tcsanow;
        }

        /**
         * JNI declarations bound from the StSerialPort library, which NativeFunctions wraps one
         * for one; the two fcntl overloads take either a long argument or a Flock.
         */
        public static final class V0{

            public static native int getVersion();
            public static native int open(String pathname, int flags);
            public static native int sizeOfLong();
            public static native int close(int fd);
            public static native int tcgetattr(int fd, Termios attr);
            public static native int tcsetattr(int fd, int attrSet, Termios attr);
            public static native int cfmakeraw(Termios attr);
            public static native int cfgetispeed(Termios attr);
            public static native int cfgetospeed(Termios attr);
            public static native int cfsetispeed(Termios attr, int speed);
            public static native int cfsetospeed(Termios attr, int speed);
            public static native int tcflow(int fd, int action);
            public static native int tcflush(int fd, int action);
            public static native int errno();
            public static native int flock(int fd,int operate);
            public static native int fcntl(int fd,int operate,long arg);
            public static native int fcntl(int fd,int operate, Flock lock);
            public static native int select(int[] readfds, int[] writefds, int[] exceptfds,
                                            long timeoutSeconds, long timeoutUsecs, int[][] readyFds);
            public static native int read(int fd,byte[] buff);
            public static native int  write(int fd,byte[] buff);
            public static native FileDescriptor xCreateCorrespondingFileDescriptorByFd(int fd);
            public static native int xPeekFdFromCorrespondingFileDescriptor(FileDescriptor fileDescriptor);
            public static native int xGetSpeedFlag(int rate);
            public static native int xGetSpeedRate(int speedFlag);

            /**
             * Field names follow the C flock structure; all have package access and are passed
             * through the native fcntl overload.
             */
            public static class Flock implements KeepMarkerInterfaces.KeepJustThisClass{
                short l_type;
                short l_whence;
                long l_start;
                long l_len;
                int l_pid;
            }

            /**
             * Field names follow the C termios structure; every flag starts at 0 and c_cc starts
             * as a one-element array.
             */
            public static class Termios implements KeepMarkerInterfaces.KeepJustThisClass {
                int c_iflag	 	= 0; 	/* input mode flags */
                int c_oflag	 	= 0; 	/* output mode flags */
                int c_cflag		= 0; 	/* control mode flags */
                int c_lflag	 	= 0; 	/* local mode flags */
                byte c_line	 	= 0; 	/* line discipline */
                byte[] c_cc 	= new byte[] {0x13}; 	/* control characters */
            }
        }
    }

    /**
     * Immutable open settings; instances come only from create or createBasic, since the
     * constructor is private.
     */
    public static final class PortConfig{

        public static PortConfig create(String path, int baudRate, int dataBits, TermiosConfigurator.DataBits size, TermiosConfigurator.Parity parity, TermiosConfigurator.StopBits stopBits){
            return new PortConfig(path, baudRate, dataBits, size, parity, stopBits);
        }

        public static PortConfig createBasic(String path, int baudRate, int dataBits) {
            // Leaves size, parity and stop bits null; openPortWithConfig passes those nulls on as
            // they are.
            return new PortConfig(path, baudRate, dataBits, null, null, null);
        }

        public String getPath() {
            return path;
        }
        public int getBaudRate(){
            return baudRate;
        }
        public int getDataBits() {
            return dataBits;
        }
        public TermiosConfigurator.DataBits getSize(){
            return size;
        }
        public TermiosConfigurator.Parity getParity(){
            return parity;
        }
        public TermiosConfigurator.StopBits getStopBits(){
            return stopBits;
        }
        @Override
        public String toString() {
            // dataBits is not part of this text.
            return "path:"+path+",bandrate:"+baudRate+",size:"+size+",parity:"+parity+",stopbit:"+stopBits;
        }

        private PortConfig(String path, int baudRate, int dataBits, TermiosConfigurator.DataBits size, TermiosConfigurator.Parity parity, TermiosConfigurator.StopBits stopBits){
            {
                // Only path is checked: a null path throws IllegalArgumentException, while the
                // rates and the enum values are stored unchecked, including null.
                if (path == null) {
                    throw new IllegalArgumentException();
                }

            }
            this.path = path;
            this.baudRate = baudRate;
            this.dataBits = dataBits;
            this.size = size;
            this.parity = parity;
            this.stopBits = stopBits;
        }

        private final String path;
        private final int baudRate;
        private final int dataBits;
        private final TermiosConfigurator.DataBits size;
        private final TermiosConfigurator.Parity parity;
        private final TermiosConfigurator.StopBits stopBits;

    }


}
