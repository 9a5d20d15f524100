/*
 * Provides one facade over five low-frequency tag reader models, with one final nested subclass
 * per model. Each nested class keeps a single eagerly created instance and forwards its init,
 * uninit, listener and inventory calls to a reader singleton in the protocol package. ModelBReader
 * serves both TransceiverModelB and TransceiverModelB2 and is selected by the enum constant passed
 * to it. A caller gets a model object from getInstanceAs using an enum value, or narrows a base
 * StLf reference with getTransceiverAs using a class literal. getOptionalTransceiverModel reports
 * which models the hardware lists as supported.
 */
package com.ralvivan.function.openapi.unstable;

import com.ralvivan.iot.support.lf.protocol.ModelAReader;
import com.ralvivan.iot.support.lf.protocol.ModelBReader;
import com.ralvivan.iot.support.lf.protocol.ModelCReader;
import com.ralvivan.iot.support.lf.protocol.SmcHrm20Reader;
import com.ralvivan.iot.support.lf.protocol.Stm8Sysfs;

import java.util.Set;

public abstract class StLf {

    /**
     * getInstanceAs uses these constants to pick a singleton, and getOptionalTransceiverModel
     * returns a subset of them.
     */
    public static enum TransceiverModel {
        TransceiverModelA, TransceiverModelB, TransceiverModelB2, TransceiverModelC, TransceiverModelD,
    }

    /**
     * Rejects null, then the switch maps each constant to its nested class's singleton, so
     * repeated calls for one model return the same object. The switch has no default, so a
     * constant added to the enum without a case here makes this method return null.
     */
    public static final StLf getInstanceAs(TransceiverModel model) {
        if (model == null) {
            throw new IllegalArgumentException();
        }

        StLf st = null;

        switch (model) {
            case TransceiverModelA:
                st = TransceiverModelA.getInstance();
                break;
            case TransceiverModelB:
                st = TransceiverModelB.getInstance();
                break;
            case TransceiverModelB2:
                st = TransceiverModelB2.getInstance();
                break;
            case TransceiverModelC:
                st = TransceiverModelC.getInstance();
                break;
            case TransceiverModelD:
                st = TransceiverModelD.getInstance();
                break;
        }

        return st;
    }

    /**
     * Each class test calls one protected hook. Only the matching model class overrides that hook
     * to return this, and every other hook returns null from the base class. For example, calling
     * getTransceiverAs(TransceiverModelB.class) on the TransceiverModelA singleton returns null
     * rather than throwing. An exception is thrown only for a null argument or for a class that is
     * none of the five models.
     */
    public final <TransceiverModelX> TransceiverModelX getTransceiverAs(Class<TransceiverModelX> model) {
        if (model == null) {
            throw new IllegalArgumentException("Current devcie is not the specified model");
        }

        if (model == TransceiverModelA.class) {
            return ((TransceiverModelX) this.getTransceiverAsModelA());
        } else if (model == TransceiverModelB.class) {
            return ((TransceiverModelX) this.getTransceiverAsModelB());
        } else if (model == TransceiverModelB2.class) {
            return ((TransceiverModelX) this.getTransceiverAsModelB2());
        } else if (model == TransceiverModelC.class) {
            return ((TransceiverModelX) this.getTransceiverAsModelC());
        } else if (model == TransceiverModelD.class) {
            return ((TransceiverModelX) this.getTransceiverAsModelD());
        } else {
            throw new IllegalArgumentException("Current devcie is not a appropriate model");
        }
    }

    /**
     * @return 当前支持的可选LF模块.
     */
    public static final Set<TransceiverModel> getOptionalTransceiverModel() {
        // The set comes from Stm8Sysfs.SupportedModels, and getInstanceAs does not consult it, so
        // a caller must check this set before using an instance.
        return Stm8Sysfs.SupportedModels.getModels();
    }


    /**
     * Being private, this constructor can only be called from classes nested in StLf, so the five
     * model classes below are the only possible subclasses.
     */
    private StLf() {
    }

    /**
     * Each model class returns its own constant here.
     */
    protected abstract TransceiverModel getTransceiverModel();

