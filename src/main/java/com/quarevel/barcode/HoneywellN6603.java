/*
 * Gives typed access to one shared Decoder, which every public method calls. Each method turns
 * enums, flag sets and settings holders into the ints and structures the Decoder takes, and turns
 * its int codes back into enum constants through per-enum lookup maps. Any failure is caught as
 * the package-level DecoderException and rethrown as this class's nested DecoderException, with
 * the code mapped to a ResultID and the message kept. Holder classes such as ImagerInfo,
 * DecodeWindow, SymbologyConfiguration, ExposureSettings and DecodeOptionValues each wrap a
 * structure that is sent to the Decoder or filled by it, and the short-named subclasses expose the
 * same getters under single letters. The Decoder is static and the class is a singleton, so
 * symbologies, windows, exposure and the listener are shared by every caller.
 */
package com.quarevel.barcode;

import android.graphics.Bitmap;

import com.ralvivan.obfuscation.KeepMarkerInterfaces.KeepJustThisClass;
import com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.LightsMode;
import com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag;
import com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.SymbologyID;
import com.quarevel.barcode.HoneywellN6603.ExposureValues.ExposureMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Singleton: the private constructor and the eagerly built static instance make getInstance the
 * only way to get one, and the Decoder it forwards to is a static field as well, so there is
 * exactly one configuration state per class loader.
 */
public final class HoneywellN6603 implements KeepJustThisClass {
	/**
	 * Tag sent with every DebugLogger line written here, including the lines written by the nested
	 * listener's callbacks, which can reach this private static field because they are nested in
	 * the same top-level class.
	 */
	private static final String TAG = "Decoder.java";
	/**
	 * Built during class initialization, so getInstance needs no locking and hands every caller
	 * this same object.
	 */
	private static final HoneywellN6603 instance = new HoneywellN6603();
	/**
	 * The one Decoder every call goes to; holder objects pass their inner structures (properties,
	 * attributes, window, limits, config, options, result) straight to it rather than copies,
	 * except exposure settings, which go as a cloned array.
	 */
	private static final Decoder hsmDecoder = new Decoder();
	/**
	 * Last listener given to setDecoderListeners; keeping it here holds a reference to the
	 * listener whose inner nativeListener was registered with the Decoder. It stays null until
	 * that method is first called.
	 */
	private DecoderListener observer;

	/**
	 * Writes a log line only when DebugLogger is enabled, then returns the eager singleton; any
	 * number of calls yield the same object.
	 */
	public static final HoneywellN6603 getInstance() {
		if (DebugLogger.isEnabled()) DebugLogger.info(TAG, "getInstance");
		return instance;
	}
	/**
	 * Private and empty: the only instance is the static one above, and the only per-instance
	 * state, observer, starts as null.
	 */
	private HoneywellN6603() {
	}

	public static final class DecoderConfigValues implements KeepJustThisClass {
		/**
		 * Private constructor: this class only groups the code-carrying enums below and is never
		 * instantiated.
		 */
		private DecoderConfigValues() {
		}

		  /**
		   * Engine kind as reported by Decoder.getEngineType. Each constant carries its int code,
		   * and ValueOf maps a code back; codes -1 to 2 are covered, anything else has no
		   * constant.
		   */
		  public static enum EngineType implements KeepJustThisClass {
				UNKNOWN(-1),
				NONE(0),
				IMAGER(1),
				LASER(2);
		        // map to reference id to logical type
		        private static final Map<Integer,EngineType> Id2engineTypeID;
		        /**
		         * Builds the code-to-constant table once, when the enum initializes. Codes are
		         * distinct here, so every constant is reachable through ValueOf, and the map is
		         * wrapped unmodifiable so no code can change the mapping after startup.
		         */
		        static
		        {
		            final EngineType[] engineTypes = EngineType.values();
		            final Map<Integer,EngineType> map = new HashMap<Integer,EngineType>();
		            for ( final EngineType engineType : engineTypes )
		            {
		                map.put ( engineType.engineType(), engineType );
		            }
		            Id2engineTypeID = Collections.unmodifiableMap ( map );
		        }
		        /**
		         * The code the Decoder uses for this kind; the lookup map relies on it being
		         * distinct per constant.
		         */
		        private final int engineType;
		        EngineType( final int engineType )
		        {
		            this.engineType = engineType;
		        }
		        int engineType()
		        {
		            return this.engineType;
		        }
		        /**
		         * Lookup by code through Map.get: ValueOf(2) gives LASER, ValueOf(-1) gives
		         * UNKNOWN, and an absent code such as 3 gives null rather than UNKNOWN. The
		         * capital V keeps it apart from the compiler-generated valueOf(String).
		         */
		        static EngineType ValueOf ( final int engineType )
		        {
		            return HoneywellN6603.DecoderConfigValues.EngineType.Id2engineTypeID.get ( engineType );
		        }
		    }

		/**
		 * Engine model codes. They are sparse (-1, 0, 9, 12, 13), and UNKNOWN is an ordinary
		 * constant for -1, not a fallback for codes the list lacks.
		 */
		public static enum EngineID implements KeepJustThisClass {

			UNKNOWN(-1), NONE(0), IMAGER_IT5300_ENGINE(9),
					IMAGER_N5603_ENGINE(12), IMAGER_N5600_ENGINE(13);

			// map to reference id to logical type
			private static final Map<Integer, EngineID> Id2EngineID;

			static {
				// Same table pattern as EngineType: one entry per constant, keyed by its code,
				// fixed after initialization.
				final EngineID[] engineIDs = EngineID.values();
				final Map<Integer, EngineID> map = new HashMap<Integer, EngineID>();
				for (final EngineID engineID : engineIDs) {
					map.put(engineID.engineID(), engineID);
				}
				Id2EngineID = Collections
						.unmodifiableMap(map);
			}

			private final int engineID;

			EngineID(final int engineID) {
				this.engineID = engineID;
			}

			int engineID() {
				return this.engineID;
			}

			/**
			 * Used by getEngineID and ImagerInfo.getEngineId to turn a raw engine code into a
			 * constant; ValueOf(12) gives IMAGER_N5603_ENGINE.
			 */
			static EngineID ValueOf(final int engineID) {
				return HoneywellN6603.DecoderConfigValues.EngineID.Id2EngineID
						.get(engineID);
			}
		}

		/**
		 * OCR modes sent by setOCRMode as ocrModeID and decoded by getOCRMode. Non carries -1, so
		 * a reported -1 decodes to Non; codes above 3 decode to null.
		 */
		public static enum OCRMode implements KeepJustThisClass {
			Non(-1),
			OCR_OFF(0),
			OCR_NORMAL_VIDEO(1),
			OCR_INVERSE(2),
			OCR_BOTH(3);

	        // map to reference id to logical type
	        private static final Map<Integer,OCRMode> Id2OcrMode;
	        /**
	         * Builds the code table once; the five codes -1 to 3 are distinct, so each constant
	         * has its own entry.
	         */
	        static
	        {
	            final OCRMode[] ocrModes = OCRMode.values();
	            final Map<Integer,OCRMode> map = new HashMap<Integer,OCRMode>();
	            for ( final OCRMode ocrMode : ocrModes )
	            {
	                map.put ( ocrMode.ocrModeID(), ocrMode );
	            }
	            Id2OcrMode = Collections.unmodifiableMap ( map );
	        }
	        private final int ocrModeID;
	        OCRMode( final int ocrModeID )
	        {
	            this.ocrModeID = ocrModeID;
	        }
	        int ocrModeID()
	        {
	            return this.ocrModeID;
	        }
	        /**
	         * Used by getOCRMode on the Decoder's int: 3 gives OCR_BOTH, 0 gives OCR_OFF.
	         */
	        static OCRMode ValueOf ( final int ocrMode )
	        {
	            return HoneywellN6603.DecoderConfigValues.OCRMode.Id2OcrMode.get ( ocrMode );
	        }
	    }

			 /**
			  * Each template is a single bit, 0x01 to 0x10, so a set of templates packs into one
			  * int by OR (see setOCRTemplates) and unpacks by testing each bit (ValuesOf).
			  */
			 public static enum OCRTemplate implements KeepJustThisClass {
					USER(0x00000001),
					PASSPORT(0x00000002),
					ISBN(0x00000004),
					PRICE_FIELD(0x00000008),
					MICRE13B(0x00000010);

					// map to reference id to logical type
					private static final Map<Integer, HoneywellN6603.DecoderConfigValues.OCRTemplate> Id2OCRTemplate;
					static {
						// Exact-value table used by ValueOf; combined masks are not keys in it.
						final Map<Integer, HoneywellN6603.DecoderConfigValues.OCRTemplate> map = new HashMap<Integer, HoneywellN6603.DecoderConfigValues.OCRTemplate>();
						for (final HoneywellN6603.DecoderConfigValues.OCRTemplate ocrTemplate : HoneywellN6603.DecoderConfigValues.OCRTemplate
								.values()) {
							map.put(ocrTemplate.ocrTemplate(),
									ocrTemplate);
						}
						Id2OCRTemplate = Collections
								.unmodifiableMap(map);
					}

					private final int ocrTemplate;

					OCRTemplate(final int ocrTemplate) {
						this.ocrTemplate = ocrTemplate;
					}

					int ocrTemplate() {
						return this.ocrTemplate;
					}

					/**
					 * Unpacks a bit mask: a template is included when its bit is set in nValues.
					 * Example: 0x05 gives {USER, ISBN}; 0 gives an empty set; bits above 0x10 are
					 * ignored because no template tests them.
					 */
					static Set<HoneywellN6603.DecoderConfigValues.OCRTemplate> ValuesOf(
							final int nValues) {
						final Set<HoneywellN6603.DecoderConfigValues.OCRTemplate> ocrTemplates = new HashSet<HoneywellN6603.DecoderConfigValues.OCRTemplate>();
						for (final HoneywellN6603.DecoderConfigValues.OCRTemplate ocrTemplate : HoneywellN6603.DecoderConfigValues.OCRTemplate
								.values()) {
							// Testing (bit & n) == bit rather than != 0 only differs for multi-bit
							// values; every template here is one bit, so the two tests agree.
							if ((ocrTemplate.ocrTemplate() & nValues) == ocrTemplate
									.ocrTemplate()) {
								ocrTemplates.add(ocrTemplate);
							}
						}
						// Returned unmodifiable, so a set from getOCRTemplates cannot be altered;
						// callers who want to change templates build a new set for
						// setOCRTemplates.
						return Collections.unmodifiableSet(ocrTemplates);
					}

					/**
					 * Exact lookup for one template value; a combined mask such as 0x05 is not a
					 * key and gives null, so masks go through ValuesOf instead.
					 */
					static HoneywellN6603.DecoderConfigValues.OCRTemplate ValueOf(
							final int ocrTemplate) {
						return HoneywellN6603.DecoderConfigValues.OCRTemplate.Id2OCRTemplate
								.get(ocrTemplate);
					}
				}

			/**
			 * Illumination and aimer modes with codes 0 to 4, sent by setLightsMode and decoded by
			 * getLightsMode.
			 */
			public static enum LightsMode implements KeepJustThisClass {
	             ILLUM_AIM_OFF(0),
	             AIMER_ONLY(1),
	             ILLUM_ONLY(2),
	             ILLUM_AIM_ON(3),
	             CONCURRENT(4);

	            // map to reference id to logical type
	            private static final Map<Integer, LightsMode> Id2LightsMode;
	            static
	            {
	                // Builds the code table once; codes are distinct, one entry per mode.
	                final LightsMode[] lightsModes = LightsMode.values();
	                final Map<Integer, LightsMode> map = new HashMap<Integer, LightsMode>();
	                for ( final LightsMode lightsMode : lightsModes )
	                {
	                    map.put ( lightsMode.lightsMode(), lightsMode );
	                }
	                Id2LightsMode = Collections.unmodifiableMap ( map );
	            }
	            private final int lightsMode;
	            LightsMode(final int lightsMode){ this.lightsMode = lightsMode; }
	            int lightsMode(){ return this.lightsMode; }
	            /**
	             * A code outside 0 to 4 gives null, which getLightsMode returns unchanged.
	             */
	            static LightsMode ValueOf(final int lightsMode){
	                return HoneywellN6603.DecoderConfigValues.LightsMode.Id2LightsMode.get(lightsMode);
	            }
	 	    }

		/**
		 * Symbology codes sent to the enable, disable, defaults and config calls. The codes skip
		 * 5, 14, 37, 41, 42 and 46, and SYMBOLOGIES carries 52, the highest code in the list.
		 */
		public static enum SymbologyID implements KeepJustThisClass {
			SYM_AZTEC		(0),
			SYM_CODABAR		(1),
			SYM_CODE11		(2),
			SYM_CODE128		(3),
			SYM_CODE39		(4),
			SYM_CODE93		(6),
			SYM_COMPOSITE	(7),
			SYM_DATAMATRIX	(8),
			SYM_EAN8		(9),
			SYM_EAN13		(10),
			SYM_INT25		(11),
			SYM_MAXICODE	(12),
			SYM_MICROPDF	(13),
			SYM_PDF417		(15),
			SYM_POSTNET		(16),
			SYM_QR			(17),
			SYM_RSS			(18),
			SYM_UPCA		(19),
			SYM_UPCE0		(20),
			SYM_UPCE1		(21),
			SYM_ISBT		(22),
			SYM_BPO			(23),
			SYM_CANPOST		(24),
			SYM_AUSPOST		(25),
			SYM_IATA25		(26),
			SYM_CODABLOCK	(27),
			SYM_JAPOST		(28),
			SYM_PLANET		(29),
			SYM_DUTCHPOST	(30),
			SYM_MSI			(31),
			SYM_TLCODE39	(32),
			SYM_TRIOPTIC	(33),
			SYM_CODE32		(34),
			SYM_STRT25		(35),
			SYM_MATRIX25	(36),
			SYM_CHINAPOST	(38),
			SYM_KOREAPOST	(39),
			SYM_TELEPEN		(40),
			SYM_COUPONCODE	(43),
			SYM_USPS4CB		(44),
			SYM_IDTAG		(45),
			SYM_GS1_128		(47),
			SYM_HANXIN		(48),
			SYM_GRIDMATRIX	(49),
			SYM_POSTALS		(50),
			SYM_US_POSTALS1	(51),
			SYMBOLOGIES		(52);

