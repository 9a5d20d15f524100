/*
 * Routes a serial device's incoming bytes to handlers chosen by response type, and lets callers
 * run commands through registered executors. A create method wraps or opens a Transceiver.
 * registerExecutor binds each CommandExecutor to that port and to the inner Dispatcher. start
 * installs a data listener, starts a single-thread pool and opens the port. Incoming bytes pile up
 * in the Dispatcher's buffer and the FrameParser turns them into responses. Each response runs on
 * the pool through the executor registered for its type, or else goes to the fallback listener on
 * the feeding thread. Because start clears the type table, executors must call
 * registerResponseTypes after start.
 */
package com.ralvivan.iot.support.device2;

import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 命令分配器；<br/>
 * 通过响应类型将解析后的响应分派给指定的{@link CommandExecutor}处理
 * <p>
 * 可使用{@link #create(String, int)}或是 {@link #create(SerialPort.PortConfig)}等方法获取实例
 * <p>
 * 指定命令的具体执行方法，统一由各命令执行器（{@link CommandExecutor}子类）提供
 */
public final class CommandDispatcher<CommandTypeL extends Enum<CommandTypeL>, ResponseTypeL extends Enum<ResponseTypeL>, BaseResponseL extends CommandDispatcher.Response<ResponseTypeL>> {

    /**
     * Base for parsed replies; getType is the key Dispatcher.dispatch uses to pick a handler.
     */
    public abstract static class Response<MyResponseType> extends Message2 {
        /**
         * 获取当前响应对象的逻辑类型
         *
         * @return 响应对象的逻辑类型
         */
        public abstract MyResponseType getType();
    }

    /**
     * Declares no constants, so the only value a Sentinel variable can hold is null, which NONE
     * names.
     */
    public enum Sentinel {
        ;
        public static final Sentinel NONE = null;
    }

    /**
     * Outgoing message; toBytes yields the raw frame, which an executor can pass to send.
     */
    public abstract static class Request2 extends Message2 {

        public abstract byte[] toBytes();

    }

    public abstract static class Message2 {
        /**
         * Package-private constructor, so only classes in this package, including the nested
         * Response and Request2, can extend Message2.
         */
        Message2() {
        }
    }

    /**
     * A non-static inner class, so each call reads the outer parser and fallbackListener as they
     * are at that moment; it owns the byte buffer, the parsed-response list and the response-type
     * table.
     */
    private class Dispatcher {
        /**
         * Single-thread pool, so handleResponse calls run one at a time in dispatch order; null
         * until the first start.
         */
        ExecutorService executor;

        /**
         * Guarded by its own lock because register and dispatch may run on different threads.
         */
        final HashMap<ResponseTypeL, CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?>> executorsByType = new HashMap<>();

        /**
         * Bytes received but not yet consumed; feed only appends, so bytes stay until the parser
         * removes them or start clears the list.
         */
        final ArrayList<Byte> buffer = new ArrayList<>();
        final ArrayList<BaseResponseL> pending = new ArrayList<>();

        /**
         * Throws if the previous pool still runs, so a second start without shutdown fails.
         * Clearing executorsByType drops every response-type registration, so executors must
         * register again after each start.
         */
        public void start() {
            if (executor != null && !executor.isShutdown()) {
                throw new IllegalStateException("分发器当前仍在工作");
            }
            executor = Executors.newSingleThreadExecutor();
            buffer.clear();
            pending.clear();
            synchronized (executorsByType) {
                executorsByType.clear();
            }
        }

        /**
         * ExecutorService.shutdown lets queued handleResponse tasks finish but accepts no new
         * ones; a null or already stopped pool is skipped, so calling this before any start does
         * nothing.
         */
        public void shutdown() {
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
        }

        /**
         * A later registration for the same type replaces the earlier executor, since put
         * overwrites.
         */
        public void register(CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?> executor, ResponseTypeL... types) {
            for (ResponseTypeL type : types) {
                synchronized (executorsByType) {
                    executorsByType.put(type, executor);
                }
            }
        }

        public void dispatch(final BaseResponseL response) {
            final ResponseTypeL type = response.getType();
            final CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?> commandExecutor;
            synchronized (executorsByType) {
                commandExecutor = executorsByType.get(type);
            }
            // Reads the pool field once so the check and the execute use the same pool. Responses
            // with no handler, or arriving while the pool is down, go to fallbackListener
            // synchronously on the calling thread; with no listener set they are dropped.
            final ExecutorService pool = executor;
            if (commandExecutor != null && pool != null && !pool.isShutdown()) {
                pool.execute(() -> commandExecutor.handleResponse(response));
            } else {
                if (null != fallbackListener) {
                    fallbackListener.onResponse(response);
                }
            }
        }

        /**
         * Example: a 3-byte frame arriving as chunks of 2 and 1 bytes leaves 2 bytes in buffer
         * after the first call, and the parser sees all 3 on the second. With no parser set, bytes
         * only accumulate.
         */
        public void feed(final byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                buffer.add(bytes[i]);
            }
            // Clearing first keeps responses from the previous call from being dispatched a second
            // time.
            pending.clear();
            if (null != parser) {
                parser.parse(buffer, pending);
                for (BaseResponseL response : pending) {
                    dispatch(response);
                }
            }
        }
    }

    /**
     * Receives the whole shared buffer and appends each complete response to responses; removing
     * consumed bytes from buffer is up to the implementation.
     */
    public abstract static class FrameParser<MyResponse> {
        public abstract void parse(List<Byte> buffer, List<MyResponse> responses);
    }

    /**
     * @param <ResponseTypeE> a enum sub-class presenting type of {@code MyResponseE}
     * @param <MyResponseE>   base response message
     */
    public abstract static class CommandExecutor<ResponseTypeE extends Enum<ResponseTypeE>, MyResponseE extends Response<ResponseTypeE>, ParameterE, ResultE> {
        /**
         * Cloned from the constructor argument so later changes to the caller's array do not alter
         * it; null when no types were given.
         */
        private final ResponseTypeE[] responseTypes;
        protected final boolean hasResponseTypes;
        private CommandDispatcher<?, ResponseTypeE, MyResponseE>.Dispatcher dispatcher;
        private Transceiver connection;

        /**
         * Passing no types, or null, means this executor never claims responses and
         * registerResponseTypes does nothing.
         */
        public CommandExecutor(ResponseTypeE... types) {
            if ((types == null) || (types.length == 0)) {
                this.responseTypes = null;
                this.hasResponseTypes = false;
            } else {
                this.responseTypes = types.clone();
                this.hasResponseTypes = true;
            }
        }

        public abstract ResultE execute(final ParameterE parameter) throws IOException, InterruptedException, Exception;

        /**
         * Relies on connection, which registerExecutor sets; before registration the field is
         * null.
         */
        protected final void send(byte[] bytes) throws IOException {
            connection.transmit(bytes);
        }

        /**
         * Private, yet reachable from the enclosing CommandDispatcher, which calls it in
         * registerExecutor.
         */
        private final void bindDispatcher(final CommandDispatcher<?, ResponseTypeE, MyResponseE>.Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        /**
         * Needs dispatcher set by registerExecutor and must run after start, because start empties
         * the type table.
         */
        protected final void registerResponseTypes() {
            //注册
            if (responseTypes != null && responseTypes.length > 0) {
                dispatcher.register(this, responseTypes);
            }
        }

        private final CommandExecutor<ResponseTypeE, MyResponseE, ParameterE, ResultE> bindConnection(Transceiver connection) {
            this.connection = connection;
            return this;
        }

        /**
         * Runs on the dispatcher's pool thread for each response whose type this executor
         * registered.
         */
        protected abstract void handleResponse(MyResponseE response);

    }

    /**
     * Null checks that return their argument, so they can be used inline.
     */
    public static final class Preconditions {

        /**
         * Throws the caller-supplied throwable, already constructed, when object is null.
         */
        public static final <T, TOfThrow extends Throwable> T checkOrThrow(T object, TOfThrow throwable) throws TOfThrow {
            if (object != null) {
                return object;
            } else {
                throw throwable;
            }
        }

        /**
         * Throws IllegalStateException, whereas the overload taking a message throws
         * IllegalArgumentException.
         */
        public static final <T> T checkNotNull(T object) {
            if (object != null) {
                return object;
            }
            throw new IllegalStateException();
        }

        public static final <T> T checkNotNullArgument(T object) {
            if (object != null) {
                return object;
            }
            throw new IllegalArgumentException();
        }

        public static final <T> T checkNotNull(T object, String msg) {
            if (object != null) {
                return object;
            }
            throw new IllegalArgumentException(msg);
        }

        public static final <K, V> MapBuilder<K, V> newMapBuilder() {
            return new MapBuilder<K, V>();
        }

        public static final class MapBuilder<K, V> {
            private final HashMap<K, V> map = new HashMap<K, V>();

            private MapBuilder() {
            }

            public MapBuilder<K, V> put2(K key, V value) {
                map.put(key, value);
                return this;
            }

            /**
             * Returns the builder's own map, not a copy, so later put2 calls show up in a map
             * already obtained.
             */
            public HashMap<K, V> getMap() {
                return map;
            }
        }
    }

    /**
     * Wraps an existing Transceiver without opening it; start opens it if it is not running.
     */
    public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends Response<MyResponseTypeI>>
    CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(final Transceiver connection) {
        if (connection == null) {
            throw new NullPointerException();
        }

        return new CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI>(connection);
    }

    /**
     * A null device path fails with NullPointerException before openSerialPort is called; the
     * other create overloads check the same way.
     */
    public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends Response<MyResponseTypeI>>
    CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(final String portDev, final int baudRate) {
        if (portDev == null) {
            throw new NullPointerException();
        }

        return new CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI>(Transceiver.openSerialPort(portDev, baudRate));
    }

    public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends Response<MyResponseTypeI>>
    CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(final String portDev, final int baudRate, final int openFlags) {
        if (portDev == null) {
            throw new NullPointerException();
        }

        return new CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI>(Transceiver.openSerialPort(portDev, baudRate, openFlags));
    }

    public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends Response<MyResponseTypeI>>
    CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(final SerialPort.PortConfig conf) {
        if (conf == null) {
            throw new NullPointerException();
        }

        return new CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI>(Transceiver.openSerialPort(conf));
    }

    /**
     * baudRate and the open() flags are passed straight through to openSerialPort.
     */
    public static final <MyCommandTypeI extends Enum<MyCommandTypeI>, MyResponseTypeI extends Enum<MyResponseTypeI>, MyResponseI extends Response<MyResponseTypeI>>
    CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI> create(final String portDev,
                                                                           final int baudRate,
                                                                           final int flags,
                                                                           final TermiosConfigurator.DataBits dataBits,
                                                                           final TermiosConfigurator.Parity parity,
                                                                           final TermiosConfigurator.StopBits stopBits) {
        if (portDev == null) {
            throw new NullPointerException();
        }

        return new CommandDispatcher<MyCommandTypeI, MyResponseTypeI, MyResponseI>(
                Transceiver.openSerialPort(portDev, baudRate, flags, dataBits, parity, stopBits));
    }

    /**
     * Keyed by command type, so each command has at most one executor; start and stop leave it as
     * is.
     */
    private final HashMap<CommandTypeL, CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?>> executors = new HashMap<CommandTypeL, CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?>>();

    private final Transceiver port;

    /**
     * A null value means this dispatcher was never started; false means it was stopped and may be
     * started again.
     */
    private Boolean started = null;
    private final Dispatcher dispatcher = new Dispatcher();
    private FrameParser<BaseResponseL> parser;

    /**
     * Receives responses that no registered executor claims.
     */
    private ResponseListener<BaseResponseL> fallbackListener;

    private CommandDispatcher(final Transceiver port) {
        this.port = port;
    }

    /**
     * Rejects a second executor for the same command type with IllegalArgumentException before
     * binding anything, so the existing one keeps its bindings.
     */
    public final synchronized CommandDispatcher<CommandTypeL, ResponseTypeL, BaseResponseL> registerExecutor(final CommandTypeL type, final CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?> executor) {
        if (executors.containsKey(type)) {
            throw new IllegalArgumentException("this executor's type has been registred");
        }

        executor.bindDispatcher(this.dispatcher);
        executor.bindConnection(port);
        executors.put(type, executor);
        return this;
    }

    /**
     * Throws IllegalStateException when the type has no executor rather than returning null.
     */
    public final synchronized CommandExecutor<ResponseTypeL, BaseResponseL, ?, ?> getExecutor(final CommandTypeL type) {
        if (executors.get(type) == null) {
            throw new IllegalStateException("no specified executor added");
        }
        return executors.get(type);
    }

    public final synchronized CommandDispatcher<CommandTypeL, ResponseTypeL, BaseResponseL> setParser(final FrameParser<BaseResponseL> frameParser) {
        parser = frameParser;
        return this;
    }

    /**
     * True only before the first start; stop sets started to false, so this never becomes true
     * again.
     */
    boolean isIdle() {
        return started == null;
    }

    public final synchronized CommandDispatcher<CommandTypeL, ResponseTypeL, BaseResponseL> start() throws IOException {
        // Calling start while started fails; after stop it starts again.
        if (Boolean.TRUE.equals(started)) {
            throw new IllegalStateException();
        }
        // Each start installs a new listener. It feeds bytes while started is null or true, so
        // bytes are dropped after stop. On a restart started stays false until open succeeds, so
        // bytes arriving in between are dropped; on the first start they are fed, because started
        // is still null.
        port.setDataListener(new Transceiver.DataListener() {
            @Override
            public void write(final byte[] bytes) {
                if ((started == null) || (started)) {
                    dispatcher.feed(bytes);
                }
            }
        });
        dispatcher.start();
        // A port that is already running is reused without reopening.
        if (!port.isRunning()) {
            try {
                port.open();
            } catch (IOException e) {
                // Shutting down the pool just created lets a later start pass Dispatcher.start's
                // check; started keeps its previous value.
                dispatcher.shutdown();
                throw e;
            }
        }
        started = true;
        return this;
    }

    /**
     * Can run before start or more than once, since dispatcher.shutdown skips a null or stopped
     * pool; setting started to false lets start run again.
     */
    public final synchronized void stop() {
        dispatcher.shutdown();
        port.close();
        started = false;
    }

    public final synchronized CommandDispatcher<CommandTypeL, ResponseTypeL, BaseResponseL> setFallbackListener(ResponseListener<BaseResponseL> listener) {
        fallbackListener = listener;
        return this;
    }

    public interface ResponseListener<MyResponse> {
        void onResponse(MyResponse response);
    }

}
