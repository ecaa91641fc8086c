/*
 * Builds zero-padded numeric code strings by adding an intensity-based offset to a code.
 */
package fendania.btcontrollereditor;

public class Padding {
    static String Pad0(int iLength, int iCode, int iIntensity) {
        String strCode;
        int iCount = 0;
        try {
            iCode = iCode + PadStrength(iIntensity);
            strCode = iCode + ""; //convert the combined code to a string
            // Adds at most six leading zeros; Pad0(4, 5, 1) adds PadStrength(1) = 6 to get 11,
            // then pads it to "0011".
            while (strCode.length() < iLength && iCount < 6) {
                strCode = "0" + strCode;
                iCount++;
            }
        } catch (Exception ex) {
            Tools.stat("Pad0", "Error occurred[" + iCount + ": " + ex.getMessage());
            strCode = "0000";
        }
        return strCode;
    }

    static int PadStrength(int iNum)
    {
        if (iNum < 0 )
            iNum = iNum * -1;
        //percent of 64 (etc 70%)
        iNum = (iNum * 64) / 10;
        return iNum;
    }
}