			// special key for all symbologies, not an enum constant
	        private static final int       SYM_ALL         = 100;

	        // map to reference id to logical type
	        private static final Map<Integer,SymbologyID> Id2SymbologyId;
	        /**
	         * Builds the code table. SYM_ALL (100) is a plain int, not a constant, so ValueOf(100)
	         * gives null; in this class it is passed only as a raw int by the three *All methods.
	         */
	        static
	        {
	            final SymbologyID[] symbologyIDs = SymbologyID.values();
	            final Map<Integer,SymbologyID> map = new HashMap<Integer,SymbologyID>();
	            for ( final SymbologyID symbologyID : symbologyIDs )
	            {
	                map.put ( symbologyID.symbologyID(), symbologyID );
	            }
	            Id2SymbologyId = Collections.unmodifiableMap ( map );
	        }
	        private final int symbologyID;
	        SymbologyID( final int symbologyID )
	        {
	            this.symbologyID = symbologyID;
	        }
	        int symbologyID()
	        {
	            return this.symbologyID;
	        }
	        /**
	         * Public, unlike most of the other ValueOf lookups;
	         * SymbologyConfiguration.getSymbologyId uses it to turn the config's symID back into a
	         * constant, e.g. 17 gives SYM_QR.
	         */
	        public static SymbologyID ValueOf ( final int symbologyID )
	        {
	            return SymbologyID.Id2SymbologyId.get ( symbologyID );
	        }
		}

		public static final class SymbologyFlags implements KeepJustThisClass {
			/**
			 * Private constructor: only the nested SymbologyFlag enum lives here.
			 */
			private SymbologyFlags() {
			}

				/**
				 * Bits for the Flags field of a symbology configuration and, through the SYM_MASK_
				 * constants, for its Mask field. Values repeat (SYM_MASK_FLAGS and
				 * SYMBOLOGY_ENABLE are both 0x01; SYMBOLOGY_UPCA_TRANSLATE_TO_EAN13 and
				 * SYMBOLOGY_AUS_POST_ALPHANUMERIC_C_TABLE are both 0x00200000), which is why this
				 * enum has no code-to-constant map: a map could hold only one constant per value.
				 */
				public static enum SymbologyFlag implements KeepJustThisClass {
					 SYMBOLOGY_ENABLE	                        (0x00000001),
					 SYMBOLOGY_CHECK_ENABLE	                  (0x00000002),
					 SYMBOLOGY_CHECK_TRANSMIT	              (0x00000004),
					 SYMBOLOGY_START_STOP_XMIT	              (0x00000008),
					 SYMBOLOGY_ENABLE_FULLASCII	              (0x00000020),
					 SYMBOLOGY_NUM_SYS_TRANSMIT	              (0x00000040),
					 SYMBOLOGY_2_DIGIT_ADDENDA	              (0x00000080),
					 SYMBOLOGY_5_DIGIT_ADDENDA	              (0x00000100),
					 SYMBOLOGY_ADDENDA_REQUIRED	              (0x00000200),
					 SYMBOLOGY_ADDENDA_SEPARATOR	          (0x00000400),
					 SYMBOLOGY_UPCA_TRANSLATE_TO_EAN13	      (0x00200000),
					 SYMBOLOGY_EXPANDED_UPCE	              (0x00000800),
					 SYMBOLOGY_UPCE1_ENABLE	                  (0x00001000),
					 SYMBOLOGY_COMPOSITE_UPC	              (0x00002000),
					 SYMBOLOGY_AUSTRALIAN_BAR_WIDTH	          (0x00010000),
					 SYMBOLOGY_RSE_ENABLE	                  (0x00800000),
					 SYMBOLOGY_RSL_ENABLE	                  (0x01000000),
					 SYMBOLOGY_RSS_ENABLE	                  (0x02000000),
					 // RSS | RSL | RSE
					 SYMBOLOGY_RSX_ENABLE_MASK	              (0x03800000),
					 SYMBOLOGY_TELEPEN_OLD_STYLE	          (0x04000000),
					 SYMBOLOGY_CODABAR_CONCATENATE	          (0x20000000),
					 SYMBOLOGY_AUS_POST_NUMERIC_N_TABLE	      (0x00100000),
					 SYMBOLOGY_AUS_POST_ALPHANUMERIC_C_TABLE  (0x00200000),
					 SYMBOLOGY_AUS_POST_COMBINATION_N_AND_C_TABLES	      (0x00400000),
					 // mask bits
					 SYM_MASK_FLAGS			                              (0x00000001),
					 /**
					  * The three SYM_MASK_ bits go into the Mask field; getMaskFlags tests only
					  * them, while every other constant here is meant for Flags.
					  */
					 SYM_MASK_MIN_LEN                                     (0x00000002),
					 SYM_MASK_MAX_LEN                                     (0x00000004),
					 /**
					  * 0x07 is SYM_MASK_FLAGS | SYM_MASK_MIN_LEN | SYM_MASK_MAX_LEN, that is 1 | 2
					  * | 4.
					  */
					 SYM_MASK_ALL                                         (0x00000007);

					private final int symbologyFlag;

					SymbologyFlag(final int symbologyFlag) {
						this.symbologyFlag = symbologyFlag;
					}

					/**
					 * Raw bit value that SymbologyConfiguration's constructor ORs together, and
					 * that getFlags and getMaskFlags test against the stored ints.
					 */
					int symbologyFlag() {
						return this.symbologyFlag;
					}
				}
		}
	}

