/*
 * Decodes raw RFID byte buffers, which arrive as RFID_RESULT_HANDLER_MESSAGE messages on this
 * handler's looper, into a card-number string and publishes it to an optional EditText and an
 * optional result Handler. handleMessage chooses a decoder by the buffer's shape. A 30-byte buffer
 * is read as reversed hex digits, rebuilt into a decimal number and sent through showResult, which
 * picks the output helper. Other buffers are tried first as a length-prefixed frame and then as a
 * hex text frame checked by XOR, and go out through showResult2. The view, format and result
 * handler come from the setters and should be set before reads arrive.
 */
package pl.ralririo.pgo.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.utils.Tools;

@SuppressWarnings("All")
public class RFIDScanHandler extends Handler {
    private static final String TAG = RFIDScanHandler.class.getSimpleName();
    /**
     * Optional output view. When it is null, the forwarded message carries the decoded string
     * itself instead of the view.
     */
    private EditText resultView;
    /**
     * The same what value marks raw buffers coming in from the reader thread and decoded results
     * going out to resultHandler; handleMessage casts obj to byte[], so a result message sent back
     * to this handler would fail that cast.
     */
    public static final int RFID_RESULT_HANDLER_MESSAGE = 1;
    public static final int BARCODE_RESULT_HANDLER_MESSAGE = 2;
    private Handler resultHandler;
    private Context context;
    /**
     * Used as a String.format pattern only when it contains %s; otherwise the bare string is
     * shown.
     */
    private String resultFormat;
    /**
     * Rewritten by every showResult call and true exactly when the incoming decimal string has 15
     * characters; static, so all instances share it.
     */
    public static boolean reparRFID = false;
    public static boolean reparRFID2 = false;

    /**
     * Decimal digit count of the low part in the 30-byte path, reset to 0 for each RFID message.
     */
    private int size = 0;
    /**
     * Scratch values for the checksum path: count0 to count4 hold five hex byte pairs and count5
     * holds their XOR.
     */
    private int count0 = 0;
    private int count1 = 0;
    private int count2 = 0;
    private int count3 = 0;
    private int count4 = 0;
    private int count5 = 0;

    public RFIDScanHandler(Context context) {
        this.context = context;
    }

    public void setResultHandler(Handler h) {
        resultHandler = h;
    }

    public void setResultView(EditText resultView, String resultFormat) {
        this.resultView = resultView;
        this.resultFormat = resultFormat;
    }

