/*
 * Holds the STM8 controller's sysfs node paths and decides, once per process, which transceiver
 * models the current product supports. SupportedModels builds its set in a static initializer from
 * the product type, and for two products from the installed module model. For those two products,
 * ModelMapping translates the module model into a transceiver model.
 */
package com.ralvivan.iot.support.lf.protocol;

import com.ralvivan.function.openapi.unstable.StLf.TransceiverModel;
import com.ralvivan.iot.support.device.ProductManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Stm8Sysfs {

    // sysfs nodes of the STM8 controller on i2c bus 5
    public static String dataPath = "/sys/bus/i2c/devices/5-0030/STM8S";
    public static String writePath = "/sys/bus/i2c/devices/5-0030/STM8S_W";
    public static String readOnePath = "/sys/bus/i2c/devices/5-0030/stm8_read_one";
    public static String writeOnePath = "/sys/bus/i2c/devices/5-0030/stm8_write_one";


    public final static class SupportedModels {

        /**
         * Filled once when the class initializes and wrapped so that callers cannot change it.
         */
        private static final Set<TransceiverModel> models;

        static {
            final Set<TransceiverModel> theOutput = new HashSet<>();
            // Thirteen products get all five models, ST927 and S917V3 get at most the one matching
            // the installed module, and any other product fails.
            switch (ProductManager.getInstance().getProduct()) {
                case ST308:
                case ST907:
                case ST908Os44:
                case ST908Os51:
                case ST917Os44WithSeiralportExpander:
                case ST917Os51WithoutSeiralportExpander:
                case ST917Os51WithSeiralportExpander:
                case ST908V20:
                case ST907V60:
                case S917Os81Qingdao:
                case S917V6Update:
                case S917V9:
                case S917V9_GMS:
                    theOutput.add(TransceiverModel.TransceiverModelA);
                    theOutput.add(TransceiverModel.TransceiverModelB);
                    theOutput.add(TransceiverModel.TransceiverModelB2);
                    theOutput.add(TransceiverModel.TransceiverModelC);
                    theOutput.add(TransceiverModel.TransceiverModelD);
                    break;
                case ST927:
                case S917V3: {
                    // If no ModelMapping entry matches the configured model, the set stays empty
                    // instead of failing.
                    ProductManager.Components.GunModule.GunModel installedModel = ProductManager.getInstance().getReaderSettings().getRfidModule().getSettings().getConfig().getModel();
                    final ModelMapping mapping = ModelMapping.fromModelCode(installedModel);
                    if (mapping != null)
                        theOutput.add(mapping.transceiverModel);
                }
                break;
                default:
                    // Because this throws inside a static initializer, the first use of
                    // SupportedModels fails with ExceptionInInitializerError, and later uses fail
                    // with NoClassDefFoundError.
                    throw new IllegalStateException();
            }
            models = Collections.unmodifiableSet(theOutput);
        }

        public static Set<TransceiverModel> getModels() {
            return models;
        }
    }

    public enum ModelMapping {
        TransceiverModelAHelper(TransceiverModel.TransceiverModelA, ProductManager.Components.GunModule.GunModel.ModelA_134k6900),
        TransceiverModelBHelper(TransceiverModel.TransceiverModelB, ProductManager.Components.GunModule.GunModel.ModelB_134k6830),
        TransceiverModelB2Helper(TransceiverModel.TransceiverModelB2, ProductManager.Components.GunModule.GunModel.ModelB2_134k6830),
        TransceiverModelCHelper(TransceiverModel.TransceiverModelC, ProductManager.Components.GunModule.GunModel.ModelC_125k6930),
        TransceiverModelDHelper(TransceiverModel.TransceiverModelD, ProductManager.Components.GunModule.GunModel.ModelD_134kSmcHrm20),
        ;
        private final TransceiverModel transceiverModel;
        private final ProductManager.Components.GunModule.GunModel modelCode;

        ModelMapping(TransceiverModel transceiverModel, ProductManager.Components.GunModule.GunModel modelCode) {
            this.transceiverModel = transceiverModel;
            this.modelCode = modelCode;
        }

        /**
         * Does a linear search over the five entries and returns null when nothing matches,
         * including when value is null.
         */
        static ModelMapping fromModelCode(ProductManager.Components.GunModule.GunModel value) {
            for (final ModelMapping v : ModelMapping.values()) {
                if (v.modelCode == value)
                    return v;
            }
            return null;
        }
    }


}
