/*
 * Holds the layout of a controller as static shared state: a list of tiles with a separate
 * counter, placement and scale for two d-pad joysticks, and the keycodes each joystick direction
 * sends. AddTile and ClearTiles keep tiles and iTileCount in step, and GetTile uses the counter as
 * its bound. SetDpad1 and SetDpad2 record a d-pad's geometry and mark it as present, and the two
 * reset methods restore the default direction codes. Every member is static, so all callers share
 * one layout.
 */
package fendania.btcontrollereditor;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class Inputer {
    public static final int DISPATCH_KEY_FROM_IME = 1011;
    protected static boolean bJoystick1;
    public static boolean bJoystick2;
    public static boolean bJoystick2TileExists;
    protected static String sControllerName;
    protected static String sControllerImageFilename;
    public static int iTileCount = 0;
    public static List<Class_Tile> tiles = new ArrayList<Class_Tile>();
    public static boolean bEditExisting = false;

    public static float dpad_xpos = 0;
    public static float dpad2_xpos = 0;
    public static float dpad_ypos = 0;
    public static float dpad2_ypos = 0;
    public static float dpad_xscale = 0;
    public static float dpad2_xscale = 0;
    public static float dpad_yscale = 0;
    public static float dpad2_yscale = 0;
    public static boolean bJoystick1TileExists = false;

    /**
     * Screen size stored with the controller layout. The AddTile parameters with the same names
     * shadow these fields, so AddTile neither reads nor sets them.
     */
    public static float xmlScreenWidth = 0;
    public static float xmlScreenHeight = 0;

    /**
     * Custom per-direction codes for the first joystick, paired below with the standard Android
     * d-pad keycodes; ResetJoystickCodes restores exactly these starting values.
     */
    public static int iJoyUpKeycode = 600;
    public static int iJoyDownKeycode = 700;
    public static int iJoyLeftKeycode = 800;
    public static int iJoyRightKeycode = 900;
    public static int iJoyUpKeycodeStandard = KeyEvent.KEYCODE_DPAD_UP;
    public static int iJoyDownKeycodeStandard = KeyEvent.KEYCODE_DPAD_DOWN;
    public static int iJoyLeftKeycodeStandard = KeyEvent.KEYCODE_DPAD_LEFT;
    public static int iJoyRightKeycodeStandard = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static String cJoyUpKeycodeStandard = "\ufffd";
    public static String cJoyDownKeycodeStandard = "\ufffd";
    public static String cJoyLeftKeycodeStandard = "\ufffd";
    public static String cJoyRightKeycodeStandard = "\ufffd";

    /**
     * The second joystick uses a separate block of custom codes, paired with the digit keycodes 0
     * to 3.
     */
    public static int iJoy2UpKeycode = 1000;
    public static int iJoy2DownKeycode = 1100;
    public static int iJoy2LeftKeycode = 1200;
    public static int iJoy2RightKeycode = 1300;
    public static int iJoy2UpKeycodeStandard = KeyEvent.KEYCODE_0;
    public static int iJoy2DownKeycodeStandard = KeyEvent.KEYCODE_1;
    public static int iJoy2LeftKeycodeStandard = KeyEvent.KEYCODE_2;
    public static int iJoy2RightKeycodeStandard = KeyEvent.KEYCODE_3;
    public static String cJoy2UpKeycodeStandard = "b";
    public static String cJoy2DownKeycodeStandard = "c";
    public static String cJoy2LeftKeycodeStandard = "d";
    public static String cJoy2RightKeycodeStandard = "e";

    /**
     * Restores the first joystick's integer codes to their declared starting values; the
     * c*KeycodeStandard strings are left unchanged.
     */
    public static void ResetJoystickCodes()
    {
        iJoyUpKeycode = 600;
        iJoyDownKeycode = 700;
        iJoyLeftKeycode = 800;
        iJoyRightKeycode = 900;
        iJoyUpKeycodeStandard = KeyEvent.KEYCODE_DPAD_UP;
        iJoyDownKeycodeStandard = KeyEvent.KEYCODE_DPAD_DOWN;
        iJoyLeftKeycodeStandard = KeyEvent.KEYCODE_DPAD_LEFT;
        iJoyRightKeycodeStandard = KeyEvent.KEYCODE_DPAD_RIGHT;
    }
    /**
     * Does for the second joystick's integer fields what ResetJoystickCodes does for the first.
     */
    public static void ResetJoystickCodes2()
    {
        iJoy2UpKeycode = 1000;
        iJoy2DownKeycode = 1100;
        iJoy2LeftKeycode = 1200;
        iJoy2RightKeycode = 1300;
        iJoy2UpKeycodeStandard = KeyEvent.KEYCODE_0;
        iJoy2DownKeycodeStandard = KeyEvent.KEYCODE_1;
        iJoy2LeftKeycodeStandard = KeyEvent.KEYCODE_2;
        iJoy2RightKeycodeStandard = KeyEvent.KEYCODE_3;
    }


    /**
     * Builds a Class_Tile from its position and scale plus the stored and current screen sizes,
     * appends it and increments iTileCount. Adding to tiles directly would leave the counter
     * behind, and GetTile would then hide the extra tiles.
     */
    public static void AddTile(int iKeycode, float fxpos, float fypos, float fxscale, float fyscale, float xmlScreenWidth, float xmlScreenHeight, int ScreenWidth, int ScreenHeight)
    {
        Class_Tile t = new Class_Tile(iKeycode, fxpos, fypos, fxscale, fyscale, xmlScreenWidth, xmlScreenHeight, ScreenWidth, ScreenHeight);
        tiles.add(t);
        iTileCount += 1;
    }

    /**
     * Returns null for any position at or past iTileCount; with 3 tiles, position 3 gives null. A
     * negative position reaches tiles.get and throws IndexOutOfBoundsException.
     */
    public static Class_Tile GetTile(int iPosition) {
        if (iTileCount > iPosition)
            return tiles.get(iPosition);
        else
            return null;
    }

    /**
     * Empties the list and zeroes the counter together, so GetTile cannot return stale tiles.
     */
    public static void ClearTiles()
    {
        tiles.clear();
        iTileCount = 0;
    }

    public static void SetDpad1(int dpad_typeID, float dpad_x_pos, float dpad_y_pos, float dpad_x_scale, float dpad_y_scale)
    {
        // Any nonzero type ID enables the joystick. The TileExists flag is set even for type 0, so
        // it records that a d-pad entry was set, not that the d-pad is enabled.
        bJoystick1 = dpad_typeID != 0;
        dpad_xpos = dpad_x_pos;
        dpad_ypos = dpad_y_pos;
        dpad_xscale = dpad_x_scale;
        dpad_yscale = dpad_y_scale;
        bJoystick1TileExists = true;
    }

    public static void SetDpad2(int dpad_typeID, float dpad_x_pos, float dpad_y_pos, float dpad_x_scale, float dpad_y_scale)
    {
        bJoystick2 = dpad_typeID != 0;
        dpad2_xpos = dpad_x_pos;
        dpad2_ypos = dpad_y_pos;
        dpad2_xscale = dpad_x_scale;
        dpad2_yscale = dpad_y_scale;
        bJoystick2TileExists = true;
    }
}
