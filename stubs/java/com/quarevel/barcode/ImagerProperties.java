// Stand-in for the imager decoder library's imager description (vendor code, not to be had here).
package com.quarevel.barcode;

public class ImagerProperties {
	public int Size, EngineID, Rows, Columns, BitsPerPixel, Rotation, AimerXoffset, AimerYoffset,
			YDepth, ColorFormat, NumBuffers, PSOCMajorRev, PSOCMinorRev, FirmwareEngineID,
			AimerType, AimerColor, IllumColor, Optics;
	public String EngineSerialNum, EnginePartNum;
}