    /**
     * These base hooks return null. Each model class overrides only its own hook, to return this,
     * and getTransceiverAs depends on that pairing.
     */
    protected TransceiverModelA getTransceiverAsModelA() {
        return null;
    }

    protected TransceiverModelB getTransceiverAsModelB() {
        return null;
    }

    protected TransceiverModelB2 getTransceiverAsModelB2() {
        return null;
    }

    protected TransceiverModelC getTransceiverAsModelC() {
        return null;
    }

    protected TransceiverModelD getTransceiverAsModelD() {
        return null;
    }


    /**
     * TransceiverModelA 型低频读卡器
     */
    public static final class TransceiverModelA extends StLf {
        /**
         * 标签信息.表示被探测到的一个RFID标签.
         */
        public static abstract class TagInfo {
            /**
             * These are the two tag kinds this model reports.
             */
            public static enum TagType {EMID, FDX_B}

            /**
             * 类型.目前支持的就 EMID 和 FDX-B
             */
            public abstract TransceiverModelA.TagInfo.TagType type();

            public abstract int countryCode();

            /**
             * @return 当前标签的编号
             */
            public abstract long uid();
        }

        /**
         * LF标签监听器
         */
        public static abstract class TagInfoListener {
            public abstract void onNewTag(TransceiverModelA.TagInfo tag);
        }


        /**
         * Created during class initialization. The constructor is empty, so creating the instance
         * does no reader work until init is called.
         */
        private static TransceiverModelA instance = new TransceiverModelA();

        private static final TransceiverModelA getInstance() {
            return instance;
        }

        private TransceiverModelA() {
        }

        /**
         * 初始化.
         *
         * @return true表示成功
         */
        public boolean init() {
            // Returns whatever ModelAReader's init reports.
            return ModelAReader.getInstance().init();
        }

        /**
         * 反初始化.
         */
        public void uninit() {
            ModelAReader.getInstance().shutdown();
        }

        /**
         * A null listener is rejected before it reaches the reader, so a registered listener
         * cannot be cleared through this method. The same rule holds in every model class.
         */
        public void setTagListener(TransceiverModelA.TagInfoListener tagListener) {
            if (tagListener == null) {
                throw new IllegalArgumentException("the listener must not be null");
            }
            ModelAReader.getInstance().setTagListener(tagListener);
        }

        public void research() {
            ModelAReader.getInstance().research();
        }

        public void repeatReply() {
            ModelAReader.getInstance().repeatReply();
        }

        @Override
        protected TransceiverModel getTransceiverModel() {
            return TransceiverModel.TransceiverModelA;
        }

        /**
         * Lets getTransceiverAs(TransceiverModelA.class) return this instance.
         */
        @Override
        protected StLf.TransceiverModelA getTransceiverAsModelA() {
            return this;
        }
    }

    /**
     * TransceiverModelB 型低频读卡器
     */
    public static final class TransceiverModelB extends StLf {
        /**
         * 标签信息.表示被探测到的一个RFID标签.
         */
        public static abstract class TagInfo {
            /**
             * 国家编码
             */
            public abstract int countryCode();

            /**
             * @return 当前标签的编号
             */
            public abstract long uid();

            /**
             * Sums countryCode with the high and low 32-bit halves of uid, letting int overflow
             * wrap. For example, countryCode 1 and uid 0x0000000200000003 give 1 + 2 + 3 = 6. The
             * result is cached on the first call, which assumes countryCode and uid never change
             * afterwards.
             */
            @Override
            public final int hashCode() {
                if (this.hashCodeCache == null) {
                    this.hashCodeCache = countryCode() + ((int) (uid() >> 32)) + ((int) uid());
                }

                return this.hashCodeCache;
            }

            /**
             * The hash comparison rejects most unequal tags cheaply. Equality then requires the
             * same countryCode and uid. Both methods are final, so subclasses supplied by the
             * reader cannot break this contract.
             */
            @Override
            public final boolean equals(Object o) {
                if (o == null) return false;
                if (!(o instanceof TagInfo)) return false;

                TagInfo obj = (TagInfo) o;

                if (this.hashCode() != obj.hashCode()) return false;

                if (this.countryCode() != obj.countryCode()) return false;

                return (this.uid() == obj.uid());
            }