    /**
     * rfid返回数据处理
     *
     * @param s
     */
    private void showResult(String s) {
        String freRFID = null;


        // Tested on the original input before s is reassigned below, so the length refers to the
        // decimal string from handleMessage.
        if (s.length() == 15){
            reparRFID = true;
        }else{
            reparRFID = false;
        }

        //排除后出现的字母
        String srfid = s.toString();
        // If Tools.toHEX throws NumberFormatException, s2 keeps the unconverted input, so the read
        // is still shown rather than dropped.
        String s2 = srfid;
        try {
            s2 = Tools.toHEX(s);
        } catch (NumberFormatException e) {
            Log.i(TAG, "showResult: Couldn't parse tag, probably contains letters");
        }
        //修复不足15位的卡号，在前面补齐0
        srfid = padWithZeros(15, srfid);
        //修复亚体感卡 15位 --- 18HEX
        srfid = Tools.toHex(Tools.repairTags(srfid));
        //修复亚体感卡 15位 --- 18HEX 再次修复缺失位数
        srfid = padWithZeros(15, srfid);
        // After padding, srfid has at least 15 characters, so this takes the last 8 hex digits as
        // a 32-bit low word and the rest as the high part.
        freRFID = srfid.substring(srfid.length()-8,srfid.length());
        Long freRFIDl = Long.valueOf(Long.parseLong(freRFID, 16));
        // Shifting right by 22 keeps the top 10 bits of the low word; for example, 0x00400001
        // gives 1.
        freRFIDl = freRFIDl >> 22;
        boolean useAppend4x0;
        // True only when the high digits are all zero and both the top 10 bits and the lower 22
        // bits of the low word are nonzero; 000000000400001 qualifies, and 000000000400000 fails
        // the 0x3FFFFF test.
        if (Long.parseLong(srfid.substring(0,srfid.length()-8), 16) == 0 && freRFIDl > 0 && (Long.parseLong(srfid.substring(srfid.length()-8,srfid.length()), 16) & 0x3FFFFF) > 0){
            useAppend4x0 = true;
        }else{
            useAppend4x0 = false;
        }
        // A 15-character input always takes append0x0, even when useAppend4x0 holds. The padded
        // srfid only decides which helper runs; the text shown is always built from s2.
        if(reparRFID){
            s = Tools.append0x0(s2);// 增加0x,显示结果输出防制模式
        }else if(useAppend4x0){
            s = Tools.append4x0(s2);
        }else{
            s = Tools.append0x0(s2);// 增加0x,显示结果输出防制模式
        }

        if (resultView != null) {
            // An empty or null format, or one without %s, shows the string unformatted.
            if (!TextUtils.isEmpty(resultFormat) && resultFormat.contains("%s")) {
                resultView.setText(String.format(resultFormat, s));
            } else {
                resultView.setText(s);
            }
        }
        if (resultHandler != null) {
            Message message = new Message();
            // Receivers see one message kind for every card format.
            message.what = RFID_RESULT_HANDLER_MESSAGE;
            // Receivers get the view when one is set and the string otherwise, so they must check
            // obj's type.
            message.obj = resultView != null ? resultView : s;
            resultHandler.sendMessage(message);
        }

    }
    /**
     * 返回的数据情况分析
     * @param data
     * @return
     */
    private static String interpretationOfReceivedData(byte[] data) {
        // rl is a 4-byte big-endian word for decode, and only its two low slots are ever filled,
        // so d2 lies between 0 and 65535 and is never negative.
        byte rl[] = new byte[4];
        byte b1=0,b2=0;
        int d2=0;
        String result = "";

        // Tries each start offset in turn and returns the first frame whose payload fits. Returns
        // null as soon as the 4-byte header at an offset would run past the end.
        for(int i=0; i<data.length; i++)
        {
            b1 = data[i];
            if((i+1)<data.length){
                b2 = data[i+1];
            }else{
                return null;
            }

            if((data[i]==b1)&&(data[i+1]==b2))
            {
                if(i+2<data.length){
                    // The byte at i+2 fills the lowest slot and the byte at i+3 the next, so the
                    // length is little-endian: 0x05 followed by 0x00 gives d2 = 5.
                    rl[3] = data[i+2];
                }else{
                    return null;
                }
                if(i+3<data.length){
                    rl[2] = data[i+3];
                }else{
                    return null;
                }
                d2 = decode(rl);
                byte dl[] = new byte[d2];
                // The bound counts d2+4 from position i, so it matches the copy range.
                if(data.length>=i+d2+4){
                    for(int j=0; j<d2; j++){
                        dl[j] = data[i+4+j];
                    }
                    // A zero length yields an empty string, which handleMessage treats as no frame
                    // and passes to the checksum decoder.
                    result = byteArrayToHex(dl);
                    return result;
                }
            }
        }
        return null;
    }