	/**
	 * Forwards to the static Decoder and wraps its failure. Inside this class the simple name
	 * DecoderException means the nested exception type, which hides the package-level one of the
	 * same name; that is why the catch spells out com.quarevel.barcode.DecoderException in full.
	 */
	public void connectDecoderLibrary() throws DecoderException {
		if (DebugLogger.isEnabled()) {
			DebugLogger.info(TAG, "connectDecoderLibrary: into");
		}
		try {
			hsmDecoder.connectDecoderLibrary();
			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG,"connectDecoderLibrary: ok");
			}
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"connectDecoderLibrary: error:"
								+ decoderException.getMessage());
			}

			// Printed even when DebugLogger is off, so each wrapped failure reaches standard error
			// once before it is rethrown.
			decoderException.printStackTrace();
			// Rewraps as the nested type: the package-level error code is mapped through
			// ResultID.ValueOf (e.g. 8 becomes RESULT_ERR_NOTCONNECTED) and the message is passed
			// on unchanged.
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Same wrap as connectDecoderLibrary, except that no entry line is logged, only the success or
	 * error line.
	 */
	public void disconnectDecoderLibrary() throws DecoderException {
		try {
			hsmDecoder.disconnectDecoderLibrary();
			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG,"disconnectDecoderLibrary: ok");
			}
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"disconnectDecoderLibrary: error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Returns the description of the given result id.
	 * 
	 * @return returns the specified result text
	 * @throws DecoderException
	 */
	public String getErrorMessage(
			DecoderException.ResultID resultID)
			throws DecoderException {
		// resultID must be non-null: resultID() is called on it before the Decoder is reached, and
		// its name() appears in both log lines. The Decoder receives the int code, e.g. 5 for
		// RESULT_ERR_NODECODE.
		try {
			String errorMessage = hsmDecoder.getErrorMessage(resultID
					.resultID());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getErrorMessage:ResultID:"+resultID.name()+ " ok:" + errorMessage);
			}

			return errorMessage;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getErrorMessage:ResultID:"+resultID.name()+
						" error:" + decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Returns the Decoder's value unchanged; nothing here caches it, so each call asks the Decoder
	 * again.
	 */
	public int getMaxMessageLength() throws DecoderException {

		try {
			int maxMessageLength = hsmDecoder.getMaxMessageLength();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getMaxMessageLength: ok:" + maxMessageLength);
			}
			return maxMessageLength;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getMaxMessageLength: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * An id the decoder reports but EngineID lacks becomes null, and the log line below prints it
	 * as "null".
	 */
	public com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.EngineID getEngineID()
			throws DecoderException {


		// The raw code goes through EngineID.ValueOf after the Decoder call; only that call can
		// raise the caught exception, since the map lookup throws nothing.
		try {
			com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.EngineID engineID = DecoderConfigValues.EngineID
					.ValueOf(hsmDecoder.getEngineID());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getEngineID: ok:" + engineID);
			}

			return engineID;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getEngineID: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Asks the Decoder directly; ImagerInfo.getPsocMajorRev instead reads the same-named field
	 * from a properties structure filled by getImagerProperties.
	 */
	public int getPSOCMajorRev() throws DecoderException {

		try {
			int psocMajorRev = hsmDecoder.getPSOCMajorRev();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getPSOCMajorRev: ok:" + psocMajorRev);
			}

			return psocMajorRev;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getPSOCMajorRev: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Separate Decoder call from getPSOCMajorRev, so reading a full revision takes two calls, each
	 * wrapped and logged on its own.
	 */
	public int getPSOCMinorRev() throws DecoderException {
		try {
			int psocMinorRev = hsmDecoder.getPSOCMinorRev();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getPSOCMinorRev: ok:" + psocMinorRev);
			}

			return psocMinorRev;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getPSOCMinorRev: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * The string comes straight from the Decoder and is logged in full when logging is on;
	 * ImagerInfo.getEngineSerialNumber2 reads the same-named field of the properties structure
	 * instead.
	 */
	public String getEngineSerialNumber() throws DecoderException {
		try {
			String engineSerialNumber = hsmDecoder.getEngineSerialNumber();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getEngineSerialNumber: ok:"
						+ engineSerialNumber);
			}

			return engineSerialNumber;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getEngineSerialNumber: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Converts the Decoder's code with EngineType.ValueOf before logging and returning it: 1 gives
	 * IMAGER, 2 gives LASER.
	 */
	public com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.EngineType getEngineType()
			throws DecoderException {
		try {
			com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.EngineType engineType =
				DecoderConfigValues.EngineType.ValueOf(hsmDecoder.getEngineType());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getEngineType: ok:" + engineType.name());
			}

			return engineType;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getEngineType: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Revision string passed through unchanged; like the other revision getters it converts
	 * nothing.
	 */
	public String getAPIRevision() throws DecoderException {
		try {
			String aPIRevision = hsmDecoder.getAPIRevision();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getAPIRevision: ok:" + aPIRevision);
			}

			return aPIRevision;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getAPIRevision: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Same wrap as getAPIRevision, for the decoder revision string.
	 */
	public String getDecoderRevision() throws DecoderException {
		try {
			String decoderRevision = hsmDecoder.getDecoderRevision();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getDecoderRevision: ok:" + decoderRevision);
			}

			return decoderRevision;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getDecoderRevision: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Package-private, unlike its public revision neighbours, so only code in com.quarevel.barcode
	 * can read it.
	 */
	String getSecondaryDecoderRevision() throws DecoderException {
		try {
			String secondaryDecoderRevision = hsmDecoder
					.getSecondaryDecoderRevision();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getSecondaryDecoderRevision: ok:"
						+ secondaryDecoderRevision);
			}

			return secondaryDecoderRevision;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"getSecondaryDecoderRevision: error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Public revision getter with the usual wrap, logging the returned string on success.
	 */
	public String getControlLogicRevision() throws DecoderException {
		try {
			String controlLogicRevision = hsmDecoder.getControlLogicRevision();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getControlLogicRevision: ok:"
						+ controlLogicRevision);
			}

			return controlLogicRevision;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"getControlLogicRevision: error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Package-private like getSecondaryDecoderRevision, so it is reachable only from this package.
	 */
	String getDecThreadsRevision() throws DecoderException {
		try {
			String decThreadsRevision = hsmDecoder.getDecThreadsRevision();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getDecThreadsRevision: ok:"
						+ decThreadsRevision);
			}

			return decThreadsRevision;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"getDecThreadsRevision: error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Public revision getter; the string is logged in full on success and not touched otherwise.
	 */
	public String getScanDriverRevision() throws DecoderException {
		try {
			String scanDriverRevision = hsmDecoder.getScanDriverRevision();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getScanDriverRevision: ok:"
						+ scanDriverRevision);
			}

			return scanDriverRevision;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"getScanDriverRevision: error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Read-only view over one ImagerProperties structure that getImagerProperties lets the Decoder
	 * fill. Each getter reads one field at call time, so the values are whatever was last written
	 * into the structure; there are no setters.
	 */
	public static class ImagerInfo {
		private final com.quarevel.barcode.ImagerProperties properties = new com.quarevel.barcode.ImagerProperties();

		/**
		 * Package-private: outside code cannot create an ImagerInfo and gets the e subclass from
		 * getImagerProperties instead.
		 */
		ImagerInfo() {
		}

		public int getSize() {
			return this.properties.Size;
		}

		/**
		 * Converts the stored code on every call rather than once, so it stays in step with the
		 * structure; a code EngineID lacks gives null.
		 */
		public DecoderConfigValues.EngineID getEngineId() {
			return DecoderConfigValues.EngineID
					.ValueOf(this.properties.EngineID);
		}

		public int getRows() {
			return this.properties.Rows;
		}

		public int getColumns() {
			return this.properties.Columns;
		}

		public int getBitsPerPixel() {
			return this.properties.BitsPerPixel;
		}

		public int getRotation() {
			return this.properties.Rotation;
		}

		public int getAimerXOffset() {
			return this.properties.AimerXoffset;
		}

		public int getAimerYOffset() {
			return this.properties.AimerYoffset;
		}

		public int getYDepth() {
			return this.properties.YDepth;
		}

		public int getColorFormat() {
			return this.properties.ColorFormat;
		}

		public int getNumBuffers() {
			return this.properties.NumBuffers;
		}

		public int getPsocMajorRev() {
			return this.properties.PSOCMajorRev;
		}

		public int getPsocMinorRev() {
			return this.properties.PSOCMinorRev;
		}

		/**
		 * Reads the stored field; the outer class's getEngineSerialNumber asks the Decoder
		 * directly instead.
		 */
		public String getEngineSerialNumber2() {
			return this.properties.EngineSerialNum;
		}

		public int getFirmwareEngineId() {
			return this.properties.FirmwareEngineID;
		}

		public int getAimerType() {
			return this.properties.AimerType;
		}

		public int getAimerColor() {
			return this.properties.AimerColor;
		}

		public int getIllumColor() {
			return this.properties.IllumColor;
		}

		public int getOptics() {
			return this.properties.Optics;
		}

		public String getEnginePartNumber() {
			return this.properties.EnginePartNum;
		}

		/**
		 * With logging off it falls back to Object's class-and-hash form, so the long string is
		 * never built; with logging on, every getter is read in declaration order.
		 */
		@Override
		public String toString() {
			if (!DebugLogger.isEnabled()) {
				return super.toString();
			}

			return "ImagerProperties:["
					+ " size:" + getSize()
					+ " engineID:" + getEngineId()
					+ " rows:" + getRows()
					+ " columns:" + getColumns()
					+ " bitsPerPixel:" + getBitsPerPixel()
					+ " rotation:" + getRotation()
					+ " aimerXOffset:" + getAimerXOffset()
					+ " aimerYOffset:" + getAimerYOffset()
					+ " yDepth:" + getYDepth()
					+ " colorFormat:" + getColorFormat()
					+ " numberBuffers:" + getNumBuffers()
					+ " psocMajorRev:" + getPsocMajorRev()
					+ " psocMinorRev:" + getPsocMinorRev()
					+ " engineSerialNumber:" + getEngineSerialNumber2()
					+ " firmwareEngineID:" + getFirmwareEngineId()
					+ " aimerType:" + getAimerType()
					+ " aimerColor:" + getAimerColor()
					+ " illuminationColor:" + getIllumColor()
					+ " optics:" + getOptics()
					+ " enginePartNumber:" + getEnginePartNumber() + "]";
		}
	}

	/**
	 * The short form of ImagerInfo that the n6603 server reads, one letter a field in the order
	 * of ImagerInfo's getters.
	 */
	public static final class e extends ImagerInfo {
		/**
		 * Letters a to t follow ImagerInfo's getters in declaration order: a is getSize, b
		 * getEngineId, n getEngineSerialNumber2 and t getEnginePartNumber.
		 */
		public int a() { return getSize(); }
		public DecoderConfigValues.EngineID b() { return getEngineId(); }
		public int c() { return getRows(); }
		public int d() { return getColumns(); }
		public int e() { return getBitsPerPixel(); }
		public int f() { return getRotation(); }
		public int g() { return getAimerXOffset(); }
		public int h() { return getAimerYOffset(); }
		public int i() { return getYDepth(); }
		public int j() { return getColorFormat(); }
		public int k() { return getNumBuffers(); }
		public int l() { return getPsocMajorRev(); }
		public int m() { return getPsocMinorRev(); }
		public String n() { return getEngineSerialNumber2(); }
		public int o() { return getFirmwareEngineId(); }
		public int p() { return getAimerType(); }
		public int q() { return getAimerColor(); }
		public int r() { return getIllumColor(); }
		public int s() { return getOptics(); }
		public String t() { return getEnginePartNumber(); }
	}


	/**
	 * Returns the e subclass so callers get both the long and the short getter names on one
	 * object.
	 */
	public e getImagerProperties() throws DecoderException {

		// Built before the try so the error log can still render it. The local is typed ImagerInfo
		// because the private properties field is a member of ImagerInfo only, not of its subclass
		// e, so it cannot be reached through an e-typed reference.
		ImagerInfo imagerProperties = new e();

		try {
			// The structure is handed over itself, not a copy, so the Decoder's writes land
			// directly in this object.
			hsmDecoder.getImagerProperties(imagerProperties.properties);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getImagerProperties: ImagerProperties:"
						+ imagerProperties.toString() + " ok");
			}

			// The cast holds because the object was created as an e two steps above.
			return (e) imagerProperties;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"getImagerProperties: ImagerProperties:"
								+ imagerProperties.toString() + " error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Holds one ImageAttributes structure that getLastImage passes to the Decoder; the getters
	 * read its fields at call time.
	 */
	public static class ImageAttributeValues {
		private final com.quarevel.barcode.ImageAttributes attributes = new com.quarevel.barcode.ImageAttributes();

		/**
		 * Leaves every field as ImageAttributes initializes it, for use as a target the Decoder
		 * fills.
		 */
		public ImageAttributeValues(){
			
		}
		/**
		 * Presets five fields; IlluminationClipValue is not among them and keeps its initial value
		 * unless the package-private setter changes it.
		 */
		public ImageAttributeValues(
				final int imageSize, 
				final int exposureValue, 
				final int gainValue,
				final int illuminationValue, 
				final int illuminationMaxValue) {
			this.attributes.ImageSize = imageSize;
			this.attributes.ExposureValue = exposureValue;
			this.attributes.GainValue = gainValue;
			this.attributes.IlluminationValue = illuminationValue;
			this.attributes.IlluminationMaxValue = illuminationMaxValue;
		}

		public int getImageSize() {
			return this.attributes.ImageSize;
		}

		public int getExposureValue() {
			return this.attributes.ExposureValue;
		}

		public int getGainValue() {
			return this.attributes.GainValue;
		}

		public int getIlluminationValue() {
			return this.attributes.IlluminationValue;
		}

		public int getIlluminationMaxValue() {
			return this.attributes.IlluminationMaxValue;
		}

		/**
		 * Package-private pair: only in-package code reads or sets the clip value, which the
		 * constructors never touch.
		 */
		int getIlluminationClipValue() {
			return this.attributes.IlluminationClipValue;
		}

		void setIlluminationClipValue(final int illuminationClipValue) {
			this.attributes.IlluminationClipValue = illuminationClipValue;
		}

		/**
		 * Full dump only with logging on; otherwise Object's class-and-hash form.
		 */
		@Override
		public String toString() {
			if (!DebugLogger.isEnabled()) {
				return super.toString();
			}
			return "ImageAttributes:["
					+ " imageSize:" + getImageSize()
					+ " exposureValue:" + getExposureValue()
					+ " gainValue:" + getGainValue()
					+ " illuminationValue:" + getIlluminationValue()
					+ " illuminationMaxValue:" + getIlluminationMaxValue()
					+ " illuminationClipValue:" + getIlluminationClipValue() + "]";
		}

	}

	/**
	 * The short form of ImageAttributeValues that the n6603 server builds.
	 */
	public static final class d extends ImageAttributeValues {
		/**
		 * Only the five-argument form exists, so every d starts with those five preset values.
		 */
		public d(int imageSize, int exposureValue, int gainValue, int illuminationValue,
				int illuminationMaxValue) {
			super(imageSize, exposureValue, gainValue, illuminationValue, illuminationMaxValue);
		}
	}

	/**
	 * Passes the caller's attributes structure itself, so anything the Decoder writes there is
	 * visible to the caller afterwards.
	 */
	public byte[] getLastImage(
			com.quarevel.barcode.HoneywellN6603.ImageAttributeValues imageAttributes)
			throws DecoderException {

		try {
			byte[] lastImage = hsmDecoder.getLastImage(imageAttributes.attributes);

			if (DebugLogger.isEnabled()) {
				// Concatenating a byte array prints its type and identity hash, not the image
				// bytes.
				DebugLogger.info(TAG, "getLastImage: ImageAttributes:"
						+ imageAttributes.toString() + " ok:" + lastImage);
			}

			return lastImage;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"getLastImage: ImageAttributes:"
								+ imageAttributes.toString() + " error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Image bytes go to the Decoder with the width and height given; the log lines print only the
	 * dimensions and mark the bytes as omitted.
	 */
	public void setLastImage(byte[] img, int width, int height)
			throws DecoderException {

		try {
			hsmDecoder.setLastImage(img, width, height);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setLastImage:img:omitted w:" + width
						+ " h:" + height + " ok:");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setLastImage:"
						+ " img:omitted w:" + width + " h:" + height + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Parameters for getIQImage packed into one IQImagingProperties structure. All values come
	 * from the constructor and there are no setters, so an instance cannot change after it is
	 * built.
	 */
	public static final class IQImagingProperties {
		private final com.quarevel.barcode.IQImagingProperties imagingProperties = new com.quarevel.barcode.IQImagingProperties();

		/**
		 * Codes for the format argument: RAW_BINARY is 0 and RAW_GRAY is 1. The constructor takes
		 * format as a plain int, not as this enum.
		 */
		public static enum IQImageFormat implements KeepJustThisClass {
			RAW_BINARY(0), RAW_GRAY(1);

			private final int iqImageFormat;

			// map to reference id to logical type
			private static final Map<Integer, IQImageFormat> Id2IQImageFormat;
			static {
				// Builds the code table once; both codes are distinct.
				final IQImageFormat[] iqImageFormats = IQImageFormat.values();
				final Map<Integer, IQImageFormat> map = new HashMap<Integer, IQImageFormat>();
				for (final IQImageFormat iqImageFormat : iqImageFormats) {
					map.put(iqImageFormat.iQImageFormat(),
							iqImageFormat);
				}
				Id2IQImageFormat = Collections
						.unmodifiableMap(map);
			}

			IQImageFormat(final int iqImageFormat) {
				this.iqImageFormat = iqImageFormat;
			}

			int iQImageFormat() {
				return this.iqImageFormat;
			}

			static IQImageFormat ValueOf(final int iqImageFormat) {
				return IQImageFormat.Id2IQImageFormat.get(iqImageFormat);
			}
		}

		/**
		 * Stores the seven arguments as given; no range or consistency checks happen here.
		 */
		public IQImagingProperties(

				final int aspectRatio,

				final int xOffset,

				final int yOffset,

				final int width,

				final int height,

				final int resolution

				, final int format) {
			this.imagingProperties.AspectRatio = aspectRatio;
			this.imagingProperties.X_Offset = xOffset;
			this.imagingProperties.Y_Offset = yOffset;
			this.imagingProperties.Width = width;
			this.imagingProperties.Height = height;
			this.imagingProperties.Resolution = resolution;
			this.imagingProperties.Format = format;
			// Reserved is set to -1 whatever the inputs; getReserved is package-private and read
			// by toString in this class.
			this.imagingProperties.Reserved = -1;
		}

		public int getAspectRatio() {
			return this.imagingProperties.AspectRatio;
		}

		public int getXOffset() {
			return this.imagingProperties.X_Offset;
		}

		public int getYOffset() {
			return this.imagingProperties.Y_Offset;
		}

		public int getWidth() {
			return this.imagingProperties.Width;
		}

		public int getHeight() {
			return this.imagingProperties.Height;
		}

		public int getResolution() {
			return this.imagingProperties.Resolution;
		}

		public int getFormat() {
			return this.imagingProperties.Format;
		}

		int getReserved() {
			return this.imagingProperties.Reserved;
		}

		/**
		 * Full dump with logging on, including the reserved field; otherwise Object's form.
		 */
		@Override
		public String toString() {
			if (!DebugLogger.isEnabled()) {
				return super.toString();
			}
			return "IQImagingProperties:["
					+ " aspectRatio:" + getAspectRatio()
					+ " xOffset:" + getXOffset()
					+ " yOffset:" + getYOffset()
					+ " width:" + getWidth()
					+ " height:" + getHeight()
					+ " resolution:" + getResolution()
					+ " format:" + getFormat()
					+ " reserved:" + getReserved() + "]";
		}
	}

	/**
	 * The caller's bitmap and the parameters' structure go to the Decoder together; nothing here
	 * allocates or resizes the bitmap.
	 */
	public void getIQImage(
			com.quarevel.barcode.HoneywellN6603.IQImagingProperties iqParams, Bitmap bitmap)
			throws DecoderException {

		try {
			hsmDecoder.getIQImage(iqParams.imagingProperties, bitmap);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getIQImage: IQParams:" + iqParams.toString()
						+ "bitmap:ommited ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"getIQImage: IQParams:" + iqParams.toString()
								+ "bitmap:ommited error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	public static final class DecodeWindowing {
		/**
		 * Private constructor: only nested window types live here.
		 */
		private DecodeWindowing() {

		}

		/**
		 * Window modes 0 to 3 for setDecodeWindowMode; getDecodeWindowMode maps the Decoder's int
		 * back to a constant.
		 */
		public static enum DecodeWindowMode implements KeepJustThisClass {
			
			DECODE_WINDOW_MODE_DISABLED(0),
			
			DECODE_WINDOW_MODE_AIMER(1),
			
			DECODE_WINDOW_MODE_FIELD_OF_VIEW(2),
			
			DECODE_WINDOW_MODE_SUB_IMAGE(3);

			private final int decodeWindowMode;

			// map to reference id to logical type
			private static final Map<Integer, DecodeWindowMode> Id2DecodeWindowMode;
			static {
				// Builds the code table once; the four codes are distinct.
				final DecodeWindowMode[] decodeWindowModes = DecodeWindowMode
						.values();
				final Map<Integer, DecodeWindowMode> map = new HashMap<Integer, DecodeWindowMode>();
				for (final DecodeWindowMode decodeWindowMode : decodeWindowModes) {
					map.put(decodeWindowMode
							.decodeWindowMode(), decodeWindowMode);
				}
				Id2DecodeWindowMode = Collections
						.unmodifiableMap(map);
			}

			DecodeWindowMode(final int decodeWindowMode) {
				this.decodeWindowMode = decodeWindowMode;
			}

			int decodeWindowMode() {
				return this.decodeWindowMode;
			}

			static DecodeWindowMode ValueOf(final int decodeWindowMode) {
				return DecodeWindowMode.Id2DecodeWindowMode
						.get(decodeWindowMode);
			}
		}

		/**
		 * Rectangle given by its upper-left and lower-right corners, stored in one Window
		 * structure that setDecodeWindow passes on and getDecodeWindow lets the Decoder fill.
		 * Corners are stored as given, with no ordering check.
		 */
		public static class DecodeWindow {
			private final com.quarevel.barcode.DecodeWindowing.Window window = new com.quarevel.barcode.DecodeWindowing.Window();

			/**
			 * Package-private: leaves the corners at Window's initial values, used through a_2
			 * when the Decoder is about to fill the structure.
			 */
			DecodeWindow() {
			}

			/**
			 * Public form for callers building a window to send.
			 */
			public DecodeWindow(int upperLeftX, int upperLeftY,
					int lowerRightX, int lowerRightY) {
				this.window.upperLeftX = upperLeftX;
				this.window.upperLeftY = upperLeftY;
				this.window.lowerRightX = lowerRightX;
				this.window.lowerRightY = lowerRightY;
			}

			public int getUpperLeftX() {
				return this.window.upperLeftX;
			}

			public int getUpperLeftY() {
				return this.window.upperLeftY;
			}

			public int getLowerRightX() {
				return this.window.lowerRightX;
			}

			public int getLowerRightY() {
				return this.window.lowerRightY;
			}

			/**
			 * Full dump with logging on; otherwise Object's form.
			 */
			@Override
			public String toString() {
				if (!DebugLogger.isEnabled()) {
					return super.toString();
				}
				return "DecodeWindow:["
						+ " upperLeftX:" + getUpperLeftX()
						+ " upperLeftY:" + getUpperLeftY()
						+ " lowerRightX:" + getLowerRightX()
						+ " lowerRightY:" + getLowerRightY()
						+ " ]";
			}
		}

		/**
		 * Allowed min and max for each corner coordinate, read from the Decoder by
		 * getDecodeWindowLimits. Both constructors are private, so outside code only sees
		 * instances of subclass b.
		 */
		public static class DecodeWindowLimits {
			private final com.quarevel.barcode.DecodeWindowing.WindowLimits limits = new com.quarevel.barcode.DecodeWindowing.WindowLimits();

			/**
			 * Private, yet b's implicit constructor can call it because both classes are nested in
			 * the same top-level class.
			 */
			private DecodeWindowLimits() {
			}

			private DecodeWindowLimits(

					final int upperLeftXMin,

					final int upperLeftXMax,

					final int upperLeftYMin,

					final int upperLeftYMax,

					final int lowerRightXMin,

					final int lowerRightXMax,

					final int lowerRightYMin,

					final int lowerRightYMax) {
				this.limits.upperLeftXMin = upperLeftXMin;
				this.limits.upperLeftXMax = upperLeftXMax;
				this.limits.upperLeftYMin = upperLeftYMin;
				this.limits.upperLeftYMax = upperLeftYMax;
				this.limits.lowerRightXMin = lowerRightXMin;
				this.limits.lowerRightXMax = lowerRightXMax;
				this.limits.lowerRightYMin = lowerRightYMin;
				this.limits.lowerRightYMax = lowerRightYMax;
			}

			public int getUpperLeftXMin() {
				return this.limits.upperLeftXMin;
			}

			public int getUpperLeftXMax() {
				return this.limits.upperLeftXMax;
			}

			public int getUpperLeftYMin() {
				return this.limits.upperLeftYMin;
			}

			public int getUpperLeftYMax() {
				return this.limits.upperLeftYMax;
			}

			public int getLowerRightXMin() {
				return this.limits.lowerRightXMin;
			}

			public int getLowerRightXMax() {
				return this.limits.lowerRightXMax;
			}

			public int getLowerRightYMin() {
				return this.limits.lowerRightYMin;
			}

			public int getLowerRightYMax() {
				return this.limits.lowerRightYMax;
			}

			/**
			 * Full dump with logging on; otherwise Object's form.
			 */
			@Override
			public String toString() {
				if (!DebugLogger.isEnabled()) {
					return super.toString();
				}
				return "DecodeWindowLimits:["
						+ " upperLeft_X_Min:" + getUpperLeftXMin()
						+ " upperLeft_X_Max:" + getUpperLeftXMax()
						+ " upperLeft_Y_Min:" + getUpperLeftYMin()
						+ " upperLeft_Y_Max:" + getUpperLeftYMax()
						+ " lowerRight_X_Min:" + getLowerRightXMin()
						+ " lowerRight_X_Max:" + getLowerRightXMax()
						+ " lowerRight_Y_Min:" + getLowerRightYMin()
						+ " lowerRight_Y_Max:" + getLowerRightYMax() + "]";
			}
		}

		/**
		 * The short form of DecodeWindow that the n6603 server builds and reads.
		 */
		public static final class a_2 extends DecodeWindow {
			/**
			 * Package-private no-argument form used by getDecodeWindow for the Decoder to fill;
			 * callers building a window use the four-argument form.
			 */
			a_2() {
			}

			public a_2(int upperLeftX, int upperLeftY, int lowerRightX, int lowerRightY) {
				super(upperLeftX, upperLeftY, lowerRightX, lowerRightY);
			}

			/**
			 * a and b are the upper-left corner, c and d the lower-right corner.
			 */
			public int a() { return getUpperLeftX(); }
			public int b() { return getUpperLeftY(); }
			public int c() { return getLowerRightX(); }
			public int d() { return getLowerRightY(); }
		}

		/**
		 * The short form of DecodeWindowLimits that the n6603 server reads.
		 */
		public static final class b extends DecodeWindowLimits {
			/**
			 * a to h follow the getters in order: upper-left X min and max, upper-left Y min and
			 * max, then the same four for the lower-right corner.
			 */
			public int a() { return getUpperLeftXMin(); }
			public int b() { return getUpperLeftXMax(); }
			public int c() { return getUpperLeftYMin(); }
			public int d() { return getUpperLeftYMax(); }
			public int e() { return getLowerRightXMin(); }
			public int f() { return getLowerRightXMax(); }
			public int g() { return getLowerRightYMin(); }
			public int h() { return getLowerRightYMax(); }
		}

		/**
		 * Show-window modes 0 to 2 for setShowDecodeWindow and getShowDecodeWindow.
		 */
		public static enum DecodeWindowShowWindow implements KeepJustThisClass {
			
			DECODE_WINDOW_SHOW_WINDOW_DISABLED(0),
			
			DECODE_WINDOW_SHOW_WINDOW_WHITE(1),
			
			DECODE_WINDOW_SHOW_WINDOW_BLACK(2);

			private final int decodeWindowShowWindow;

			// map to reference id to logical type
			private static final Map<Integer, DecodeWindowShowWindow> Id2DecodeWindowShowWindow;
			static {
				// Builds the code table once; the three codes are distinct.
				final DecodeWindowShowWindow[] decodeWindowShowWindows = DecodeWindowShowWindow
						.values();
				final Map<Integer, DecodeWindowShowWindow> map = new HashMap<Integer, DecodeWindowShowWindow>();
				for (final DecodeWindowShowWindow decodeWindowShowWindow : decodeWindowShowWindows) {
					map.put(decodeWindowShowWindow
							.decodeWindowShowWindow(), decodeWindowShowWindow);
				}
				Id2DecodeWindowShowWindow = Collections
						.unmodifiableMap(map);
			}

			DecodeWindowShowWindow(final int decodeWindowShowWindow) {
				this.decodeWindowShowWindow = decodeWindowShowWindow;
			}

			int decodeWindowShowWindow() {
				return this.decodeWindowShowWindow;
			}

			static DecodeWindowShowWindow ValueOf(
					final int decodeWindowShowWindow) {
				return DecodeWindowShowWindow.Id2DecodeWindowShowWindow
						.get(decodeWindowShowWindow);
			}
		}
	}

	/**
	 * Sends the mode's code, e.g. DECODE_WINDOW_MODE_AIMER sends 1.
	 */
	public void setDecodeWindowMode(
			DecodeWindowing.DecodeWindowMode decodeWindowMode)
			throws DecoderException {

		try {
			hsmDecoder.setDecodeWindowMode(decodeWindowMode
					.decodeWindowMode());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG,
						"setDecodeWindowMode:nMode:" + decodeWindowMode + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setDecodeWindowMode:nMode:"
						+ decodeWindowMode + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Maps the Decoder's int back to a constant: 3 gives DECODE_WINDOW_MODE_SUB_IMAGE.
	 */
	public DecodeWindowing.DecodeWindowMode getDecodeWindowMode() throws DecoderException {

		try {
			DecodeWindowing.DecodeWindowMode decodeWindowMode = DecodeWindowing.DecodeWindowMode
					.ValueOf(hsmDecoder.getDecodeWindowMode());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getDecodeWindowMode: ok:"
						+ decodeWindowMode.name());
			}

			return decodeWindowMode;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getDecodeWindowMode: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Passes the caller's Window structure itself. Any DecodeWindow works, a_2 included, since the
	 * parameter's declared type is the one that owns the private window field.
	 */
	public void setDecodeWindow(
			com.quarevel.barcode.HoneywellN6603.DecodeWindowing.DecodeWindow decodeWindow)
			throws DecoderException {

		try {
			hsmDecoder.setDecodeWindow(decodeWindow.window);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setDecodeWindow:window:" + decodeWindow
						+ " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setDecodeWindow:window:" + decodeWindow
						+ " error:" + decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Returns an a_2 so callers get the short getter names too.
	 */
	public DecodeWindowing.a_2 getDecodeWindow() throws DecoderException {

		// Built with the package-private constructor, and the local is typed DecodeWindow because
		// the private window field is not a member of a_2.
		DecodeWindowing.DecodeWindow decodeWindow = new DecodeWindowing.a_2();
		try {
			hsmDecoder.getDecodeWindow(decodeWindow.window);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getDecodeWindow:window:" + decodeWindow + " ok");
			}

			// The cast holds because the object was created as an a_2.
			return (DecodeWindowing.a_2) decodeWindow;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getDecodeWindow:window:" + decodeWindow
						+ " error:" + decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Same pattern as getDecodeWindow: the local is typed DecodeWindowLimits to reach the private
	 * limits field, the Decoder fills it, and the cast back is to the class it was built as.
	 */
	public DecodeWindowing.b getDecodeWindowLimits() throws DecoderException {

		DecodeWindowing.DecodeWindowLimits decodeWindowLimits = new DecodeWindowing.b();

		try {
			hsmDecoder.getDecodeWindowLimits(decodeWindowLimits.limits);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getDecodeWindowLimits: limits:"
						+ decodeWindowLimits + " ok");
			}

			return (DecodeWindowing.b) decodeWindowLimits;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getDecodeWindowLimits: limits:"
						+ decodeWindowLimits + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Sends the show mode's code, e.g. DECODE_WINDOW_SHOW_WINDOW_BLACK sends 2.
	 */
	public void setShowDecodeWindow(
			com.quarevel.barcode.HoneywellN6603.DecodeWindowing.DecodeWindowShowWindow showWindow)
			throws DecoderException {

		try {
			hsmDecoder.setShowDecodeWindow(showWindow
					.decodeWindowShowWindow());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG,
						"setShowDecodeWindow:nMode:" + showWindow + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setShowDecodeWindow:nMode:"
						+ showWindow + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Maps the Decoder's int back to a constant: 1 gives DECODE_WINDOW_SHOW_WINDOW_WHITE.
	 */
	public DecodeWindowing.DecodeWindowShowWindow getShowDecodeWindow() throws DecoderException {

		try {
			DecodeWindowing.DecodeWindowShowWindow decodeWindowShowWindow = DecodeWindowing.DecodeWindowShowWindow
					.ValueOf(hsmDecoder.getShowDecodeWindow());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getShowDecodeWindow: ok:"
						+ decodeWindowShowWindow.name());
			}

			return decodeWindowShowWindow;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getShowDecodeWindow: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Sends symbologyID.symbologyID(), e.g. SYM_QR sends 17; only that one code is passed.
	 */
	public void enableSymbology(
			com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.SymbologyID symbologyID)
			throws DecoderException {

		try {
			hsmDecoder.enableSymbology(symbologyID.symbologyID());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG,
						"enableSymbology:symID:" + symbologyID + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "enableSymbology:symID:" + symbologyID
						+ " error:" + decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Sends the raw code 100 (SYM_ALL), which no SymbologyID constant carries, in one call rather
	 * than looping over the enum.
	 */
	public void enableSymbologyAll() throws DecoderException {

		try {
			hsmDecoder.enableSymbology(SymbologyID.SYM_ALL);
			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "enableSymbologyAll: ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "enableSymbologyAll: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Counterpart of enableSymbology: same code conversion, e.g. SYM_CODE128 sends 3.
	 */
	public void disableSymbology(
			com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.SymbologyID symbologyID)
			throws DecoderException {

		try {
			hsmDecoder.disableSymbology(symbologyID.symbologyID());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG,
						"disableSymbology:symID:" + symbologyID + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "disableSymbology:symID:" + symbologyID
						+ " error:" + decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Counterpart of enableSymbologyAll, again with the raw code 100.
	 */
	public void disableSymbologyAll() throws DecoderException {

		try {
			hsmDecoder.disableSymbology(SymbologyID.SYM_ALL);
			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "disableSymbologyAll: ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "disableSymbologyAll: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Sends one symbology's code for resetting its configuration to defaults.
	 */
	public void setSymbologyDefaults(
			com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.SymbologyID symbologyID)
			throws DecoderException {

		try {
			hsmDecoder.setSymbologyDefaults(symbologyID.symbologyID());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setSymbologyDefaults:symID:"
						+ symbologyID + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setSymbologyDefaults:symID:"
						+ symbologyID + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Sends the raw code 100 instead of iterating the enum, like the other *All methods.
	 */
	public void setSymbologyDefaultsAll() throws DecoderException {

		try {
			hsmDecoder.setSymbologyDefaults(SymbologyID.SYM_ALL);
			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setSymbologyDefaultsAll: ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setSymbologyDefaultsAll: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Sends the structure built by SymbologyConfiguration's constructor; Mask and Flags are
	 * already packed ints by then, so nothing is converted here.
	 */
	public void setSymbologyConfig(SymbologyConfiguration symbologyConfiguration)
			throws DecoderException {

		try {
			hsmDecoder.setSymbologyConfig(symbologyConfiguration.config);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setSymbologyConfig:symConfig:"
						+ symbologyConfiguration + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setSymbologyConfig:symConfig:"
						+ symbologyConfiguration + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Wraps one SymbologyConfig: the public constructors pack flag sets into the Mask and Flags
	 * ints and the getters unpack them, so a round trip returns bits, which can come back as more
	 * constants than went in.
	 */
	public static class SymbologyConfiguration {

		private final com.quarevel.barcode.SymbologyConfig config;

		/**
		 * Lengths default to 0 and 0.
		 */
		public SymbologyConfiguration(
				SymbologyID symbologyID, Set<SymbologyFlag> mask,
				Set<SymbologyFlag> flags) {
			this(symbologyID, mask, flags, 0, 0);
		}

		public SymbologyConfiguration(

				SymbologyID symbologyID, Set<SymbologyFlag> mask,
				Set<SymbologyFlag> flags,

				final int minLength,

				final int maxLength) {
			// symID is fixed here and cannot change afterwards; getSymbologyId reads it back
			// through SymbologyID.ValueOf.
			this.config = new com.quarevel.barcode.SymbologyConfig(
					symbologyID.symbologyID());
			// OR of all mask constants: {SYM_MASK_FLAGS, SYM_MASK_MAX_LEN} gives 1 | 4 = 5; an
			// empty set gives 0, and a null set throws NullPointerException in the loop.
			int maskBits = 0;
			for (SymbologyFlag maskFlag : mask) {
				maskBits |= maskFlag.symbologyFlag();
			}
			this.config.Mask = maskBits;
			// Same packing for flags: {SYMBOLOGY_ENABLE, SYMBOLOGY_CHECK_ENABLE,
			// SYMBOLOGY_5_DIGIT_ADDENDA} gives 0x001 | 0x002 | 0x100 = 0x103. Duplicates cannot
			// occur since the input is a Set.
			int flagBits = 0;
			for (SymbologyFlag flag : flags) {
				flagBits |= flag.symbologyFlag();
			}

			this.config.Flags = flagBits;
			this.config.MinLength = minLength;
			this.config.MaxLength = maxLength;
		}

		/**
		 * Package-private form used through f for reads: only symID is set here, and the other
		 * fields keep whatever SymbologyConfig's constructor gives them until the Decoder fills
		 * them.
		 */
		SymbologyConfiguration(SymbologyID symbologyID) {
			this.config = new com.quarevel.barcode.SymbologyConfig(
					symbologyID.symbologyID());
		}

		public SymbologyID getSymbologyId() {
			return SymbologyID.ValueOf(this.config.symID);
		}

		/**
		 * Tests only the three SYM_MASK_ constants, since their values 1, 2 and 4 also belong to
		 * ordinary flags: Mask 5 gives {SYM_MASK_FLAGS, SYM_MASK_MAX_LEN}. SYM_MASK_ALL is not in
		 * the tested list, so it is never reported, even for Mask 7.
		 */
		public Set<SymbologyFlag> getMaskFlags() {
			final int nFlags = this.config.Mask;
			final Set<SymbologyFlag> flags = new HashSet<SymbologyFlag>();
			for (final SymbologyFlag flag : new SymbologyFlag[] {
					SymbologyFlag.SYM_MASK_FLAGS, SymbologyFlag.SYM_MASK_MIN_LEN,
					SymbologyFlag.SYM_MASK_MAX_LEN }) {
				if ((flag.symbologyFlag() & nFlags) == flag.symbologyFlag()) {
					flags.add(flag);
				}
			}
			return flags;
		}

		/**
		 * Tests every SymbologyFlag, so shared and multi-bit values all show up: Flags 0x3 yields
		 * SYMBOLOGY_ENABLE, SYMBOLOGY_CHECK_ENABLE, SYM_MASK_FLAGS and SYM_MASK_MIN_LEN, and
		 * SYMBOLOGY_RSX_ENABLE_MASK appears only when all of 0x03800000 is set. The result is a
		 * fresh mutable HashSet.
		 */
		public Set<SymbologyFlag> getFlags() {
			final Set<SymbologyFlag> flags = new HashSet<SymbologyFlag>();
			final int nFlags = this.config.Flags;

			for (final SymbologyFlag flag : SymbologyFlag.values()) {
				if ((flag.symbologyFlag() & nFlags) == flag.symbologyFlag()) {
					flags.add(flag);
				}
			}
			return flags;
		}

		public int getMinLength() {
			return this.config.MinLength;
		}

		public int getMaxLength() {
			return this.config.MaxLength;
		}

		/**
		 * Full dump with logging on; otherwise Object's form.
		 */
		@Override
		public String toString() {
			if (!DebugLogger.isEnabled()) {
				return super.toString();
			}
			return " SymbologyConfig:["
					+ " symID:" + getSymbologyId()
					+ " Mask:" + getMaskFlags()
					+ " flags" + getFlags()
					+ " minLength:" + getMinLength()
					+ " maxLength:" + getMaxLength() + "]";
		}

	}

	/**
	 * The short form of SymbologyConfiguration that the n6603 server builds and reads.
	 */
	public static final class f extends SymbologyConfiguration {
		/**
		 * Package-private one-argument form, used by the two public getSymbologyConfig* methods to
		 * build a target holding only the symbology id.
		 */
		f(SymbologyID symbologyID) {
			super(symbologyID);
		}

		public f(SymbologyID symbologyID, Set<SymbologyFlag> mask, Set<SymbologyFlag> flags,
				int minLength, int maxLength) {
			super(symbologyID, mask, flags, minLength, maxLength);
		}

		/**
		 * a is the symbology, b the mask set, c the flag set, d and e the minimum and maximum
		 * lengths.
		 */
		public SymbologyID a() { return getSymbologyId(); }
		public Set<SymbologyFlag> b() { return getMaskFlags(); }
		public Set<SymbologyFlag> c() { return getFlags(); }
		public int d() { return getMinLength(); }
		public int e() { return getMaxLength(); }
	}

	/**
	 * Fills the given configuration with the decoder's current values.
	 * 
	 * @param dstSymbology
	 *            destination symbology
	 * @throws DecoderException
	 */
	void getSymbologyConfig(
			final SymbologyConfiguration dstSymbology)
			throws DecoderException {

		// Captured before the Decoder call so the success log shows the configuration both before
		// and after filling.
		final String srcSymIsString = dstSymbology.toString();

		try {

			// these two ids are left untouched, the decoder is not asked
			if(dstSymbology.getSymbologyId() == SymbologyID.SYM_POSTALS) return;
			if(dstSymbology.getSymbologyId() == SymbologyID.SYMBOLOGIES) return;
			// Fills dstSymbology.config in place; the caller's object is the result, and nothing
			// is returned.
			hsmDecoder.getSymbologyConfig(dstSymbology.config);

			if (DebugLogger.isEnabled()) {
				DebugLogger
						.info(TAG, "getSymbologyConfig:symConfig:" + srcSymIsString
								+ " ok:symConfig:" + dstSymbology);
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getSymbologyConfig:symConfig:"
						+ srcSymIsString + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Get the current configuration values for the specified symbology. 
	 * @param symbologyID
	 * 		   Identifies the symbology for which to get configuration values.
	 * @return SymbologyConfig (flag) configuration values for the specified symbology.
	 * @throws DecoderException 
	 */
	public f getSymbologyConfig(
			SymbologyID symbologyID)
			throws DecoderException {

		// Built with only its symID set. For SYM_POSTALS and SYMBOLOGIES the helper returns before
		// the Decoder call, so it comes back with just that id.
		f symbologyConfiguration = new f(
				symbologyID);

		getSymbologyConfig(symbologyConfiguration);

		return symbologyConfiguration;
	}

	/**
	 * Fills the given configuration with the decoder's default values.
	 * 
	 * @param dstSymbology
	 *            destination symbology
	 * @throws DecoderException
	 */
	void getSymbologyConfigDefaults(
			final SymbologyConfiguration dstSymbology)
			throws DecoderException 
	{
		// Rendered before the call, as in getSymbologyConfig, so before and after can both be
		// logged.
		final String srcSymIsString = dstSymbology.toString();

		try {

			// these two ids are left untouched, the decoder is not asked
			if(dstSymbology.getSymbologyId() == SymbologyID.SYM_POSTALS) return;
			if(dstSymbology.getSymbologyId() == SymbologyID.SYMBOLOGIES) return;
			// Same in-place fill as getSymbologyConfig, but from the Decoder's default values
			// rather than the current ones.
			hsmDecoder.getSymbologyConfigDefaults(dstSymbology.config);

			if (DebugLogger.isEnabled()) {
				DebugLogger
						.info(TAG, "getSymbologyConfigDefaults:symConfig:" + srcSymIsString
								+ " ok:symConfig:" + dstSymbology);
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getSymbologyConfigDefaults:symConfig:"
						+ srcSymIsString + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Get the default configuration values for the specified symbology.
	 * @param symbologyID
	 * 		  Identifies the symbology for which to get configuration defaults.
	 * @return SymbologyConfig (flag) configuration default values for the specified symbology.
	 * @throws DecoderException
	 */
	public f getSymbologyConfigDefaults(
			SymbologyID symbologyID)
			throws DecoderException {

		// Same construction as getSymbologyConfig; only the helper called to fill it differs.
		f symbologyConfiguration = new f(
				symbologyID);
		getSymbologyConfigDefaults(symbologyConfiguration);

		return symbologyConfiguration;
	}

	/**
	 * Get the minimum range  of length  the specified symbology.
	 * @param symbologyID
	 * 		  Identifies the symbology for which to get min length value.
	 * @return minimum length for this symbology.
	 * @throws DecoderException
	 */
	public int getSymbologyMinRange(
			com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.SymbologyID symbologyID)
			throws DecoderException {

		// Sends the symbology's code and returns the int unchanged, e.g. SYM_CODE39 sends 4.
		try {
			int symbologyMinRange = hsmDecoder.getSymbologyMinRange(symbologyID
					.symbologyID());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getSymbologyMinRange:symID:" + symbologyID
						+ " ok:" + symbologyMinRange);
			}

			return symbologyMinRange;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"getSymbologyMinRange:symID:" + symbologyID + " error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Get the maximum range  of length  for the specified symbology.
	 * @param symbologyID Identifies the symbology for which to get maximum length value.
	 * @return maximum length for this symbology.
	 * @throws DecoderException
	 */
	public int getSymbologyMaxRange(
			com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.SymbologyID symbologyID)
			throws DecoderException {
		// Counterpart of getSymbologyMinRange; the two limits come from separate Decoder calls.
		try {
			int symbologyMaxRange = hsmDecoder.getSymbologyMaxRange(symbologyID
					.symbologyID());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getSymbologyMaxRange:symID:" + symbologyID
						+ " ok:" + symbologyMaxRange);
			}

			return symbologyMaxRange;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG,
						"getSymbologyMaxRange:symID:" + symbologyID + " error:"
								+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Specify the illumination and aimer mode.
	 * 
	 * @throws DecoderException
	 */
	public void setLightsMode(LightsMode mode) throws DecoderException {

		// Sends mode.lightsMode(), e.g. ILLUM_AIM_ON sends 3 and CONCURRENT sends 4.
		try {
			hsmDecoder.setLightsMode(mode.lightsMode());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setLightsMode:Mode:" + mode + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setLightsMode:Mode:" + mode + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	public LightsMode getLightsMode() throws DecoderException {

		try {

			// Maps the Decoder's int back through LightsMode.ValueOf: 2 gives ILLUM_ONLY.
			LightsMode lightsMode = LightsMode.ValueOf(hsmDecoder.getLightsMode());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getLightsMode: ok:" + lightsMode);
			}

			return lightsMode;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getLightsMode: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Passes the int as given, with no range check here. DecodeOptionValues also carries a
	 * DecAttemptLimit field, which is sent through setDecodeOptions instead.
	 */
	public void setDecodeAttemptLimit(int limit) throws DecoderException {

		try {
			hsmDecoder.setDecodeAttemptLimit(limit);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG,
						"setDecodeAttemptLimit:limit:" + limit + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setDecodeAttemptLimit:limit:" + limit
						+ " error:" + decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	public void setOCRTemplates(
			Set<com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.OCRTemplate> ocrTemplates) throws DecoderException {

		// Packs the set before the try: {USER, ISBN} gives 0x01 | 0x04 = 0x05, and an empty set
		// gives 0. A null set throws NullPointerException here, before the Decoder is reached.
		int nValue = 0;
		for (DecoderConfigValues.OCRTemplate ocrTemplate : ocrTemplates) {
			nValue |= ocrTemplate.ocrTemplate();
		}

		try {
			hsmDecoder.setOCRTemplates(nValue);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG,
						"setOCRTemplates:ocrTemplates:" + ocrTemplates + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setOCRTemplates:ocrTemplates:"
						+ ocrTemplates + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Unpacks the Decoder's mask with ValuesOf, so the returned set is unmodifiable: 0x05 comes
	 * back as {USER, ISBN}.
	 */
	public Set<com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.OCRTemplate> getOCRTemplates() throws DecoderException {


		try {

			Set<com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.OCRTemplate> ocrTemplates = DecoderConfigValues.OCRTemplate
					.ValuesOf(hsmDecoder.getOCRTemplates());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getOCRTemplates: ok:" + ocrTemplates);
			}

			return ocrTemplates;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getOCRTemplates: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * Template bytes go to the Decoder as given; neither log line prints them.
	 */
	public void setOCRUserTemplate(byte[] ocrTemplate) throws DecoderException {

		try {
			hsmDecoder.setOCRUserTemplate(ocrTemplate);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG,
						"setOCRUserTemplate:template:omitted ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setOCRUserTemplate:template:omitted error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}


	/**
	 * The success log prints the array's type and identity hash, not its contents.
	 */
	public byte[] getOCRUserTemplate() throws DecoderException {


		try {

			byte[] ocrUserTemplate = hsmDecoder.getOCRUserTemplate();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getOCRUserTemplate: ok:" + ocrUserTemplate);
			}

			return ocrUserTemplate;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getOCRUserTemplate: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Sends ocrMode.ocrModeID(), e.g. OCR_INVERSE sends 2 and Non sends -1.
	 */
	public void setOCRMode(
			com.quarevel.barcode.HoneywellN6603.DecoderConfigValues.OCRMode ocrMode) throws DecoderException {


		try {
			hsmDecoder.setOCRMode(ocrMode.ocrModeID());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setOCRMode:mode:" + ocrMode + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setOCRMode:mode:" + ocrMode + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Get the current OCR mode.
	 * 
	 * @return current OCR mode
	 * @throws DecoderException
	 */
	public DecoderConfigValues.OCRMode getOCRMode()
			throws DecoderException {
		// Maps the Decoder's int back through OCRMode.ValueOf: 1 gives OCR_NORMAL_VIDEO.
		try {

			DecoderConfigValues.OCRMode ocrMode = DecoderConfigValues.OCRMode.ValueOf(hsmDecoder.getOCRMode());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getOCRMode: ok:" + ocrMode);
			}

			return ocrMode;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getOCRMode: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * The timeout is passed as given and nothing is returned; a failure from the Decoder reaches
	 * the caller as DecoderException, e.g. code 5 becomes RESULT_ERR_NODECODE.
	 */
	public void waitForDecode(final int timeout) throws DecoderException {

		try {

				hsmDecoder.waitForDecode(timeout);

				if (DebugLogger.isEnabled()) {
					DebugLogger.info(TAG, "waitForDecode:dwTimeout:" + timeout
							+ " ok");
				}
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "waitForDecode:dwTimeout:" + timeout
						+ " error:" + decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		} 
	}

	/**
	 * Holds one DecodeResult structure that waitForDecodeTwo passes to the Decoder; the getters
	 * read its fields at call time, and there are no setters.
	 */
	public static class DecodeResultData {
		private final com.quarevel.barcode.DecodeResult result = new com.quarevel.barcode.DecodeResult();

		public String getBarcodeData2() {
			return this.result.barcodeData;
		}

		public byte getCodeId() {
			return this.result.codeId;
		}

		public byte getAimId() {
			return this.result.aimId;
		}

		public byte getAimModifier() {
			return this.result.aimModifier;
		}

		public int getLength() {
			return this.result.length;
		}

		/**
		 * Returns the structure's own array, not a copy, so changes made by the caller alter this
		 * object.
		 */
		public byte[] getByteBarcodeData() {
			return this.result.byteBarcodeData;
		}

		/**
		 * Full dump with logging on; the byte array part prints as a reference, not as bytes.
		 */
		@Override
		public String toString() {
			if (!DebugLogger.isEnabled()) {
				return super.toString();
			}
			return "DecodeResult:["
					+ " barcodeData:" + getBarcodeData2()
					+ " codeId:" + getCodeId()
					+ " aimId:" + getAimId()
					+ " aimModifier:" + getAimModifier()
					+ " length:" + getLength()
					+ " byteBarcodeData:" + getByteBarcodeData() + " ]";
		}
	}

	/**
	 * The short form of DecodeResultData that the n6603 server reads.
	 */
	public static final class b extends DecodeResultData {
		/**
		 * a to f follow DecodeResultData's getters in order: data string, code id, AIM id, AIM
		 * modifier, length and byte data.
		 */
		public String a() { return getBarcodeData2(); }
		public byte b() { return getCodeId(); }
		public byte c() { return getAimId(); }
		public byte d() { return getAimModifier(); }
		public int e() { return getLength(); }
		public byte[] f() { return getByteBarcodeData(); }
	}


	/**
	 * Unlike waitForDecode, this takes a result holder whose DecodeResult structure is passed to
	 * the Decoder itself; the success log renders the holder after the call.
	 */
	public void waitForDecodeTwo(int dwTimeout, DecodeResultData result)
			throws DecoderException {


		try {

			hsmDecoder.waitForDecodeTwo(dwTimeout, result.result);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "waitForDecodeTwo:dwTimeout:" + dwTimeout
						+ " result:" + result + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "waitForDecodeTwo:dwTimeout:" + dwTimeout
						+ " result:" + result + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}

	}

	/**
	 * Same wrap as waitForDecode, under its own log tag; the timeout is passed unchanged.
	 */
	public void waitMultipleDecode(int timeout) throws DecoderException {


		try {

			hsmDecoder.waitMultipleDecode(timeout);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "waitMultipleDecode:dwTimeout:" + timeout
						+ " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "waitMultipleDecode:dwTimeout:" + timeout
						+ " error:" + decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}

	}

	/**
	 * One Decoder call per field: each getBarcode* method asks separately, whereas
	 * waitForDecodeTwo gets the same kinds of fields in one DecodeResult.
	 */
	public byte[] getBarcodeByteData() throws DecoderException {

		try {

			byte[] barcodeByteData = hsmDecoder.getBarcodeByteData();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getBarcodeByteData: ok:"
						+ barcodeByteData);
			}

			return barcodeByteData;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getBarcodeByteData: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}
	
	/**
	 * Returns the code id byte unchanged from the Decoder.
	 */
	public byte getBarcodeCodeID() throws DecoderException {
		try {

			byte barcodeCodeID = hsmDecoder.getBarcodeCodeID();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getBarcodeCodeID: ok:" + barcodeCodeID);
			}

			return barcodeCodeID;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getBarcodeCodeID: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}
	
	/**
	 * Returns the AIM id byte unchanged from the Decoder.
	 */
	public byte getBarcodeAimID() throws DecoderException {
		try {

			byte barcodeAimID = hsmDecoder.getBarcodeAimID();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getBarcodeAimID: ok:" + barcodeAimID);
			}

			return barcodeAimID;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getBarcodeAimID: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}
	
	/**
	 * Returns the AIM modifier byte unchanged from the Decoder.
	 */
	public byte getBarcodeAimModifier() throws DecoderException {
		try {

			byte barcodeAimModifier = hsmDecoder.getBarcodeAimModifier();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getBarcodeAimModifier: ok:"
						+ barcodeAimModifier);
			}

			return barcodeAimModifier;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getBarcodeAimModifier: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Returns the length as the Decoder reports it; nothing here compares it with the data
	 * returned by the other getters.
	 */
	public int getBarcodeLength() throws DecoderException {

		try {

			int barcodeLength = hsmDecoder.getBarcodeLength();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getBarcodeLength: ok:" + barcodeLength);
			}

			return barcodeLength;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getBarcodeLength: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Returns the data string and logs it in full when logging is on.
	 */
	public String getBarcodeData() throws DecoderException {
		
		try {

			String barcodeData = hsmDecoder.getBarcodeData();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getBarcodeData: ok:" + barcodeData);
			}

			return barcodeData;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getBarcodeData: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}



	/**
	 * Returns the Decoder's int unchanged; no unit conversion happens here.
	 */
	public int getLastDecodeTime() throws DecoderException {

		try {

			int lastDecodeTime = hsmDecoder.getLastDecodeTime();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getLastDecodeTime: ok:" + lastDecodeTime);
			}

			return lastDecodeTime;

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getLastDecodeTime: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}
	
	/**
	 * The caller's bitmap goes to the Decoder unchanged; logs mark it as omitted.
	 */
	public void getSingleFrame(Bitmap bitmap)
			throws DecoderException {

		try {

			hsmDecoder.getSingleFrame(bitmap);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getSingleFrame:bitmap:omitted ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getSingleFrame:bitmap:omitted error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Same wrap as getSingleFrame, for the preview frame.
	 */
	public void getPreviewFrame(Bitmap bitmap)
			throws DecoderException {

		try {

			hsmDecoder.getPreviewFrame(bitmap);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getPreviewFrame:bitmap:omitted ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getPreviewFrame:bitmap:omitted error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Argument-free call to the Decoder with the usual wrap and logging.
	 */
	public void startScanning() throws DecoderException {

		try {

			hsmDecoder.startScanning();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "startScanning: ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "startScanning: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Counterpart of startScanning, with the same wrap.
	 */
	public void stopScanning() throws DecoderException {


		try {

			hsmDecoder.stopScanning();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "stopScanning: ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "stopScanning: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Returns the Decoder's width unchanged.
	 */
	public int getImageWidth() throws DecoderException {

		try {

			int imageWidth = hsmDecoder.getImageWidth();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getImageWidth: ok:" + imageWidth);
			}

			return imageWidth;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getImageWidth: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Returns the Decoder's height unchanged.
	 */
	public int getImageHeight() throws DecoderException {

		try {

			int imageHeight = hsmDecoder.getImageHeight();

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getImageHeight: ok:" + imageHeight);
			}

			return imageHeight;

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getImageHeight: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	public static final class ExposureValues {
		/**
		 * Private constructor: this class only groups the exposure types.
		 */
		private ExposureValues() {
		}

		/**
		 * The b here resolves to ExposureValues.b, the nested interface, which lets an
		 * ExposureMode be passed to setExposureMode(ExposureValues.b). Codes are 0 and 2; 1 has no
		 * constant.
		 */
		public static enum ExposureMode implements b {
		
			FIXED(0),
			
			HHP(2);

			private final int value;

			private static final Map<Integer, ExposureMode> valueMap;
			static {
				// Builds the value table once; the two codes are distinct.
				final ExposureMode[] values = ExposureMode.values();
				final Map<Integer, ExposureMode> map = new HashMap<Integer, ExposureMode>();
				for (final ExposureMode key : values) {
					map.put(key.getValue(), key);
				}
				valueMap = Collections.unmodifiableMap(map);
			}

			ExposureMode(final int value) {
				this.value = value;
			}

			int getValue() {
				return value;
			}

			/**
			 * Reverse lookup: 2 gives HHP, and 1 gives null.
			 */
			static ExposureMode fromValue(final int value) {
				return valueMap.get(value);
			}
		}

		/**
		 * Package-private metering modes with codes 0 to 2 and the same table-based reverse
		 * lookup.
		 */
		enum MeteringMode {
			UNIFORM(0),
			CENTER_ONLY(1),
			CENTER_WEIGHTED(2);

			private final int value;

			private static final Map<Integer, MeteringMode> valueMap;
			static {
				final MeteringMode[] values = MeteringMode.values();
				final Map<Integer, MeteringMode> map = new HashMap<Integer, MeteringMode>();
				for (final MeteringMode key : values) {
					map.put(key.getValue(), key);
				}
				valueMap = Collections.unmodifiableMap(map);
			}

			MeteringMode(final int value) {
				this.value = value;
			}

			int getValue() {
				return this.value;
			}

			static MeteringMode fromValue(final int value) {
				return valueMap.get(value);
			}
		}

		/**
		 * Specular exclusion levels with codes 0 to 4.
		 */
		enum SpecularExclusion implements KeepJustThisClass {
			OFF(0), MINIMAL(1), MODERATE(2), AGGRESSIVE(3), SPECIAL(4);

			private final int specularExclusion;

			// map to reference id to logical type
			private static final Map<Integer, SpecularExclusion> Id2SpecularExclusion;
			static {
				final SpecularExclusion[] specularExclusions = SpecularExclusion
						.values();
				final Map<Integer, SpecularExclusion> map = new HashMap<Integer, SpecularExclusion>();
				for (final SpecularExclusion specularExclusion : specularExclusions) {
					map.put(specularExclusion
							.specularExclusion(), specularExclusion);
				}
				Id2SpecularExclusion = Collections
						.unmodifiableMap(map);
			}

			SpecularExclusion(final int specularExclusion) {
				this.specularExclusion = specularExclusion;
			}

			int specularExclusion() {
				return this.specularExclusion;
			}

			/**
			 * Named valueOf like the compiler-generated valueOf(String); the int parameter makes
			 * it an overload, so the argument type picks which one runs.
			 */
			static SpecularExclusion valueOf(final int specularExclusion) {
				return SpecularExclusion.Id2SpecularExclusion
						.get(specularExclusion);
			}
		}

		/**
		 * Allowed min and max per exposure setting, each constant carrying its bound.
		 */
		enum ExposureSettingLimit {
			DEC_MIN_ES_TARGET_VALUE(1),
			DEC_MAX_ES_TARGET_VALUE(255),

			DEC_MIN_ES_TARGET_PERCENTILE(1),
			DEC_MAX_ES_TARGET_PERCENTILE(99),

			DEC_MIN_ES_TARGET_ACCEPT_GAP(1),
			DEC_MAX_ES_TARGET_ACCEPT_GAP(50),

			DEC_MIN_ES_MAX_EXP(1),
			DEC_MAX_ES_MAX_EXP(7874),

			DEC_MIN_ES_MAX_GAIN(1),
			DEC_MAX_ES_MAX_GAIN(4),

			DEC_MIN_ES_CONFORM_IMAGE(0),
			DEC_MAX_ES_CONFORM_IMAGE(1),

			DEC_MIN_ES_CONFORM_TRIES(1),
			DEC_MAX_ES_CONFORM_TRIES(8),

			DEC_MIN_ES_FIXED_EXP(1),
			DEC_MAX_ES_FIXED_EXP(7874),

			DEC_MIN_ES_FIXED_GAIN(1),
			DEC_MAX_ES_FIXED_GAIN(4),

			DEC_MIN_ES_FIXED_FRAME_RATE(1),
			DEC_MAX_ES_FIXED_FRAME_RATE(30);

			private final int value;

			private static final Map<Integer, ExposureSettingLimit> valueMap;
			static {
				// Many constants share a value, so the map keeps the last one declared for each:
				// fromValue(1) gives DEC_MIN_ES_FIXED_FRAME_RATE, fromValue(4) gives
				// DEC_MAX_ES_FIXED_GAIN and fromValue(7874) gives DEC_MAX_ES_FIXED_EXP.
				final ExposureSettingLimit[] values = ExposureSettingLimit
						.values();
				final Map<Integer, ExposureSettingLimit> map = new HashMap<Integer, ExposureSettingLimit>();
				for (final ExposureSettingLimit key : values) {
					map.put(key.getValue(), key);
				}
				valueMap = Collections
						.unmodifiableMap(map);
			}

			ExposureSettingLimit(final int value) {
				this.value = value;
			}

			int getValue() {
				return value;
			}

			static ExposureSettingLimit fromValue(final int value) {
				return valueMap.get(value);
			}
		}

		/**
		 * Exposure settings as a flat int array of 15 key/value pairs, every value starting at 0.
		 * Each accessor finds its key by a linear scan, so the array's layout, not field order,
		 * defines the settings.
		 */
		public static class ExposureSettings {
			// key/value pairs: even index holds the key, the following index its value
			private final int[] values = new int[] {
					ExposureSettingKey.DEC_ES_EXPOSURE_METHOD.getValue(),
					0,
					ExposureSettingKey.DEC_ES_TARGET_VALUE.getValue(),
					0,
					ExposureSettingKey.DEC_ES_TARGET_PERCENTILE.getValue(),
					0,
					ExposureSettingKey.DEC_ES_TARGET_ACCEPT_GAP.getValue(),
					0,
					ExposureSettingKey.DEC_ES_MAX_EXP.getValue(),
					0,
					ExposureSettingKey.DEC_ES_MAX_GAIN.getValue(),
					0,
					ExposureSettingKey.DEC_ES_FRAME_RATE.getValue(),
					0,
					ExposureSettingKey.DEC_ES_CONFORM_IMAGE.getValue(),
					0,
					ExposureSettingKey.DEC_ES_CONFORM_TRIES.getValue(),
					0,
					ExposureSettingKey.DEC_ES_SPECULAR_EXCLUSION.getValue(),
					0,
					ExposureSettingKey.DEC_ES_SPECULAR_SAT.getValue(),
					0,
					ExposureSettingKey.DEC_ES_SPECULAR_LIMIT.getValue(),
					0,
					ExposureSettingKey.DEC_ES_FIXED_EXP.getValue(),
					0,
					ExposureSettingKey.DEC_ES_FIXED_GAIN.getValue(),
					0,
					ExposureSettingKey.DEC_ES_FIXED_FRAME_RATE.getValue(), 0 };

			/**
			 * Package-private, as are the frame-rate and specular accessors; only the public ones
			 * appear in subclass c.
			 */
			int getExposureMethod() {
				return this
						.readSetting(ExposureSettingKey.DEC_ES_EXPOSURE_METHOD);
			}

			void setExposureMethod(final int exposureMethod) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_EXPOSURE_METHOD,
						exposureMethod);
			}

			public int getTargetValue() {
				return this.readSetting(ExposureSettingKey.DEC_ES_TARGET_VALUE);
			}

			public void setTargetValue(final int targetValue) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_TARGET_VALUE,
						targetValue);
			}

			public int getTargetPercentile() {
				return this
						.readSetting(ExposureSettingKey.DEC_ES_TARGET_PERCENTILE);
			}

			public void setTargetPercentile(final int targetPercentile) {
				this
						.writeSetting(
								ExposureSettingKey.DEC_ES_TARGET_PERCENTILE,
								targetPercentile);
			}

			public int getTargetAcceptGap() {
				return this
						.readSetting(ExposureSettingKey.DEC_ES_TARGET_ACCEPT_GAP);
			}

			public void setTargetAcceptGap(final int targetAcceptGap) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_TARGET_ACCEPT_GAP,
						targetAcceptGap);
			}

			public int getMaxExp() {
				return this.readSetting(ExposureSettingKey.DEC_ES_MAX_EXP);
			}

			public void setMaxExp(final int maxExp) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_MAX_EXP,
						maxExp);
			}

			public int getMaxGain() {
				return this.readSetting(ExposureSettingKey.DEC_ES_MAX_GAIN);
			}

			public void setMaxGain(final int maxGain) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_MAX_GAIN,
						maxGain);
			}

			int getFrameRate() {
				return this.readSetting(ExposureSettingKey.DEC_ES_FRAME_RATE);
			}

			void setFrameRate(final int frameRate) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_FRAME_RATE,
						frameRate);
			}

			/**
			 * Stored as an int: any nonzero value reads as true, and setConformImage writes 1 or
			 * 0.
			 */
			public boolean isConformImage() {
				return this
						.readSetting(ExposureSettingKey.DEC_ES_CONFORM_IMAGE) != 0;
			}

			public void setConformImage(final boolean conformImage) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_CONFORM_IMAGE, conformImage ? 1
								: 0);
			}

			public int getConformTries() {
				return this
						.readSetting(ExposureSettingKey.DEC_ES_CONFORM_TRIES);
			}

			public void setConformTries(final int conformTries) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_CONFORM_TRIES,
						conformTries);
			}

			int getSpecularExclusion() {
				return this
						.readSetting(ExposureSettingKey.DEC_ES_SPECULAR_EXCLUSION);
			}

			void setSpecularExclusion(final int specularExclusion) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_SPECULAR_EXCLUSION,
						specularExclusion);
			}

			int getSpecularSat() {
				return this
						.readSetting(ExposureSettingKey.DEC_ES_SPECULAR_SAT);
			}

			void setSpecularSat(final int specularSat) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_SPECULAR_SAT,
						specularSat);
			}

			int getSpecularLimit() {
				return this
						.readSetting(ExposureSettingKey.DEC_ES_SPECULAR_LIMIT);
			}

			void setSpecularLimit(final int specularLimit) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_SPECULAR_LIMIT,
						specularLimit);
			}

			public int getFixedExp() {
				return this.readSetting(ExposureSettingKey.DEC_ES_FIXED_EXP);
			}

			public void setFixedExp(final int fixedExp) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_FIXED_EXP,
						fixedExp);
			}

			public int getFixedGain() {
				return this.readSetting(ExposureSettingKey.DEC_ES_FIXED_GAIN);
			}

			public void setFixedGain(final int fixedGain) {
				this.writeSetting(
						ExposureSettingKey.DEC_ES_FIXED_GAIN,
						fixedGain);
			}

			public int getFixedFrameRate() {
				return this
						.readSetting(ExposureSettingKey.DEC_ES_FIXED_FRAME_RATE);
			}

			public void setFixedFrameRate(final int fixedFrameRate) {
				this
						.writeSetting(
								ExposureSettingKey.DEC_ES_FIXED_FRAME_RATE,
								fixedFrameRate);
			}

			/**
			 * The test is written the other way round from the other holders, with the same
			 * effect: a full dump only when logging is on.
			 */
			@Override
			public String toString() {
				if (DebugLogger.isEnabled()) {

					return "ExposureSettings:["
						+ " dec_es_exposure_method:" + this.getExposureMethod()
						+ " dec_es_target_value:" + this.getTargetValue()
						+ " dec_es_target_percentile:" + this.getTargetPercentile()
						+ " dec_es_target_accept_gap:" + this.getTargetAcceptGap()
						+ " dec_es_max_exp:" + this.getMaxExp()
						+ " dec_es_max_gain:" + this.getMaxGain()
						+ " dec_es_frame_rate:" + this.getFrameRate()
						+ " dec_es_conform_image:" + this.isConformImage()
						+ " dec_es_conform_tries:" + this.getConformTries()
						+ " dec_es_specular_exclusion:" + this.getSpecularExclusion()
						+ " dec_es_specular_sat:" + this.getSpecularSat()
						+ " dec_es_specular_limit:" + this.getSpecularLimit()
						+ " dec_es_fixed_exp:" + this.getFixedExp()
						+ " dec_es_fixed_gain:" + this.getFixedGain()
						+ " dec_es_fixed_frame_rate:" + this.getFixedFrameRate()
						+ "]";
				}
				return super.toString();
			}

			/**
			 * Scans even indices only, because odd ones hold values that could equal a key: for
			 * DEC_ES_MAX_EXP (key 4) the match is at index 8 and values[9] is returned. All 15
			 * keys are in the array, so the exception fires only for a key missing from it.
			 */
			private int readSetting(final ExposureSettingKey key) {
				for (int i = 0; i < this.values.length; i = i + 2) {
					if (key.getValue() == this.values[i]) {
						return this.values[i + 1];
					}
				}
				throw new IllegalArgumentException();
			}

			/**
			 * Same even-index scan as readSetting, writing the slot after the key and returning at
			 * once; a key missing from the array throws IllegalArgumentException.
			 */
			private void writeSetting(final ExposureSettingKey key,
					final int value) {
				for (int i = 0; i < this.values.length; i = i + 2) {
					if (key.getValue() == this.values[i]) {
						this.values[i + 1] = value;
						return;
					}
				}
				throw new IllegalArgumentException();
			}

			/**
			 * A fresh copy: setExposureSettings sends this, so the Decoder call cannot change the
			 * object the settings came from.
			 */
			int[] copyValues() {
				return this.values.clone();
			}

			/**
			 * The live array: getExposureSettings passes it to the Decoder so values written into
			 * it become this object's settings.
			 */
			int[] getRawValues() {
				return this.values;
			}

			/**
			 * Keys as the array stores them; 6 and 7 have no key, and the array's key slots must
			 * use these same values or readSetting and writeSetting throw.
			 */
			private enum ExposureSettingKey {
				DEC_ES_EXPOSURE_METHOD(0),
				DEC_ES_TARGET_VALUE(1),
				DEC_ES_TARGET_PERCENTILE(2),
				DEC_ES_TARGET_ACCEPT_GAP(3),
				DEC_ES_MAX_EXP(4),
				DEC_ES_MAX_GAIN(5),
				DEC_ES_FRAME_RATE(8),
				DEC_ES_CONFORM_IMAGE(9),
				DEC_ES_CONFORM_TRIES(10),
				DEC_ES_SPECULAR_EXCLUSION(11),
				DEC_ES_SPECULAR_SAT(12),
				DEC_ES_SPECULAR_LIMIT(13),
				DEC_ES_FIXED_EXP(14),
				DEC_ES_FIXED_GAIN(15),
				DEC_ES_FIXED_FRAME_RATE(16);

				private final int value;

				private static final Map<Integer, ExposureSettingKey> valueMap;
				static {
					final ExposureSettingKey[] values = ExposureSettingKey
							.values();
					final Map<Integer, ExposureSettingKey> map = new HashMap<Integer, ExposureSettingKey>();
					for (final ExposureSettingKey key : values) {
						map.put(key.getValue(), key);
					}
					valueMap = Collections
							.unmodifiableMap(map);
				}

				ExposureSettingKey(final int value) {
					this.value = value;
				}

				int getValue() {
					return value;
				}

				/**
				 * Reverse lookup; 6 or 7 gives null.
				 */
				static ExposureSettingKey fromValue(final int value) {
					return valueMap.get(value);
				}
			}
		}

		/**
		 * The short form of ExposureMode that the n6603 server passes on.
		 */
		public interface b {
		}

		/**
		 * The short form of ExposureSettings that the n6603 server builds and reads: setters
		 * and getters of one setting do not always share a letter.
		 */
		public static final class c extends ExposureSettings {
			/**
			 * Setters and getters share a letter for target value (b), percentile (c), accept gap
			 * (d), max exposure (e) and max gain (f). Elsewhere they differ: conform image is
			 * a(boolean) and h(), conform tries h(int) and i(), fixed exposure l(int) and m(),
			 * fixed gain m(int) and n(), fixed frame rate n(int) and o().
			 */
			public void a(boolean conformImage) { setConformImage(conformImage); }
			public void h(int conformTries) { setConformTries(conformTries); }
			public void l(int fixedExp) { setFixedExp(fixedExp); }
			public void n(int fixedFrameRate) { setFixedFrameRate(fixedFrameRate); }
			public void m(int fixedGain) { setFixedGain(fixedGain); }
			public void d(int targetAcceptGap) { setTargetAcceptGap(targetAcceptGap); }
			public void c(int targetPercentile) { setTargetPercentile(targetPercentile); }
			public void b(int targetValue) { setTargetValue(targetValue); }
			public void e(int maxExp) { setMaxExp(maxExp); }
			public void f(int maxGain) { setMaxGain(maxGain); }
			public boolean h() { return isConformImage(); }
			public int i() { return getConformTries(); }
			public int m() { return getFixedExp(); }
			public int o() { return getFixedFrameRate(); }
			public int n() { return getFixedGain(); }
			public int d() { return getTargetAcceptGap(); }
			public int c() { return getTargetPercentile(); }
			public int b() { return getTargetValue(); }
			public int e() { return getMaxExp(); }
			public int f() { return getMaxGain(); }
		}

		/**
		 * Codes 0 and 1 match what setConformImage stores for false and true, though
		 * ExposureSettings takes a boolean rather than this enum.
		 */
		public static enum ConformImage implements KeepJustThisClass {
			
			DO_NOT_CONFORM_IMAGE(0),
			
			CONFORM_IMAGE(1);

			private final int conformImage;

			// map to reference id to logical type
			private static final Map<Integer, ConformImage> Id2ConformImage;
			static {
				// Builds the code table once; both codes are distinct.
				final ConformImage[] conformImages = ConformImage.values();
				final Map<Integer, ConformImage> map = new HashMap<Integer, ConformImage>();
				for (final ConformImage conformImage : conformImages) {
					map.put(conformImage.conformImage(), conformImage);
				}
				Id2ConformImage = Collections
						.unmodifiableMap(map);
			}

			ConformImage(final int conformImage) {
				this.conformImage = conformImage;
			}

			int conformImage() {
				return this.conformImage;
			}

			static ConformImage ValueOf(final int conformImage) {
				return ConformImage.Id2ConformImage.get(conformImage);
			}
		}
	}

	/**
	 * Wraps one DecodeOptions structure. Only VideoReverse, DecAttemptLimit and MultiReadCount can
	 * be set, through the constructor; the other five fields have package-private getters and hold
	 * whatever DecodeOptions starts with or getDecodeOptions writes.
	 */
	public static class DecodeOptionValues {
		private final com.quarevel.barcode.DecodeOptions options = new com.quarevel.barcode.DecodeOptions();

		/**
		 * The only constructor, so every holder starts from three caller-chosen values; there is
		 * no empty form.
		 */
		public DecodeOptionValues(final int videoReverse,
				final int decAttemptLimit, final int multiReadCount) {
			this.options.VideoReverse = videoReverse;
			this.options.DecAttemptLimit = decAttemptLimit;
			this.options.MultiReadCount = multiReadCount;
		}

		/**
		 * Package-private, like the other fields the constructor does not set; they appear in
		 * toString.
		 */
		int getPrintWeight() {
			return this.options.PrintWeight;
		}

		int getDecodeMode() {
			return this.options.DecodeMode;
		}

		int getLinearRange() {
			return this.options.LinearRange;
		}

		public int getVideoReverse() {
			return this.options.VideoReverse;
		}

		public int getDecAttemptLimit() {
			return this.options.DecAttemptLimit;
		}

		int getSearchLimit() {
			return this.options.SearchLimit;
		}

		int getCallbackWaitTimeout() {
			return this.options.CallbackWaitTimeout;
		}

		public int getMultiReadCount() {
			return this.options.MultiReadCount;
		}

		/**
		 * Full dump of all eight fields with logging on; otherwise Object's form.
		 */
		@Override
		public String toString() {
			if (!DebugLogger.isEnabled()) {
				return super.toString();
			}
			return "DecodeOptions:["
					+ " printWeight:" + this.getPrintWeight()
					+ " DecodeMode:" + this.getDecodeMode()
					+ " LinearRange:" + this.getLinearRange()
					+ " videoReverse:" + this.getVideoReverse()
					+ " decAttemptLimit:" + this.getDecAttemptLimit()
					+ " SearchLimit:" + this.getSearchLimit()
					+ " CallbackWaitTimeout:" + this.getCallbackWaitTimeout()
					+ " multiReadCount:" + this.getMultiReadCount() + " ]";
		}
	}

	/**
	 * The short form of DecodeOptionValues that the n6603 server builds and reads.
	 */
	public static final class a_2 extends DecodeOptionValues {
		/**
		 * d, e and h keep the position of their getters among all eight DecodeOptionValues
		 * getters: getVideoReverse is the fourth, getDecAttemptLimit the fifth and
		 * getMultiReadCount the eighth.
		 */
		public a_2(int videoReverse, int decAttemptLimit, int multiReadCount) {
			super(videoReverse, decAttemptLimit, multiReadCount);
		}

		public int d() { return getVideoReverse(); }
		public int e() { return getDecAttemptLimit(); }
		public int h() { return getMultiReadCount(); }
	}

	/**
	 * Passes the holder's own structure so the Decoder can fill it in place; the caller keeps
	 * using the same object.
	 */
	public void getDecodeOptions(DecodeOptionValues decodeOptions)
			throws DecoderException {

		try {
			hsmDecoder.getDecodeOptions(decodeOptions.options);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getDecodeOptions:DecodeOptions:" + decodeOptions + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getDecodeOptions:DecodeOptions:" + decodeOptions + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Sends the whole structure, including the five fields that cannot be set through this class.
	 */
	public void setDecodeOptions(DecodeOptionValues decodeOptions)
			throws DecoderException {

		try {
			hsmDecoder.setDecodeOptions(decodeOptions.options);

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setDecodeOptions:DecodeOptions:" + decodeOptions + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setDecodeOptions:DecodeOptions:" + decodeOptions + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Sends a clone of the settings array, so the caller's ExposureSettings is not the array the
	 * Decoder receives.
	 */
	public void setExposureSettings(
			ExposureValues.ExposureSettings exposureSettings) throws DecoderException {

		try {
			hsmDecoder.setExposureSettings(exposureSettings.copyValues());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setExposureSettings:ExposureSettings:" + exposureSettings + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setExposureSettings:ExposureSettings:" + exposureSettings + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Sends exposureMode.getValue(): FIXED sends 0 and HHP sends 2.
	 */
	public void setExposureMode(ExposureMode exposureMode)
			throws DecoderException {

		try {
			hsmDecoder.setExposureMode(exposureMode.getValue());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "setExposureMode:ExposureMode:" + exposureMode + " ok");
			}

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "setExposureMode:ExposureMode:" + exposureMode + " error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}
	
	/**
	 * The short form that the n6603 server passes: it holds an ExposureMode.
	 */
	public void setExposureMode(ExposureValues.b exposureMode) throws DecoderException {
		// ExposureMode implements b, so an ExposureMode passed as b casts back; any other
		// implementation of b fails the cast with ClassCastException.
		setExposureMode((ExposureMode) exposureMode);
	}

	/**
	 * Maps the Decoder's int through fromValue: 0 gives FIXED, 2 gives HHP.
	 */
	public ExposureValues.ExposureMode getExposureMode()
			throws DecoderException {

		try {

			ExposureValues.ExposureMode exposureMode = ExposureValues.ExposureMode
					.fromValue(hsmDecoder.getExposureMode());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getExposureMode: ok:" + exposureMode);
			}

			return exposureMode;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getExposureMode: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Returns a c so callers get both the long and the short accessor names.
	 */
	public ExposureValues.c getExposureSettings()
			throws DecoderException {

		try {

			// Built inside the try, so the error log has no holder to render, unlike
			// getImagerProperties.
			ExposureValues.c exposureSettings = 
				new ExposureValues.c();
			
			// The raw array, not a copy, so the Decoder's writes go straight into the returned
			// object.
			hsmDecoder.getExposureSettings(exposureSettings.getRawValues());

			if (DebugLogger.isEnabled()) {
				DebugLogger.info(TAG, "getExposureSettings: ok:" + exposureSettings);
			}

			return exposureSettings;
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			if (DebugLogger.isEnabled()) {
				DebugLogger.error(TAG, "getExposureSettings: error:"
						+ decoderException.getMessage());
			}

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Adapter from the Decoder's callbacks to two abstract methods: each instance owns one
	 * NativeDecoderListener whose callbacks call back into the subclass and log its answer.
	 */
	public abstract static class DecoderListener {
		/**
		 * Created with the listener and final, so setDecoderListeners always registers the same
		 * inner object for a given listener.
		 */
		private final com.quarevel.barcode.NativeDecoderListener nativeListener = new com.quarevel.barcode.NativeDecoderListener() {

			// Returns onKeepGoing's answer unchanged; the log is written after the subclass has
			// answered.
			@Override
			public boolean onKeepGoingCallback() {
				final boolean keepGoing = DecoderListener.this.onKeepGoing();
				if (DebugLogger.isEnabled()) {
					DebugLogger.info(TAG,
							"DecoderListener: onKeepGoingCallback:" + keepGoing);
				}
				return keepGoing;
			}

			// Returns onMultiRead's answer unchanged, logged the same way as onKeepGoingCallback.
			@Override
			public boolean onMultiReadCallback() {
				final boolean multiRead = DecoderListener.this.onMultiRead();
				if (DebugLogger.isEnabled()) {
					DebugLogger.info(TAG,
							"DecoderListener: onMultiReadCallback:" + multiRead);
				}
				return multiRead;
			}
		};

		/**
		 * Answer relayed to the Decoder through onKeepGoingCallback.
		 */
		public abstract boolean onKeepGoing();

		public abstract boolean onMultiRead();

	}

	/**
	 * The short form of DecoderListener that the n6603 server implements: a() answers
	 * onKeepGoing and b() onMultiRead.
	 */
	public abstract static class c extends DecoderListener {
		/**
		 * c implements both DecoderListener methods by delegation, so a concrete c only needs a()
		 * and b().
		 */
		public abstract boolean a();

		public abstract boolean b();

		@Override
		public boolean onKeepGoing() {
			return a();
		}

		@Override
		public boolean onMultiRead() {
			return b();
		}
	}

	/**
	 * Replaces any earlier listener; the Decoder receives the listener's inner nativeListener, not
	 * the listener itself. It declares no DecoderException, and the argument must be non-null
	 * because its nativeListener is read right after it is stored.
	 */
	public void setDecoderListeners(DecoderListener decoderListener) {
		if (DebugLogger.isEnabled()) {
			DebugLogger.info(TAG, "setDecoderListeners:" + decoderListener);
		}

		this.observer = decoderListener;

		// Reads the field just set; at this point it is the same object as the parameter.
		hsmDecoder.setDecoderListeners(this.observer.nativeListener);
	}

	/**
	 * Raw parameter and value ints go straight through; unlike the typed setters it writes no log
	 * lines, on success or on failure.
	 */
	public void setDecodeParameter(int nParameter, int nValue)
			throws DecoderException {

		try {
			hsmDecoder.setDecodeParameter(nParameter, nValue);
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Returns the Decoder's int directly from inside the try, with no logging.
	 */
	public int getDecodeParameter(int nParameter) throws DecoderException {

		try {

			return hsmDecoder.getDecodeParameter(nParameter);

		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Forwards nValue to the Decoder's Thrower with the usual rewrap and no logging.
	 */
	public void Thrower(int nValue) throws DecoderException {

		try {
			hsmDecoder.Thrower(nValue);
		} catch (
				com.quarevel.barcode.DecoderException decoderException) {

			decoderException.printStackTrace();
			throw new DecoderException(
					DecoderException.ResultID.ValueOf(decoderException
							.getErrorCode()), decoderException.getMessage());
		}
	}

	/**
	 * Checked exception carrying a ResultID. Within this class the simple name DecoderException
	 * means this nested type, so every catch names the package-level
	 * com.quarevel.barcode.DecoderException in full.
	 */
	public static final class DecoderException extends Exception {
		private static final long serialVersionUID = 1L;
		private ResultID resultId;

		/**
		 * Package-private, so only code in this package creates one; a null resultId is refused
		 * with IllegalArgumentException, so every instance holds a ResultID.
		 */
		DecoderException(ResultID resultId, String message) {
			super(message);

			if (resultId == null) {
				throw new IllegalArgumentException();
			}

			this.resultId = resultId;
		}

		/**
		 * Never null, by the constructor's check.
		 */
		public ResultID getResultId() {
			return resultId;
		}

		/**
		 * The short form of getResultId that the n6603 server calls.
		 */
		public ResultID a() {
			// Same field as getResultId.
			return resultId;
		}

		/**
		 * Result codes -1 to 24 with no gaps, so ValueOf finds a constant for every code in that
		 * range and gives null outside it.
		 */
		public enum ResultID implements KeepJustThisClass {
			RESULT_INITIALIZE(-1),

			RESULT_SUCCESS(0),

			RESULT_ERR_BADREGION(1),

			RESULT_ERR_DRIVER(2),

			RESULT_ERR_ENGINEBUSY(3),

			RESULT_ERR_MEMORY(4),

			RESULT_ERR_NODECODE(5),

			RESULT_ERR_NOIMAGE(6),

			RESULT_ERR_NORESPONSE(7),

			RESULT_ERR_NOTCONNECTED(8),

			RESULT_ERR_PARAMETER(9),

			RESULT_ERR_UNSUPPORTED(10),

			RESULT_ERR_NOTRIGGER(11),

			RESULT_ERR_BADSMARTIMAGE(12),

			RESULT_ERR_SMARTIMAGETOOLARGE(13),

			RESULT_ERR_TOO_MUCH_INTERPOLATION(14),

			RESULT_ERR_WRONGRESULTSTRUCT(15),

			RESULT_ERR_THREAD(16),

			RESULT_ERR_CANCEL(17),

			RESULT_ERR_EXCEPTION(18),

			RESULT_ERR_UNSUPPORTED_IQ_BARCODE(19),

			RESULT_ERR_LOAD_EXMFILE(20),

			RESULT_ERR_EXMFILE_INVALID(21),

			RESULT_ERR_MISSING_EXMSECTION(22),

			RESULT_ERR_PROCESSING_EXMSECTION(23),

			RESULT_ERR_NODATA(24);

			private final int resultID;

			// map to reference id to logical type
			private static final Map<Integer, ResultID> Id2ResultID;
			static {
				// Builds the code table once; the 26 codes are distinct.
				final ResultID[] resultIDs = ResultID.values();
				final Map<Integer, ResultID> map = new HashMap<Integer, ResultID>();
				for (final ResultID resultID : resultIDs) {
					map.put(resultID.resultID(), resultID);
				}
				Id2ResultID = Collections.unmodifiableMap(map);
			}

			ResultID(final int resultID) {
				this.resultID = resultID;
			}

			int resultID() {
				return this.resultID;
			}

			/**
			 * Public because every wrapping method maps the package-level error code through it: 0
			 * gives RESULT_SUCCESS, 24 gives RESULT_ERR_NODATA.
			 */
			public static ResultID ValueOf(final int resultID) {
				return ResultID.Id2ResultID.get(resultID);
			}
		}

		/**
		 * With logging off, Throwable's own form. With it on, a null message gives just the class
		 * name, and otherwise the name plus the result id, its code and the message, e.g.
		 * RESULT_ERR_NODECODE with message m renders as the class name followed by [
		 * ResultIDRESULT_ERR_NODECODE(5)  message:m].
		 */
		@Override
		public String toString() {
			if (!DebugLogger.isEnabled()) {
				return super.toString();
			}

			String s = getLocalizedMessage();
			String className = getClass().getName();
			return (s == null) ? className : className + "[ "
					+ "ResultID" + this.resultId + "("
					+ this.resultId.resultID() + ")" + "  message:" + s + "]";
		}
	}
}