            /**
             * Holds null until hashCode first runs.
             */
            private Integer hashCodeCache;
        }


        /**
         * LF标签监听器
         */
        public static abstract class TagInfoListener {
            public abstract void onNewTag(TransceiverModelB.TagInfo tag);
        }


        private static TransceiverModelB instance = new TransceiverModelB();

        private static final TransceiverModelB getInstance() {
            return instance;
        }

        private TransceiverModelB() {
        }

        /**
         * 初始化.
         *
         * @return true表示成功
         */
        public boolean init() {
            // Passes the TransceiverModelB constant, which makes this class talk to the
            // ModelBReader instance for that model.
            return ModelBReader.getInstance(TransceiverModel.TransceiverModelB).init();
        }

        /**
         * 反初始化.
         */
        public void uninit() {
            ModelBReader.getInstance(TransceiverModel.TransceiverModelB).shutdown();
        }

        /**
         * 中断探测动作
         */
        public void stopInventory() {
            ModelBReader.getInstance(TransceiverModel.TransceiverModelB).stopInventory();
        }


        /**
         * 单次触发探测
         */
        public void trigInventoryOnce() {
            ModelBReader.getInstance(TransceiverModel.TransceiverModelB).triggerInventoryOnce();
        }

        public void setTagListener(TransceiverModelB.TagInfoListener tagListener) {
            if (tagListener == null) {
                throw new IllegalArgumentException("the listener must not be null");
            }
            ModelBReader.getInstance(TransceiverModel.TransceiverModelB).setTagListener(tagListener);
        }


        @Override
        protected TransceiverModel getTransceiverModel() {
            return TransceiverModel.TransceiverModelB;
        }

        @Override
        protected StLf.TransceiverModelB getTransceiverAsModelB() {
            return this;
        }
    }

    /**
     * TransceiverModelB2 型低频读卡器
     */
    public static final class TransceiverModelB2 extends StLf {
        /**
         * 标签信息.表示被探测到的一个RFID标签.
         */
        public static abstract class TagInfo {
            /**
             * 国家编码
             */
            public abstract int countryCode();

            /**
             * @return 当前标签的编号
             */
            public abstract long uid();

            /**
             * Uses the same formula as TransceiverModelB.TagInfo. However, the instanceof check in
             * equals names this nested class, so a TransceiverModelB tag never equals a
             * TransceiverModelB2 tag, even when their fields match.
             */
            @Override
            public final int hashCode() {
                if (this.hashCodeCache == null) {
                    this.hashCodeCache = countryCode() + ((int) (uid() >> 32)) + ((int) uid());
                }

                return this.hashCodeCache;
            }

            @Override
            public final boolean equals(Object o) {
                if (o == null) return false;
                if (!(o instanceof TagInfo)) return false;

                TagInfo obj = (TagInfo) o;

                if (this.hashCode() != obj.hashCode()) return false;

                if (this.countryCode() != obj.countryCode()) return false;

                return (this.uid() == obj.uid());
            }

            private Integer hashCodeCache;
        }


        /**
         * LF标签监听器
         */
        public static abstract class TagInfoListener {
            public abstract void onNewTag(TransceiverModelB2.TagInfo tag);
        }


        private static TransceiverModelB2 instance = new TransceiverModelB2();

        private static final TransceiverModelB2 getInstance() {
            return instance;
        }

        private TransceiverModelB2() {
        }

        /**
         * 初始化.
         *
         * @return true表示成功
         */
        public boolean init() {
            // Every method in this class passes TransceiverModelB2, so its calls go to that
            // model's ModelBReader instance and not to the one used by TransceiverModelB.
            return ModelBReader.getInstance(TransceiverModel.TransceiverModelB2).init();
        }

        /**
         * 反初始化.
         */
        public void uninit() {
            ModelBReader.getInstance(TransceiverModel.TransceiverModelB2).shutdown();
        }

        /**
         * 中断探测动作
         */
        public void stopInventory() {
            ModelBReader.getInstance(TransceiverModel.TransceiverModelB2).stopInventory();
        }


        /**
         * 单次触发探测
         */
        public void trigInventoryOnce() {
            ModelBReader.getInstance(TransceiverModel.TransceiverModelB2).triggerInventoryOnce();
        }