    private static int decode(byte b[])
    {
        int result=0;
        int byte1=0, byte2=0,byte3=0,byte4=0;

        // Each byte is masked with 0xFF before shifting so negative bytes don't sign-extend; {0,
        // 0, 0x01, 0x02} gives 258.
        byte1 = b[3]&0x00FF;
        byte2 = (b[2]&0x00FF)<<8;
        byte3 = (b[1]&0x00FF)<<16;
        byte4 = (b[0]&0x00FF)<<24;
        result = byte1|byte2|byte3|byte4;
        return result;
    }
    /**
     * 字节数组转十六进制字符串
     * @param bytes
     * @return
     */
    private static String byteArrayToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // For a byte, %02x prints the unsigned value as two lowercase digits, so -1 becomes
            // ff.
            stringBuilder.append(String.format("%02x", b));
        }
        return stringBuilder.toString();
    }

    /**
     * Publishes an already decoded string with the same view and message rules as showResult, but
     * without its padding or helper choice.
     */
    private void showResult2(String s) {

        if (resultView != null) {
            if (!TextUtils.isEmpty(resultFormat) && resultFormat.contains("%s")) {
                resultView.setText(String.format(resultFormat, s));
            } else {
                resultView.setText(s);
            }
        }
        if (resultHandler != null) {
            Message message = new Message();
            message.what = RFID_RESULT_HANDLER_MESSAGE;
            message.obj = resultView != null ? resultView : s;
            resultHandler.sendMessage(message);
        }
    }

    /**
     * RFID卡数据修复卡号
     * @param rfidLen
     * @param cardNo
     * @return
     */
    private String padWithZeros(int rfidLen, String cardNo){
        int k;
        StringBuilder newCardNo = new StringBuilder();
        // Prepends zeros until the length reaches rfidLen, so (15, "123") gives 000000000000123; a
        // cardNo of rfidLen or more characters is returned unchanged.
        for(k = 0;k<rfidLen-cardNo.length();k++){
            newCardNo.append(0);
        }
        newCardNo.append(cardNo);
        cardNo = newCardNo.toString();
        return cardNo;
    }
    @Override
    public void handleMessage(Message msg) {
        String mycode = "";
        String strRFID1 = "";
        String strRFID=null;
        super.handleMessage(msg);
        // Messages with any other what value are ignored after the base call.
        if (msg.what == RFID_RESULT_HANDLER_MESSAGE) {
            size = 0;
            // obj must be the byte[] posted by the reader thread; any other type throws
            // ClassCastException here.
            byte[] b = (byte[]) msg.obj;
            // A 30-byte buffer is read as hex text in the platform charset: characters 10 down to
            // 1 form the low part, and characters 13 down to 11 form the high part.
            if (b.length == 30){
                //获取到的数据的初步合并
                String temp = new String(b);
                // Reversing the characters turns least-significant-first digits into a normal hex
                // number. If character 1 is 'A' and the rest are '0', mycode is 000000000A, which
                // is 10 in decimal.
                mycode += temp.substring(10,11);
                mycode += temp.substring(9,10);
                mycode += temp.substring(8,9);
                mycode += temp.substring(7,8);
                mycode += temp.substring(6,7);
                mycode += temp.substring(5,6);
                mycode += temp.substring(4,5);
                mycode += temp.substring(3,4);
                mycode += temp.substring(2,3);
                mycode += temp.substring(1,2);
                //获取到的十进制数字
                mycode = Long.toString(Long.parseLong(mycode,16));
                //获取到数据的HEX形式卡号
                size = mycode.length();
                // Case n puts 12 − n zeros between the high and low parts, so the low part always
                // fills 12 digits. With high 100 hex (256) and low 10, the result is
                // 256000000000010, whose 15 characters set reparRFID. Ten hex digits can reach 13
                // decimal digits, which match no case and show nothing.
                switch (size) {
                    case 1:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"00000000000"+mycode;
                        showResult(strRFID);
                        break;
                    case 2:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"0000000000"+mycode;
                        showResult(strRFID);
                        break;
                    case 3:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"000000000"+mycode;
                        showResult(strRFID);
                        break;
                    case 4:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"00000000"+mycode;
                        showResult(strRFID);
                        break;
                    case 5:
                        // Only this case catches a NumberFormatException from the high digits,
                        // dropping the read without output; in the other cases the exception
                        // leaves handleMessage.
                        try{
                            strRFID1 += temp.substring(13,14);
                            strRFID1 += temp.substring(12,13);
                            strRFID1 += temp.substring(11,12);
                            strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                            strRFID = strRFID1+"0000000"+mycode;
                            showResult(strRFID);
                        }catch (NumberFormatException e) {
                            ;
                        }

                        break;
                    case 6:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"000000"+mycode;
                        showResult(strRFID);
                        break;
                    case 7:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"00000"+mycode;
                        showResult(strRFID);
                        break;
                    case 8:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"0000"+mycode;
                        showResult(strRFID);
                        break;
                    case 9:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"000"+mycode;
                        showResult(strRFID);
                        break;
                    case 10:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"00"+mycode;
                        showResult(strRFID);
                        break;
                    case 11:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+"0"+mycode;
                        showResult(strRFID);
                        break;
                    case 12:
                        strRFID1 += temp.substring(13,14);
                        strRFID1 += temp.substring(12,13);
                        strRFID1 += temp.substring(11,12);
                        strRFID1 = Long.toString(Long.parseLong(strRFID1,16));
                        strRFID = strRFID1+mycode;
                        showResult(strRFID);
                        break;

                }
            }else {

                // Any other length is first tried as a length-prefixed frame; a non-empty payload
                // is shown upper-cased and ends handling.
                mycode = interpretationOfReceivedData(b);
                if (!StringUtils.isEmpty(mycode)) {
                    showResult2(mycode.toUpperCase());
                    return;
                } else {

                    // Fallback text frame: characters 1 to 10 are five hex byte pairs whose XOR
                    // must equal the raw byte at index 11. Pairs 01 02 03 04 05 XOR to 1, so b[11]
                    // must be 1.
                    String mcode = new String(b);
                    try {
                        count0 = Integer.parseInt(mcode.substring(1, 3), 16);
                        count1 = Integer.parseInt(mcode.substring(3, 5), 16);
                        count2 = Integer.parseInt(mcode.substring(5, 7), 16);
                        count3 = Integer.parseInt(mcode.substring(7, 9), 16);
                        count4 = Integer.parseInt(mcode.substring(9, 11), 16);
                        count5 = count0 ^ count1 ^ count2 ^ count3 ^ count4;

                        byte[] data = new byte[4];
                        data[0] = (byte) (count5 & 0x000000FF);

                        // On a match, the text without its first character and last two characters
                        // is shown; on a mismatch, the read is dropped without output.
                        if (data[0] == b[11]) {
                            showResult2(mcode.substring(1, mcode.length() - 2).toUpperCase());
                        }

                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        // Buffers too short for the indexes above or holding non-hex text end
                        // here; the read is logged and dropped.
                        Log.e("NumberFormatException", "NumberFormatException");
                    }
                }
            }
        }
    }
}