        public void setTagListener(TransceiverModelB2.TagInfoListener tagListener) {
            if (tagListener == null) {
                throw new IllegalArgumentException("the listener must not be null");
            }
            ModelBReader.getInstance(TransceiverModel.TransceiverModelB2).setTagListener(tagListener);
        }


        @Override
        protected TransceiverModel getTransceiverModel() {
            return TransceiverModel.TransceiverModelB2;
        }

        @Override
        protected StLf.TransceiverModelB2 getTransceiverAsModelB2() {
            return this;
        }
    }

    /**
     * TransceiverModelC 型低频读卡器
     */
    public static final class TransceiverModelC extends StLf {
        /**
         * 标签信息.表示被探测到的一个RFID标签.
         */
        public static abstract class TagInfo {
            /**
             * @return 当前标签的编号
             */
            public abstract long uid();


        }


        /**
         * LF标签监听器
         */
        public static abstract class TagInfoListener {
            /**
             * Tags for this model carry only a uid, with no country code.
             */
            public abstract void onNewTag(TransceiverModelC.TagInfo tag);
        }


        private static TransceiverModelC instance = new TransceiverModelC();

        private static final TransceiverModelC getInstance() {
            return instance;
        }

        private TransceiverModelC() {
        }

        /**
         * 初始化.
         *
         * @return true表示成功
         */
        public boolean init() {
            // Returns whatever ModelCReader's init reports.
            return ModelCReader.getInstance().init();
        }

        /**
         * 反初始化.
         */
        public void uninit() {
            ModelCReader.getInstance().shutdown();
        }

        /**
         * 中断探测动作
         */
        public void stopInventory() {
            ModelCReader.getInstance().stopInventory();
        }


        /**
         * 连续探测标签
         */
        public void startInventory() {
            // Starts continuous detection, unlike the single trigger offered by the B models.
            // stopInventory interrupts it.
            ModelCReader.getInstance().startInventory();
        }

        public void setTagListener(TransceiverModelC.TagInfoListener tagListener) {
            if (tagListener == null) {
                throw new IllegalArgumentException("the listener must not be null");
            }
            ModelCReader.getInstance().setTagListener(tagListener);
        }

        @Override
        protected TransceiverModel getTransceiverModel() {
            return TransceiverModel.TransceiverModelC;
        }

        @Override
        protected StLf.TransceiverModelC getTransceiverAsModelC() {
            return this;
        }
    }

    /**
     * TransceiverModelD 型低频读卡器
     */
    public static final class TransceiverModelD extends StLf {
        /**
         * 标签信息.表示被探测到的一个RFID标签.
         */
        public static abstract class TagInfo {
            public abstract long getFirst64BitsAsLong();

            public abstract long uid();

            public abstract int countryCode();

            public abstract boolean dataBlockFlag();

            public abstract boolean animalFlag();
        }


        /**
         * LF标签监听器
         */
        public interface TagInfoListener {
            /**
             * Unlike the other models' listeners, this one is an interface, so an existing class
             * that already extends something else can implement it.
             */
            void onNewTag(TransceiverModelD.TagInfo tag);
        }


        private static TransceiverModelD instance = new TransceiverModelD();

        private static final TransceiverModelD getInstance() {
            return instance;
        }

        private TransceiverModelD() {
        }

        /**
         * 初始化.
         *
         * @return true表示成功
         */
        public boolean init() {
            // Delegates to SmcHrm20Reader. uninit calls that reader's uninit rather than a
            // shutdown method.
            return SmcHrm20Reader.getInstance().init();
        }

        /**
         * 反初始化.
         */
        public void uninit() {
            SmcHrm20Reader.getInstance().uninit();
        }

        public void setTagListener(TransceiverModelD.TagInfoListener tagListener) {
            if (tagListener == null) {
                throw new IllegalArgumentException("the listener must not be null");
            }
            SmcHrm20Reader.getInstance().setTagListener(tagListener);
        }

        @Override
        protected TransceiverModel getTransceiverModel() {
            return TransceiverModel.TransceiverModelD;
        }

        @Override
        protected StLf.TransceiverModelD getTransceiverAsModelD() {
            return this;
        }
    }
}
