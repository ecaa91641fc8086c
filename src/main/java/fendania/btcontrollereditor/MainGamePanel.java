/*
 * Edits an on-screen controller layout: a full-screen controller image with draggable, resizable
 * key tiles and up to two joystick tiles on top, and a bottom bar of buttons. The constructor
 * loads bitmaps and tiles, surfaceCreated starts a fresh MainThread on the holder, and render
 * draws a frame onto whatever canvas it is handed. onTouchEvent turns a down, move and up sequence
 * into a bar action or a drag or resize of one tile, and a double tap opens a dialog that edits
 * key codes, scale or deletion. SaveController writes an XML file that LoadExistingXMLTiles reads
 * back, and shared state such as joystick flags and codes lives in static fields of Inputer.
 */
package fendania.btcontrollereditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A SurfaceView that draws the layout and also handles input and dialogs for it; the context
 * handed in is cast to Activity throughout, so it must be one.
 */
@SuppressLint("ViewConstructor") public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback{

	private static final String TAG = MainGamePanel.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult when the key code picker is opened from a tile
	 * dialog.
	 */
	private static final int KEYCODE_SELECT = 1336;
	/**
	 * Double-tap memory is static, so it is shared by every panel instance: the time of the last
	 * recorded tap, or 0 just after a double tap was reported.
	 */
	private static long lprevTimeMillis = 0;
	/**
	 * Window in milliseconds within which a second tap on the same target counts as a double tap.
	 */
	private static long DOUBLETAPTIME = 700;
	/**
	 * Position and target id of the last recorded tap; the id is a float but is compared with the
	 * int ids, where -1 stands for either joystick tile.
	 */
	private static float fPrevX = 0, fPrevY = 0, iPrevID = -1;
	/**
	 * Largest distance in pixels, on each axis separately, between two taps of a double tap.
	 */
	private static float DOUBLETAPDIST = 50;
	/**
	 * Spinner of the most recently opened tile dialog; null until ShowTileMenu runs, and
	 * setKeycodeResult writes into it.
	 */
	private Spinner spKeys;
	private MainThread thread;
	/**
	 * Key tiles in draw order, later ones on top; every method that grows, shrinks or replaces
	 * this array sets iTileCount to its new length at the same time.
	 */
	private Class_Square square[];
	/**
	 * Number of tiles; its starting value is how many blank tiles LoadTiles makes for a new
	 * controller.
	 */
	private int iTileCount = 4;
	/**
	 * Result of handleActionDown for the current down: 0 for a miss, 1 starts a drag and 2 starts
	 * a resize, as the touch handler uses it; reset to 0 after each down.
	 */
	private int iTouchFound = 0;
	/**
	 * Index of the tile held by the finger; reset to 0 on every up, so moves read square[0] when
	 * no tile is held.
	 */
	private int iSquareTouched = 0;
	private boolean bResize=false;
	/**
	 * Tile colours: blue for an unmapped tile, green for a mapped one, red while pressed and white
	 * while being dragged.
	 */
	private Bitmap bmRed,bmGreen,bmBlue,bmWhite, bmJoystickButton, bmCEdit, bmPlus, bmController, bmJoystick;
	private boolean bJoystick1Touched=false, bJoystick2Touched=false;
	/**
	 * Becomes true once any tile has a key code; the settings Save refuses to write while it is
	 * false.
	 */
	boolean bOkToSave=false;
	/**
	 * Start index for the auto-assign scan; it stays 1, so entry 0 of the key code array is never
	 * handed out by Assign.
	 */
	int iPrevUnusedCodePos=1;
	/**
	 * Tile index the open tile dialog works on; its listeners read this field rather than the
	 * parameter.
	 */
	private int gClickedSquareId = 0;
	/**
	 * Joystick tiles; null when that joystick is absent, and drawn and hit-tested only when
	 * non-null.
	 */
	private Class_Square joystickTile1, joystickTile2;
	/**
	 * Drag offset between tile origin and finger, and the previous pointer position used to turn a
	 * move into a scale change.
	 */
	private float xdiff=0, ydiff=0, prevx=0, prevy=0, xoffset=0, yoffset=0;
	/**
	 * Screen size given to the constructor; the defaults are overwritten there and never updated
	 * by surfaceChanged.
	 */
	private int width=480,height=800;
	/**
	 * Scale for new or reset tiles; the constructor converts it once through
	 * Tools.ApplyReverseRatioXFloat using the width.
	 */
	private float INITIALSCALE=3;
	/**
	 * Marks which bottom-bar slot took the last down, so the up can run that slot's action.
	 */
	boolean bPlusDown=false, bSettingsDown = false,bJoystick1ButtonDown=false, bJoystick2ButtonDown=false;
	float fDpiscale = 1;
	/**
	 * Key code values as strings; a spinner position indexes this array, and each entry is parsed
	 * with Integer.parseInt.
	 */
	String[] sKeyCodesArray;
	int iNextUnusedKey=1;
	Context context;
	
	/**
	 * Order matters: width and height are set before INITIALSCALE and LoadBitmaps use them, the
	 * bitmaps exist before LoadTiles builds tiles from them, and sKeyCodesArray is loaded before
	 * LoadTiles looks up spinner positions.
	 */
	public MainGamePanel(Context _context,int _width,int _height) {
		super(_context);
		// Registers this panel for surfaceCreated, surfaceChanged and surfaceDestroyed.
		getHolder().addCallback(this);
		Tools.stat("MaingGamePanel", "MainGamePanel constructor: w=" + _width + ", h=" + _height);
		this.context = _context;
		this.width=_width;
		this.height=_height;
		INITIALSCALE = Tools.ApplyReverseRatioXFloat(INITIALSCALE, width);
		LoadBitmaps();
		sKeyCodesArray = getResources().getStringArray(R.array.aKeyCodesvalues);
		LoadTiles(Inputer.sControllerName);
		// Gives thread a value before any surface exists, so onBackPressed and SaveController can
		// call setRunning on it; surfaceCreated replaces it with the thread it actually starts.
		thread = new MainThread(getHolder(), this);
		// Focus is requested so key events, including back, reach onKeyDown.
		setFocusable(true);
        setFocusableInTouchMode(true);
		requestFocus();
	}
	
	
	/**
	 * On any SDK level the first back press, not an auto-repeat, opens the save dialog and is
	 * consumed; every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( Tools.SDK < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
        	onBackPressed();
			return true;
        }else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
        	onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * For a new controller builds iTileCount blank blue tiles at the screen centre, plus joystick
	 * tiles chosen by Inputer flags; for an existing one delegates to LoadExistingXMLTiles, which
	 * also sets the tile count.
	 */
	private void LoadTiles(String sControllerName)
	{
		Tools.stat("LoadTiles", "Loading tiles for: " + sControllerName);
		if(Inputer.bEditExisting == false)
		{
			Tools.stat("LoadTiles", "New controller, adding 4 tiles");
			// Keeps at least one tile, since the touch handlers index square[iSquareTouched]
			// whenever iTileCount is positive.
			if(iTileCount==0)iTileCount=1;
			square= new Class_Square[iTileCount];
			
			for(int i=0;i<iTileCount;i++)
			{
				square[i]=new Class_Square(bmBlue,this.width/2,this.height/2);
				square[i].setScale(INITIALSCALE,INITIALSCALE);
			}
			
			// A requested joystick gets a tile at (100, 150); the TileExists flag decides whether
			// render shows the bar button for adding it.
			if(Inputer.bJoystick1)
			{
				joystickTile1 = new Class_Square(bmJoystick, 100, 150);
				joystickTile1.setScale(INITIALSCALE,INITIALSCALE);
				Inputer.bJoystick1TileExists = true;
			}else{
				Inputer.bJoystick1TileExists = false;
			}
			if(Inputer.bJoystick2)
			{
				joystickTile2 = new Class_Square(bmJoystick, 100, 150);
				joystickTile2.setScale(INITIALSCALE,INITIALSCALE);
				Inputer.bJoystick2TileExists = true;
			}else{
				Inputer.bJoystick2TileExists = false;
			}
		}else{
			Tools.stat("LoadTiles", "Loading pre-existing tiles: " + sControllerName);
			LoadExistingXMLTiles(sControllerName);
		}
		
		
		return;
	}
	
	/**
	 * Reads the whole file into a string, parses it, loads tiles into Inputer and rebuilds the
	 * joystick tiles, then builds square from Inputer.tiles. That last step runs even when reading
	 * or parsing failed, on whatever the Inputer reset left.
	 */
	private void LoadExistingXMLTiles(String sfnControllerNameWithExt)
	{
		// Accepts a name with or without the extension: "pad" and "pad.xml" both open "pad.xml".
		if( sfnControllerNameWithExt.endsWith(".xml") == false )
		{
			sfnControllerNameWithExt += ".xml";
		}
		
		InputStream instream = null;
		boolean bCompletedXmlRead = false;
		String sXmltext = "", line="";
		// Inputer is reset before any reading, so tiles and joystick codes of a previously edited
		// controller do not leak into this one.
		Inputer.ClearTiles();
		Inputer.ResetJoystickCodes();
		Inputer.ResetJoystickCodes2();
		
		try {
			// A missing file only prints a stack trace and leaves instream null, which skips the
			// read below.
			FileInputStream fXMLFile = new FileInputStream(Tools.strBTControllerDir + sfnControllerNameWithExt);
			instream=fXMLFile;
		} catch (FileNotFoundException e1) {	
			e1.printStackTrace();
		}
		
		if (instream != null)
		{
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader,8192);
			
			try{
				while (( line = buffreader.readLine()) != null) 
				{
					// The lines are joined back with "\n" because readLine strips line endings.
					sXmltext += line + "\n";
				}
				// Set only after the loop reaches end of file, so an I/O error mid-read skips
				// parsing entirely.
				bCompletedXmlRead = true;
				instream.close();
			} catch (IOException e) {   
				e.printStackTrace();
			}
			
		}
		
		
		if(bCompletedXmlRead == true)
		{
			Document dControllerXML = XMLfromString(sXmltext);
			
			if( dControllerXML != null)
			{
				NodeList nodes = dControllerXML.getElementsByTagName("btcontroller");
				
				try{
					// Needs a btcontroller element with both size attributes; a missing element or
					// attribute throws and lands in the catch that shows the loading toast.
					float xmlScreenWidth = Float.parseFloat(nodes.item(0).getAttributes().getNamedItem("screen_width").getNodeValue());
					float xmlScreenHeight = Float.parseFloat(nodes.item(0).getAttributes().getNamedItem("screen_height").getNodeValue());
					// Ratio of current to saved screen size, applied below to the joystick tiles
					// only; key tiles get both sizes passed to Inputer.AddTile instead. With a
					// saved width of 480 and a current one of 720 the ratio is 1.5.
					float fRatioX = width / xmlScreenWidth;
					float fRatioY = height / xmlScreenHeight;
					nodes = dControllerXML.getElementsByTagName("tile");
					// Count of tile elements; it is replaced below by Inputer.iTileCount when
					// square is rebuilt.
					iTileCount = nodes.getLength();
									
					for(int i=0;i<iTileCount;i++)
					{
						// Each tile needs all five attributes; the first one missing or unparsable
						// throws out of the loop, keeping the tiles already added.
						int iKeycode = Integer.parseInt( nodes.item(i).getAttributes().getNamedItem("keycode").getNodeValue() );
						float fxpos = Float.parseFloat( nodes.item(i).getAttributes().getNamedItem("x_position").getNodeValue() );
						float fypos = Float.parseFloat( nodes.item(i).getAttributes().getNamedItem("y_position").getNodeValue() );
						float fxscale = Float.parseFloat( nodes.item(i).getAttributes().getNamedItem("x_scale").getNodeValue() );
						float fyscale = Float.parseFloat( nodes.item(i).getAttributes().getNamedItem("y_scale").getNodeValue() );
						Inputer.AddTile(iKeycode, fxpos,fypos,fxscale,fyscale,xmlScreenWidth,xmlScreenHeight,width,height);
						
					}
					
					
					// Only the first dpad element is used.
					NodeList dpad_node = dControllerXML.getElementsByTagName("dpad");
					if(dpad_node.getLength() > 0)
					{
						int dpad_x_pos = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("x_position").getNodeValue());
						int dpad_y_pos = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("y_position").getNodeValue());
						float dpad_x_scale = Float.parseFloat(dpad_node.item(0).getAttributes().getNamedItem("x_scale").getNodeValue());
						float dpad_y_scale = Float.parseFloat(dpad_node.item(0).getAttributes().getNamedItem("y_scale").getNodeValue());
						dpad_node.item(0).getAttributes().getNamedItem("type");
						
						// The codes have their own try so a file without them still loads the
						// joystick tile, keeping whatever values the Inputer reset set.
						try{
							int intJoyUpKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("up_keycode").getNodeValue() );
							int intJoyDownKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("down_keycode").getNodeValue() );
							int intJoyLeftKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("left_keycode").getNodeValue() );
							int intJoyRightKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("right_keycode").getNodeValue() );
							Inputer.iJoyUpKeycode = intJoyUpKeycode;
							Inputer.iJoyDownKeycode = intJoyDownKeycode;
							Inputer.iJoyLeftKeycode = intJoyLeftKeycode;
							Inputer.iJoyRightKeycode = intJoyRightKeycode;
						}catch(Exception ex) 	{
							Log.e("ProcessTiles","Error parsing J keycodes");
						}
						
						try{
							int intJoyUpKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("up_std_keycode").getNodeValue() );
							int intJoyDownKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("down_std_keycode").getNodeValue() );
							int intJoyLeftKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("left_std_keycode").getNodeValue() );
							int intJoyRightKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("right_std_keycode").getNodeValue() );
							Inputer.iJoyUpKeycodeStandard = intJoyUpKeycodeStandard;
							Inputer.iJoyDownKeycodeStandard = intJoyDownKeycodeStandard;
							Inputer.iJoyLeftKeycodeStandard = intJoyLeftKeycodeStandard;
							Inputer.iJoyRightKeycodeStandard = intJoyRightKeycodeStandard;
						}catch(Exception ex) 	{
							Log.e("ProcessTiles","Error parsing J std keycodes");
						}
						
						
						
						// Compound assignment on the int positions narrows the product back to
						// int: a saved x of 101 with ratio 1.5 gives 151.5, stored as 151.
						dpad_x_scale *= fRatioX;
						dpad_y_scale *= fRatioY;
						dpad_x_pos *= fRatioX;
						dpad_y_pos *= fRatioY;
						joystickTile1 = new Class_Square(bmJoystick, dpad_x_pos, dpad_y_pos);
						joystickTile1.setScale(dpad_x_scale,dpad_y_scale);
						// Both flags are set so render hides the add-joystick button and
						// SaveController writes this element again.
						Inputer.bJoystick1 = true;
						Inputer.bJoystick1TileExists = true;
					}else{
						// Without a dpad element both flags are cleared, so the bar offers the
						// add-joystick button.
						Inputer.bJoystick1 = false;
						Inputer.bJoystick1TileExists = false;
					}
					
					// Same handling as dpad above, but the codes go into the Joy2 fields of
					// Inputer and the result into joystickTile2.
					NodeList dpad2_node = dControllerXML.getElementsByTagName("dpad2");
					if(dpad2_node.getLength() > 0)
					{
						int dpad2_x_pos = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("x_position").getNodeValue());
						int dpad2_y_pos = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("y_position").getNodeValue());
						float dpad2_x_scale = Float.parseFloat(dpad2_node.item(0).getAttributes().getNamedItem("x_scale").getNodeValue());
						float dpad2_y_scale = Float.parseFloat(dpad2_node.item(0).getAttributes().getNamedItem("y_scale").getNodeValue());
						dpad2_node.item(0).getAttributes().getNamedItem("type");
						
						try{
							int intJoyUpKeycode = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("up_keycode").getNodeValue() );
							int intJoyDownKeycode = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("down_keycode").getNodeValue() );
							int intJoyLeftKeycode = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("left_keycode").getNodeValue() );
							int intJoyRightKeycode = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("right_keycode").getNodeValue() );
							Inputer.iJoy2UpKeycode = intJoyUpKeycode;
							Inputer.iJoy2DownKeycode = intJoyDownKeycode;
							Inputer.iJoy2LeftKeycode = intJoyLeftKeycode;
							Inputer.iJoy2RightKeycode = intJoyRightKeycode;
						}catch(Exception ex) 	{
							Log.e("ProcessTiles","Error parsing J keycodes");
						}
						
						try{
							int intJoyUpKeycodeStandard = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("up_std_keycode").getNodeValue() );
							int intJoyDownKeycodeStandard = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("down_std_keycode").getNodeValue() );
							int intJoyLeftKeycodeStandard = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("left_std_keycode").getNodeValue() );
							int intJoyRightKeycodeStandard = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("right_std_keycode").getNodeValue() );
							Inputer.iJoy2UpKeycodeStandard = intJoyUpKeycodeStandard;
							Inputer.iJoy2DownKeycodeStandard = intJoyDownKeycodeStandard;
							Inputer.iJoy2LeftKeycodeStandard = intJoyLeftKeycodeStandard;
							Inputer.iJoy2RightKeycodeStandard = intJoyRightKeycodeStandard;
						}catch(Exception ex) 	{
							Log.e("ProcessTiles","Error parsing J std keycodes");
						}
						
						
						dpad2_x_scale *= fRatioX;
						dpad2_y_scale *= fRatioY;
						dpad2_x_pos *= fRatioX;
						dpad2_y_pos *= fRatioY;
						joystickTile2 = new Class_Square(bmJoystick, dpad2_x_pos, dpad2_y_pos);
						joystickTile2.setScale(dpad2_x_scale,dpad2_y_scale);
						Inputer.bJoystick2 = true;
						Inputer.bJoystick2TileExists = true;
					}else{
						Inputer.bJoystick2 = false;
						Inputer.bJoystick2TileExists = false;
					}
					
					
				}catch(Exception ex){
					// Any failure inside the block ends loading here with a toast; tiles and
					// joysticks read before the failure stay.
					Toast.makeText(context, getResources().getString(R.string.error_while_loading_controller), Toast.LENGTH_LONG).show();
					Tools.stat("MainGamePanel", "error: " + ex.getMessage());
				}
			}else{
				// Reached when XMLfromString returned null, for example for a file with a DOCTYPE
				// or malformed markup.
				Toast.makeText(context, getResources().getString(R.string.error_while_loading_controller_tiles), Toast.LENGTH_LONG).show();
			}
			
		}
		
		
		
		
		
		// The tile count comes from Inputer, not from the number of tile elements in the file.
		square= new Class_Square[Inputer.iTileCount];
		iTileCount = Inputer.iTileCount;
		int iPos = 0;
		
		
		for(int i=0;i<Inputer.iTileCount;i++)
		{
			Class_Tile tTmp = Inputer.tiles.get(i);
			
			
			// Codes 0 and -1 mean unmapped and give a blue tile; any other code gives a green
			// completed tile and enables saving.
			if(tTmp.iKeycode == 0 || tTmp.iKeycode == -1 )
			{
				square[i]=new Class_Square(bmBlue,this.width/2,this.height/2);
				square[i].iColor=Color.BLUE;
			}else{
				square[i]=new Class_Square(bmGreen,this.width/2,this.height/2);
				square[i].iColor=Color.GREEN;
				square[i].bCompleted=true;
				this.bOkToSave = true;
			}
			
			iPos = 0;

			// Finds the spinner position of the tile's code; a code not in the array leaves
			// position 0. If the code equals the value at index 5, the position is 5.
			for(int j=0;j<sKeyCodesArray.length;j++)
			{
				if(tTmp.iKeycode == Integer.parseInt(sKeyCodesArray[j]) )
				{
					iPos = j;
					break;
				}
				
			}
			
			square[i].setScale(tTmp.fxscale,tTmp.fyscale);
			square[i].setKeyCode(tTmp.iKeycode,iPos);
			// Positions are truncated to whole pixels by the int cast.
			square[i].setX((int)tTmp.fxpos);
			square[i].setY((int)tTmp.fypos);
		}
	}
	
	/**
	 * Parses a whole XML string into a DOM Document, returning null on configuration, structure or
	 * I/O failures; any other exception is logged and doc stays null as well.
	 */
	public Document XMLfromString(String xml){

		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// Refuse DOCTYPE declarations so external entities are never resolved
		try {
			// If the parser does not support this feature, the error is logged and parsing goes
			// ahead without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			Log.e("XMLParser", "Feature not supported: " + e.getMessage());
		}

		try {

			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is); 

		} catch (ParserConfigurationException e) {
			System.out.println("XML parse error: " + e.getMessage());
			return null;
		} catch (SAXException e) {
			System.out.println("Wrong XML file structure: " + e.getMessage());
			return null;
		} catch (IOException e) {
			System.out.println("I/O exeption: " + e.getMessage());
			return null;
		}catch(Exception e){
			Log.e("XMLParser","Doc: e: " + e.getMessage().toString());
		}
		return doc;
	}
	 
	/**
	 * Runs in the constructor and again on each surfaceCreated, so every field is reassigned with
	 * a new bitmap each time.
	 */
	private void LoadBitmaps()
	{
		try{
			Tools.stat("LoadBitmaps", "Loading tile bm's");
			bmBlue=BitmapFactory.decodeResource(getResources(), R.drawable.blue_square);
			bmRed=BitmapFactory.decodeResource(getResources(), R.drawable.red_square);
			bmWhite=BitmapFactory.decodeResource(getResources(), R.drawable.white_square);
			bmGreen=BitmapFactory.decodeResource(getResources(), R.drawable.green_square);
			bmJoystick = BitmapFactory.decodeResource(getResources(), R.drawable.joystick_square);
			
			// The controller picture is decoded with 800 by 480 passed as the size bounds; when it
			// cannot be decoded a built-in error image is used in its place.
			bmController = BitmapTools.decodeSampledBitmap(Tools.strBTControllerDir + Inputer.sControllerImageFilename, 800, 480);
			Tools.stat("LoadBitmaps", "Loading controller bm: " + Environment.getExternalStorageDirectory() + "/btcontroller/" + Inputer.sControllerImageFilename);
			if(bmController==null)
			{
				bmController = BitmapTools.decodeSampledResourceBitmap(getResources(), R.drawable.errorcontroller, 800, 480);
			}else{
				Matrix matrix = new Matrix();
				// Stretches the picture to exactly fill the screen: a 400 by 240 image on a 480 by
				// 800 screen is scaled 1.2 across and about 3.33 down.
				matrix.postScale((float)width / (float)bmController.getWidth(), (float)height / (float)bmController.getHeight());
				bmController = Bitmap.createBitmap(bmController, 0, 0, bmController.getWidth(), bmController.getHeight(), matrix, true);
			}
			
			Tools.stat("LoadBitmaps", "Loading screen settings bm's");
			bmPlus = BitmapFactory.decodeResource(getResources(), R.drawable.plusbutton);
			bmJoystickButton = BitmapFactory.decodeResource(getResources(), R.drawable.joystickbutton);
			bmCEdit = BitmapFactory.decodeResource(getResources(), R.drawable.cedit_settingsbutton);
		}catch(Exception ex)
		{
			// An exception part way leaves the bitmaps after it as they were, null on the first
			// call; render catches the resulting failures.
			Tools.stat("MainGamePanel", "Error in getbitmaps(): " + ex.getMessage());
		}
	}
	
	/**
	 * Shows the save, discard or cancel dialog. Discard stops the drawing thread and finishes the
	 * activity; save writes only mapped tiles and finishes only when the write succeeded.
	 */
	public void onBackPressed ()
	{
		AlertDialog.Builder builderWarning = new AlertDialog.Builder(context);
		builderWarning.setCancelable(true);
        builderWarning.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_controller_save,null));
        final AlertDialog dialogWarning =builderWarning.create();
        dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWarning.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogWarning.show();
        
        // The buttons are looked up after show(), once the dialog's layout has been installed.
        Button btnSaveDiscard = (Button) dialogWarning.findViewById(R.id.btnSaveDiscard);
        Button btnSaveCancel = (Button) dialogWarning.findViewById(R.id.btnSaveCancel);
        Button btnSaveSave = (Button) dialogWarning.findViewById(R.id.btnSaveSave);
        
        // OnClickListener here resolves to View.OnClickListener, a member type this class inherits
        // through SurfaceView.
        btnSaveDiscard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogWarning.dismiss();
				thread.setRunning(false);
				((Activity) context).finish();
			}
		});
        
        btnSaveCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogWarning.dismiss();
			}
		});
        
        btnSaveSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogWarning.dismiss();
				// When the write fails, SaveController has already shown a toast and the builder
				// stays open with the thread still running.
				if (!SaveController(false)) return;
				thread.setRunning(false);
				((Activity) context).finish();
			}
		});
	}
	
	/**
	 * Format and size changes are ignored; the layout keeps the width and height given to the
	 * constructor.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Tools.stat("MainGamePanel", "surfaceCreated");
		Tools.stat("MainGamePanel", "Thread state: " + thread.getState());
		// The screen's bitmaps are loaded again each time the surface comes back. The tiles are
		// kept while the builder is only left for a while, so unsaved edits stay.
		LoadBitmaps();
		// The key code array is read again, as LoadTiles and the dialogs index it.
		sKeyCodesArray = getResources().getStringArray(R.array.aKeyCodesvalues);
		// square is null only after surfaceDestroyed freed it while finishing, so this rebuild
		// happens only then.
		if (square == null) LoadTiles(Inputer.sControllerName);
		// A Java thread cannot be started twice, so each new surface gets a new MainThread.
		thread = new MainThread(getHolder(), this);
		Tools.stat("MainGamePanel", "starting thread");
		thread.setRunning(true);
		thread.start();
	}

	/**
	 * Stops the drawing thread and waits for it before the surface goes away, so render never
	 * draws on a released surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Tools.stat("surfaceDestroyed", "Surface is being destroyed");
		boolean retry = true;
		// join is retried until it returns without interruption; the 200 ms sleep follows every
		// attempt, the successful one included.
		while(retry) {
			try {
				Tools.stat("surfaceDestroyed", "trying to kill game thread");
				thread.setRunning(false);
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				Log.e("surfaceDestroyed", e.getMessage().toString());
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} 
		Tools.stat(TAG, "Thread was shut down cleanly");
		// Leaving the builder for a while (another app, the keycode picker) keeps the tiles and
		// the bitmaps they draw with; they are released once the builder finishes.
		if (!((Activity) context).isFinishing()) return;
		
		Tools.stat(TAG, "Cleaning up bitmaps");
		if(bmBlue != null) bmBlue.recycle();
		if(bmRed != null) bmRed.recycle();
		if(bmWhite != null) bmWhite.recycle();
		if(bmGreen != null) bmGreen.recycle();
		if(bmController != null) bmController.recycle();
		if(bmPlus != null) bmPlus.recycle();
		if(bmCEdit != null) bmCEdit.recycle();
		if(bmJoystickButton != null) bmJoystickButton.recycle();
		
		// Each tile is destroyed and the array dropped, which makes the next surfaceCreated call
		// LoadTiles again.
		if(square != null)
		{
			for(int i=0;i<square.length;i++)
			{
				square[i].destroy();
				square[i]=null;
			}
		}
	
		
		square=null;
		
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try{
			// A down first checks the bar slots, then joystick 1, then joystick 2, then tiles from
			// last to first. Joystick tiles are drawn after the tiles and higher tile indexes over
			// lower ones, so the tile on top wins. Slot edges overlap on purpose of the
			// comparisons: with a 100-pixel bmCEdit, x of 100 hits the plus slot, 150 joystick 1
			// and 250 joystick 2.
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				
				// The bottom row is split into slots, each one bmCEdit wide. Slot 0 is the plus
				// button. Slots 1 and 2 add joystick 1 and joystick 2 while that joystick has no
				// tile, slot 2 only once joystick 1 has one, as render shows it. The settings
				// button sits at the right edge. A down only marks the slot; the action runs on
				// the up event, and only if the finger is still inside the same slot.
				if(event.getX()>=0 && event.getX()<=bmCEdit.getWidth() && event.getY()>=height-bmCEdit.getHeight() && event.getY()<=height)
				{
					bPlusDown = true;
				}else if(event.getX() >= width - bmCEdit.getWidth() && event.getX() <= width && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
				{
					bSettingsDown = true;
				}else if(event.getX() > bmCEdit.getWidth() && event.getX() <= bmCEdit.getWidth() * 2 && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height  && Inputer.bJoystick1TileExists == false )
				{
					bJoystick1ButtonDown = true;
				}else if(event.getX() > bmCEdit.getWidth() * 2 && event.getX() <= bmCEdit.getWidth() * 3 && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height && Inputer.bJoystick2TileExists == false && Inputer.bJoystick1TileExists == true )
				{
						bJoystick2ButtonDown = true;
				}else{
					if(joystickTile1 != null)	{
						iTouchFound=joystickTile1.handleActionDown((int)event.getX(),(int)event.getY());
						if(iTouchFound==1)
						{
							bJoystick1Touched = true;
							joystickTile1.setBitmap(bmRed, Color.RED);
							bResize=false;
							// The offset keeps the tile from jumping under the finger: a tile at x
							// 200 touched at 230 gives -30, and a move to 300 places it at 270.
							xoffset=joystickTile1.getX()-event.getX();
							yoffset=joystickTile1.getY()-event.getY();
							
							// Both joystick tiles are reported with id -1 to the double-tap check,
							// while key tiles use their index.
							if(IsDoubleTap(System.currentTimeMillis(), -1, event.getX(), event.getY()) )
							{
								ShowJoystickTileMenu(1);
							}
						}	else if(iTouchFound==2)	{
							bJoystick1Touched = true;
							joystickTile1.setBitmap(bmRed, Color.RED);
							bResize=true;
							prevx=event.getX();
							prevy=event.getY();
						}
					}
					if( iTouchFound == 0 && joystickTile2!= null ){
						iTouchFound=joystickTile2.handleActionDown((int)event.getX(),(int)event.getY());
						if(iTouchFound==1)
						{
							bJoystick2Touched = true;
							joystickTile2.setBitmap(bmRed, Color.RED);
							bResize=false;
							xoffset=joystickTile2.getX()-event.getX();
							yoffset=joystickTile2.getY()-event.getY();
							
							if( IsDoubleTap(System.currentTimeMillis(), -1, event.getX(), event.getY()) )
							{
								ShowJoystickTileMenu(2);
							}
						}	else if(iTouchFound==2)	{
							bJoystick2Touched = true;
							joystickTile2.setBitmap(bmRed, Color.RED);
							bResize=true;
							prevx=event.getX();
							prevy=event.getY();
						}
					}
					
					if(iTouchFound==0)	{
						for(int i=iTileCount-1;i>=0;--i)
						{
							iTouchFound=square[i].handleActionDown((int)event.getX(),(int)event.getY());
							if(iTouchFound==1)
							{
								iSquareTouched=i;
								square[iSquareTouched].setBitmap(bmRed, Color.RED);
								bResize=false;
								xoffset=square[iSquareTouched].getX()-event.getX();
								yoffset=square[iSquareTouched].getY()-event.getY();
								
								if(IsDoubleTap(System.currentTimeMillis(), iSquareTouched,event.getX(), event.getY()) )
								{
									ShowTileMenu(iSquareTouched);
								}
								break;
							}else if(iTouchFound==2)
							{
								iSquareTouched=i;
								square[iSquareTouched].setBitmap(bmRed, Color.RED);
								bResize=true;
								prevx=event.getX();
								prevy=event.getY();
								break;
							}
						}
					}
				}
				// Cleared so the next down starts its search from joystick 1 again.
				iTouchFound = 0;
			}
	 
			if(event.getAction()==MotionEvent.ACTION_MOVE)
			{
				// Moves act only on a tile that reported a hit on the down; a drag repaints it
				// white and places it at finger plus offset.
				if(iTileCount>0 && square[iSquareTouched].isTouched())
				{
					if(bResize==true)
					{
						
						xdiff=event.getX()-prevx;
						ydiff=event.getY()-prevy;
				
						// Integer division of the screen size sets the sensitivity: on a 480 by
						// 800 screen x changes by 1 per 40 pixels and y by 1 per 16 pixels. Note
						// that x is divided by a share of the height and y by a share of the
						// width.
						xdiff/=(this.height/20);
						ydiff/=(this.width/30);
							
						//also may need to multiply ydiff by screen ratio to keep a square ratio
						prevx=event.getX();
						prevy=event.getY();
						
						square[iSquareTouched].setScale(square[iSquareTouched].getScaleX()+xdiff,square[iSquareTouched].getScaleY()+ydiff);
					}else{
						square[iSquareTouched].setBitmap(bmWhite, Color.WHITE);
						square[iSquareTouched].setX((int)(event.getX()+xoffset));
						square[iSquareTouched].setY((int)(event.getY()+yoffset));
					}
				}
				if(joystickTile1 != null && joystickTile1.isTouched() ){
					if(bResize==true) {
						xdiff=event.getX()-prevx;
						ydiff=event.getY()-prevy;
				
						xdiff/=(this.height/20);
						ydiff/=(this.width/30);
							
						//also may need to multiply ydiff by screen ratio to keep a square ratio
						prevx=event.getX();
						prevy=event.getY();
						
						// Joystick tiles grow by xdiff on both axes, so only horizontal finger
						// motion resizes them and they keep their proportions.
						joystickTile1.setScale(joystickTile1.getScaleX()+xdiff,joystickTile1.getScaleY()+xdiff);
					}else{
						joystickTile1.setBitmap(bmWhite, Color.WHITE);
						joystickTile1.setX((int)(event.getX()+xoffset));
						joystickTile1.setY((int)(event.getY()+yoffset));
					}
				}
				if(joystickTile2 != null && joystickTile2.isTouched() ){
					if(bResize==true) {
						xdiff=event.getX()-prevx;
						ydiff=event.getY()-prevy;
				
						xdiff/=(this.height/20);
						ydiff/=(this.width/30);
							
						//also may need to multiply ydiff by screen ratio to keep a square ratio
						prevx=event.getX();
						prevy=event.getY();
						
						joystickTile2.setScale(joystickTile2.getScaleX()+xdiff,joystickTile2.getScaleY()+xdiff);
					}else{
						joystickTile2.setBitmap(bmWhite, Color.WHITE);
						joystickTile2.setX((int)(event.getX()+xoffset));
						joystickTile2.setY((int)(event.getY()+yoffset));
					}
				}
			}
	
			if(event.getAction()==MotionEvent.ACTION_UP)
			{
				// Releasing a tile restores green if it has a code and blue otherwise, and clears
				// the held index and resize mode.
				if(square != null)	{
					if( square.length > 0 && square[iSquareTouched].isTouched() ){
						if(square[iSquareTouched].bCompleted==true)	{
							square[iSquareTouched].setBitmap(bmGreen, Color.GREEN);
						}else{
							square[iSquareTouched].setBitmap(bmBlue, Color.BLUE);
						}	
						square[iSquareTouched].setTouched(false);
						iSquareTouched=0;
						bResize=false;
					}
				}
				
				// The else-if chain runs at most one bar action or joystick release per up, and a
				// bar action only when the up is still inside the slot that took the down.
				if(bPlusDown == true)
				{
					bPlusDown=false;
					if(event.getX()>=0 && event.getX()<=bmCEdit.getWidth() && event.getY()>=height-bmCEdit.getHeight() && event.getY()<=height)
					{
						// Adding a tile copies the old references into an array one longer and
						// puts a blue tile at the centre last, so it is drawn on top: 4 tiles
						// become 5, the new one at index 4.
						iTileCount++;
						Class_Square[] tmpSquare = new Class_Square[iTileCount];
						for(int i=0;i<iTileCount-1;i++)
						{
							tmpSquare[i]=square[i];
						}
						tmpSquare[iTileCount-1]=new Class_Square(bmBlue,this.width/2,this.height/2);
						tmpSquare[iTileCount-1].setScale(INITIALSCALE,INITIALSCALE);
						square=tmpSquare;
					}
				}else if(bSettingsDown == true)	{
					bSettingsDown=false;
					if(event.getX() >= width - bmCEdit.getWidth() && event.getX() <= width && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
					{
						ShowSettingsMenu();
					}						
				}else if(bJoystick1ButtonDown == true) {
					bJoystick1ButtonDown=false;
					if(event.getX() > bmCEdit.getWidth() && event.getX() <= bmCEdit.getWidth() * 2 && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
					{
						// Setting the flags hides this bar button in render and makes
						// SaveController write a dpad element.
						Inputer.bJoystick1 = true;
						Inputer.bJoystick1TileExists = true;
						joystickTile1 = new Class_Square(bmJoystick, 100, 150);
						joystickTile1.setScale(INITIALSCALE,INITIALSCALE);
					}
						
				}else if(bJoystick1Touched == true ){				
					// A released joystick tile goes back to green when completed and otherwise to
					// the joystick bitmap.
					if(joystickTile1.bCompleted==true){
						joystickTile1.setBitmap(bmGreen, Color.GREEN);
					}else{
						joystickTile1.setBitmap(bmJoystick, Color.BLUE);
					}	
					joystickTile1.setTouched(false);
					
					bJoystick1Touched = false;
					bResize=false;
					
				}else if(bJoystick2ButtonDown == true) {
					bJoystick2ButtonDown=false;
					if(event.getX() > bmCEdit.getWidth() * 2 && event.getX() <= bmCEdit.getWidth() * 3 && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
					{
						Inputer.bJoystick2 = true;
						Inputer.bJoystick2TileExists = true;
						joystickTile2 = new Class_Square(bmJoystick, 100, 150);
						joystickTile2.setScale(INITIALSCALE,INITIALSCALE);
					}
						
				}else if(bJoystick2Touched == true ){				
					if(joystickTile2.bCompleted==true){
						joystickTile2.setBitmap(bmGreen, Color.GREEN);
					}else{
						joystickTile2.setBitmap(bmJoystick, Color.BLUE);
					}	
					joystickTile2.setTouched(false);
					
					bJoystick2Touched = false;
					bResize=false;
					
				}
			}
			
			
			// On SDK levels up to Gingerbread MR1 every touch event sleeps 100 ms on the UI
			// thread, which limits how often moves are handled.
			if(Tools.SDK <= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}catch (Exception ex) {
			// Any exception is only logged, and true is returned so the panel keeps receiving the
			// rest of the gesture.
			Tools.stat("MainGamePanel", "Error: " + ex.getMessage());
		}
		return true;
	}
	
	/**
	 * Shows the settings dialog with Save, Assign, Clear, Exit and Cancel buttons, each wired to
	 * an action on the current tiles.
	 */
	void ShowSettingsMenu()
	{
		AlertDialog.Builder builderSettings = new AlertDialog.Builder(context);
		builderSettings.setCancelable(true);
        builderSettings.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_controller_settings,null));
        final AlertDialog dialogSettigns =builderSettings.create();
        dialogSettigns.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSettigns.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogSettigns.show();
        
        Button btnSettingsSave = (Button) dialogSettigns.findViewById(R.id.btnSettingsSave);
        Button btnSettingsAssign = (Button) dialogSettigns.findViewById(R.id.btnSettingsAssign);
        Button btnSettingsClear = (Button) dialogSettigns.findViewById(R.id.btnSettingsClear);
        Button btnSettingsExit = (Button) dialogSettigns.findViewById(R.id.btnSettingsExit);
        Button btnSettingsCancel = (Button) dialogSettigns.findViewById(R.id.btnSettingsCancel);
		
		btnSettingsSave.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DoSave();
			}

			
			// Saving needs at least one mapped tile. If some are still unmapped, the user must
			// confirm, because SaveController(false) drops them: with 3 tiles, one of code 0, the
			// file holds 2.
			private void DoSave() {
				
        		if(bOkToSave )
        		{
        			
        			boolean bTilesWithoutMappings = false;
        			
	        		for( int i = 0; i < iTileCount; i++){
	        			if( square[i].getKeyCode() == 0 || square[i].getKeyCode() == -1 )
	        			{
	        				bTilesWithoutMappings = true;
	        			} 
	        		}
	        		
	        		
	        		if( bTilesWithoutMappings == false )
	        		{
	                    if (!SaveController(false)) return;
	                    dialogSettigns.dismiss();
	                    
	                    Tools.stat("MainGamePanel.Save", "Killing context");
	                    ((Activity)context).finish();
	                    
	        		}else{
	        			
	        			// The two-button dialog's OK and Cancel buttons are found by id, and each
	        			// gets its own listener below.
	        			AlertDialog alert = Class_TwoButtonDialog.Create(
	        					context, 
	        					getResources().getString(R.string.tiles_without_mappings), 
	        					getResources().getString(R.string.saving), 
	        					"OK", 
	        					"CANCEL"
	        					);
	                    
	                    Button btnOK = (Button) alert.findViewById(R.id.btnOkCancel_OK);
	                    Button btnCancel = (Button) alert.findViewById(R.id.btnOkCancel_Cancel);
	                    
	                    
	                    btnOK.setOnClickListener(new OnClickListener() {

	            			@Override
	            			public void onClick(View v) {
	            				
	                            // Same path as a save with every tile mapped: write, close the
	                            // settings dialog and finish the activity.
	                            if (!SaveController(false)) return;
	                            dialogSettigns.dismiss();
	                            
	                            Tools.stat("MainGamePanel.Save", "Killing context");
	                            ((Activity)context).finish();
	            			}

	            			
	            			
	            		});
	                    
	                    btnCancel.setOnClickListener(new OnClickListener() {

	            			@Override
	            			public void onClick(View v) {
	            				// Cancel closes the settings dialog and writes nothing.
	            				dialogSettigns.dismiss();
	            			}

	            			
	            			
	            		});
	        		}
        		}else{
        			Class_Warning.Show(context, "Please assign a keycode to at least one tile", getResources().getString(R.string.warning));
        		}
        	
			}
			
			
		});
		
		
		// Gives each unmapped tile the next code no tile uses yet; codes assigned earlier in the
		// loop are already on their tiles, so each tile gets a different one.
		btnSettingsAssign.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for(int i=0;i<iTileCount;i++)
        		{
        			if(square[i].getKeyCode() == 0 || square[i].getKeyCode() == -1  )
        			{
						bOkToSave = true;
        				// Uses the overload taking the pair of code and spinner position from
        				// GetNextUnusedKeyCodeAndPos.
        				square[i].setKeyCode(GetNextUnusedKeyCodeAndPos());
        				square[i].setCompleted(bmGreen);
        			}
        		}
        		
        		dialogSettigns.dismiss();
			}
			

			
		});
		
		
		btnSettingsClear.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Replaces all key tiles with one blue tile at the centre and disables saving;
				// joystick tiles and their codes are left as they are.
				iTileCount=1;
		        square= new Class_Square[iTileCount];
		        
				for(int i=0;i<iTileCount;i++)
				{
					square[i]=new Class_Square(bmBlue,width/2,height/2);
					square[i].setScale(INITIALSCALE,INITIALSCALE);
				}
				
				bOkToSave=false;
				dialogSettigns.dismiss();
			}
			
		});
		
		
		btnSettingsCancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogSettigns.dismiss();
			}
		});
		
		btnSettingsExit.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Exit closes this dialog and falls through to the same save or discard dialog as
				// the back key.
				dialogSettigns.dismiss();
				
				onBackPressed();
			}
		});
	}
	
	/**
	 * Scans the key code values from iPrevUnusedCodePos upwards and returns the first one no tile
	 * holds, as {code, array index}. If the value at index 1 is in use and the one at index 2 is
	 * not, the result is {value at 2, 2}.
	 */
	private int[] GetNextUnusedKeyCodeAndPos()
	{
		try
		{
			String[] aKeyCodeArray = context.getResources().getStringArray(R.array.aKeyCodesvalues);
			int[] iRet = new int[2];
			
			for(int i=iPrevUnusedCodePos ; i<aKeyCodeArray.length;i++)
			{
				if(CheckIfCodeInUse( Integer.parseInt(aKeyCodeArray[i]) ) == false)
				{
					iRet[0] = Integer.parseInt(aKeyCodeArray[i]);
					iRet[1] = i;
					return iRet;
				}
			}
		}catch(Exception ex)
		{
			Log.e("GetNextUnusedKeyCodeAndPos", "Error occurred: " + ex.getMessage());
		}
		
		// When every code is taken or parsing fails the pair is {0, 0}, the unmapped code with
		// spinner position 0.
		return new int[2];
	}
	
	/**
	 * Linear scan over key tiles only; joystick codes are not checked.
	 */
	private boolean CheckIfCodeInUse( int iKeyCode )
	{
		for(int i=0;i<iTileCount;i++)
		{
			if(square[i].getKeyCode() == iKeyCode)
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Options for a joystick tile: edit its codes, reset its scale, delete it, or cancel;
	 * iJoystickID 1 or 2 picks the tile and the matching Inputer fields.
	 */
	private void ShowJoystickTileMenu(final int iJoystickID)
	{
		AlertDialog.Builder builderWarning = new AlertDialog.Builder(context);
		builderWarning.setCancelable(true);
        builderWarning.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_joystick_options,null));
        final AlertDialog dialogWarning =builderWarning.create();
        dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWarning.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogWarning.show();
        
        Button btnJoyEditCodes = (Button) dialogWarning.findViewById(R.id.btnJoyEditCodes);
        Button btnJoyReset = (Button) dialogWarning.findViewById(R.id.btnJoyReset);
        Button btnJoyDelete = (Button) dialogWarning.findViewById(R.id.btnJoyDelete);
        Button btnJoyCancel = (Button) dialogWarning.findViewById(R.id.btnJoyCancel);
        
        btnJoyEditCodes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
        		// The code dialog is opened before this one is dismissed; both are separate
        		// dialogs, so the order does not affect the new one.
        		ShowJoystickCodeMenu(iJoystickID);
				dialogWarning.dismiss();
			}
		});
        
        btnJoyCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogWarning.dismiss();
			}
		});
        
        btnJoyReset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(iJoystickID == 1)	{
					joystickTile1.setScale(INITIALSCALE, INITIALSCALE);
				}else if(iJoystickID == 2)	{
					joystickTile2.setScale(INITIALSCALE, INITIALSCALE);
				}
				dialogWarning.dismiss();
			}
		});
        
        btnJoyDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeleteDpadTile(iJoystickID);			
				dialogWarning.dismiss();
			}
		});
	}
	
	/**
	 * Edits one joystick's two code sets: the spinners choose standard codes from the key code
	 * list, the text fields take full mode codes.
	 */
	private void ShowJoystickCodeMenu(final int iJoystickID)
	{
		AlertDialog.Builder builderWarning = new AlertDialog.Builder(context);
		builderWarning.setCancelable(true);
        builderWarning.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_joystickcodes,null));
        final AlertDialog dJoystickCodesMenu = builderWarning.create();
        dJoystickCodesMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dJoystickCodesMenu.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dJoystickCodesMenu.show();
        
        Button btnJoyCodesSave = (Button) dJoystickCodesMenu.findViewById(R.id.btnJoyCodesSave);
        Button btnJoyCodesCancel = (Button) dJoystickCodesMenu.findViewById(R.id.btnJoyCodesCancel);
        final EditText etUp = (EditText) dJoystickCodesMenu.findViewById(R.id.etUp);
        final EditText etDown = (EditText) dJoystickCodesMenu.findViewById(R.id.etDown);
        final EditText etLeft = (EditText) dJoystickCodesMenu.findViewById(R.id.etLeft);
        final EditText etRight = (EditText) dJoystickCodesMenu.findViewById(R.id.etRight);
        
        final Spinner spJKeysUp = (Spinner) dJoystickCodesMenu.findViewById(R.id.spJUp);
        final Spinner spJKeysDown = (Spinner) dJoystickCodesMenu.findViewById(R.id.spJDown);
        final Spinner spJKeysLeft = (Spinner) dJoystickCodesMenu.findViewById(R.id.spJLeft);
        final Spinner spJKeysRight = (Spinner) dJoystickCodesMenu.findViewById(R.id.spJRight);
        
        
        // The spinners show labels from aKeyCodes while the chosen position indexes
        // sKeyCodesArray, which comes from aKeyCodesvalues, so the two arrays must list entries in
        // the same order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.aKeyCodes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spJKeysUp.setAdapter(adapter);
        spJKeysDown.setAdapter(adapter);
        spJKeysLeft.setAdapter(adapter);
        spJKeysRight.setAdapter(adapter);
        
        
        // Prefills from the current codes; a standard code not in the list shows the first entry.
        if( iJoystickID == 1 )	{
        	spJKeysUp.setSelection(GetKeyCodePosition(Inputer.iJoyUpKeycodeStandard));
        	spJKeysDown.setSelection(GetKeyCodePosition(Inputer.iJoyDownKeycodeStandard));
        	spJKeysLeft.setSelection(GetKeyCodePosition(Inputer.iJoyLeftKeycodeStandard));
        	spJKeysRight.setSelection(GetKeyCodePosition(Inputer.iJoyRightKeycodeStandard));
        	etUp.setText(String.valueOf(Inputer.iJoyUpKeycode));
        	etDown.setText(String.valueOf(Inputer.iJoyDownKeycode));
        	etLeft.setText(String.valueOf(Inputer.iJoyLeftKeycode));
        	etRight.setText(String.valueOf(Inputer.iJoyRightKeycode));
        }else if( iJoystickID == 2 )	{
        	spJKeysUp.setSelection(GetKeyCodePosition(Inputer.iJoy2UpKeycodeStandard));
        	spJKeysDown.setSelection(GetKeyCodePosition(Inputer.iJoy2DownKeycodeStandard));
        	spJKeysLeft.setSelection(GetKeyCodePosition(Inputer.iJoy2LeftKeycodeStandard));
        	spJKeysRight.setSelection(GetKeyCodePosition(Inputer.iJoy2RightKeycodeStandard));
        	etUp.setText(String.valueOf(Inputer.iJoy2UpKeycode));
        	etDown.setText(String.valueOf(Inputer.iJoy2DownKeycode));
        	etLeft.setText(String.valueOf(Inputer.iJoy2LeftKeycode));
        	etRight.setText(String.valueOf(Inputer.iJoy2RightKeycode));
        	
        	// Only joystick 2 gets these hints.
        	etUp.setHint("1000");
        	etDown.setHint("1100");
        	etLeft.setHint("1200");
        	etRight.setHint("1300");
        }
        
        
        
        
        
        btnJoyCodesSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int intJUp=0, intJDown=0, intJLeft=0, intJRight=0;
				
				try{
					intJUp = Integer.parseInt(etUp.getText().toString());
					intJDown = Integer.parseInt(etDown.getText().toString());
					intJLeft = Integer.parseInt(etLeft.getText().toString());
					intJRight = Integer.parseInt(etRight.getText().toString());
				}catch(Exception ex )	{
					intJUp = -1;
				}
				
				// Full mode codes must be multiples of 100. A field that is empty or not a number
				// fails this check.
				if(intJUp%100==0 && intJDown%100==0 && intJLeft%100==0 && intJRight%100==0  )
				{
					try{
						if(iJoystickID == 1)	{
							Inputer.iJoyUpKeycode = intJUp;
							Inputer.iJoyDownKeycode = intJDown;
							Inputer.iJoyLeftKeycode = intJLeft;
							Inputer.iJoyRightKeycode = intJRight;
							// For an ArrayAdapter the selected item id is the position, so it
							// indexes sKeyCodesArray directly.
							Inputer.iJoyUpKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysUp.getSelectedItemId()]);
							Inputer.iJoyDownKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysDown.getSelectedItemId()]);
							Inputer.iJoyLeftKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysLeft.getSelectedItemId()]);
							Inputer.iJoyRightKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysRight.getSelectedItemId()]);
						}else if( iJoystickID == 2 )	{
							Inputer.iJoy2UpKeycode = intJUp;
							Inputer.iJoy2DownKeycode = intJDown;
							Inputer.iJoy2LeftKeycode = intJLeft;
							Inputer.iJoy2RightKeycode = intJRight;
							Inputer.iJoy2UpKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysUp.getSelectedItemId()]);
							Inputer.iJoy2DownKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysDown.getSelectedItemId()]);
							Inputer.iJoy2LeftKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysLeft.getSelectedItemId()]);
							Inputer.iJoy2RightKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysRight.getSelectedItemId()]);
						}
						// The dialog closes only when all codes were stored; an exception leaves
						// it open with a toast.
						dJoystickCodesMenu.dismiss();
					}catch(Exception ex)	{
						Log.e("SaveJCodes", "Exception: " + ex.getMessage());
						Toast.makeText(context, getResources().getString(R.string.error_saving_codes), Toast.LENGTH_SHORT).show();
					}
				}else{
					Class_Warning.Show(context, "Full mode keycodes must be divisible by 100, Eg: 800, 900, 1000, 1100 etc.");
				}
				
			}
		});
        
        btnJoyCodesCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dJoystickCodesMenu.dismiss();
			}
		});
	}
	
	/**
	 * Returns the index of the first entry equal to the code, or 0 when none matches.
	 */
	private int GetKeyCodePosition( int iKeycode )	{
        int iPos = 0;
        for(int j=0;j<sKeyCodesArray.length;j++)
		{
			if(iKeycode == Integer.parseInt(sKeyCodesArray[j]) )
			{
				iPos = j;
				break;
			}
		}
        
        Tools.stat("GetKeyCodePosition", "Setting spinner keycode: " + iKeycode + ", pos: " + iPos);
		return iPos;
	}
	
	/**
	 * Options for one key tile: pick a key code from the spinner or the picker activity, reset the
	 * scale, delete it, or cancel.
	 */
	private void ShowTileMenu(final int iSquareId)
	{
		gClickedSquareId = iSquareId;
		
		AlertDialog.Builder builderTileOptions = new AlertDialog.Builder(context);
		builderTileOptions.setCancelable(true);
        builderTileOptions.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_tile_options,null));
        final AlertDialog dialogTileOptions =builderTileOptions.create();
        dialogTileOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTileOptions.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogTileOptions.show();
        
        Button btnTileSave = (Button) dialogTileOptions.findViewById(R.id.btnTileSave);
        Button btnTileReset = (Button) dialogTileOptions.findViewById(R.id.btnTileReset);
        Button btnTileDelete = (Button) dialogTileOptions.findViewById(R.id.btnTileDelete);
        Button btnTileCancel = (Button) dialogTileOptions.findViewById(R.id.btnTileCancel);
        ImageView ivTileChangeKeycode = (ImageView) dialogTileOptions.findViewById(R.id.ivTileChangeKeycode);
        
        // Kept in a field so setKeycodeResult can update this spinner after the picker activity
        // returns.
        spKeys = (Spinner) dialogTileOptions.findViewById(R.id.spKeys);
        
		// Opens on the spinner position the tile stored with its code.
		spKeys.setSelection( square[gClickedSquareId].getKeyCodePosition() );
		
		btnTileCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogTileOptions.dismiss();
			}
		});
		
		ivTileChangeKeycode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// Writes every tile, unmapped ones included. It also sets bEditExisting so that
				// a later LoadTiles rebuilds the layout from this file instead of making fresh
				// tiles. SaveController also stops the drawing thread.
				SaveController(true);
				Inputer.bEditExisting = true;
				Intent keycodeIntent = new Intent();
				keycodeIntent.setClass(context, Activity_KeyCodeSelector.class);
				((Activity)context).startActivityForResult(keycodeIntent,KEYCODE_SELECT);
			}
		});
        
        btnTileSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

                
				// The new code is compared with every other tile; the tile's own current code does
				// not count as in use.
				final int iKeycode = Integer.parseInt(sKeyCodesArray[(int) spKeys.getSelectedItemId()]);
				boolean bKeyInUse = false;

				Tools.stat("Saving", "iKeycode: " + iKeycode);
				
				for(int i=0;i<iTileCount;i++)
				{
					if(i != gClickedSquareId)
					{
						if(square[i].getKeyCode() == iKeycode )
						{
							bKeyInUse=true;

                            // A duplicate asks before assigning; SAVE assigns the same code anyway
                            // and closes both dialogs, while CANCEL leaves the tile unchanged.
                            final AlertDialog dKeycodeInUse = Class_TwoButtonDialog.Create(context, getResources().getString(R.string.keycode_in_use), "Warning", "SAVE", "CANCEL");
                            
                            Button btnSave = (Button) dKeycodeInUse.findViewById(R.id.btnOkCancel_OK);
                    		btnSave.setOnClickListener(new OnClickListener() {

                    			@Override
                    			public void onClick(View v) {
                    				
									square[gClickedSquareId].setKeyCode(iKeycode, (int) spKeys.getSelectedItemId());
									square[gClickedSquareId].setCompleted(bmGreen);
									bOkToSave = true;
									dialogTileOptions.dismiss();
									dKeycodeInUse.dismiss();
                    			}

                    			
                    			
                    		});
							
							Button btnCancel = (Button) dKeycodeInUse.findViewById(R.id.btnOkCancel_Cancel);
                    		btnCancel.setOnClickListener(new OnClickListener() {

                    			@Override
                    			public void onClick(View v) {
                    				dKeycodeInUse.dismiss();
                    			}

                    			
                    			
                    		});
							
							// Stops at the first duplicate so only one warning dialog opens.
							break;
						}
					}
				}
				
				if( bKeyInUse == false )
				{
					// An unused code is assigned at once, the tile turns green and saving is
					// allowed.
					square[gClickedSquareId].setKeyCode(iKeycode, (int) spKeys.getSelectedItemId());
					square[gClickedSquareId].setCompleted(bmGreen);
					bOkToSave = true;
					dialogTileOptions.dismiss();
				}
				
			}
		});
        
        btnTileReset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only the scale is reset; the tile keeps its position and code.
				square[gClickedSquareId].setScale(INITIALSCALE, INITIALSCALE);
				dialogTileOptions.dismiss();
			}
		});
        
        btnTileDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DeleteTile(gClickedSquareId);			
				// Deleting the last tile puts a fresh blue one in its place, so the array never
				// becomes empty.
				if(iTileCount==0)
				{
					iTileCount=1;
			        square= new Class_Square[iTileCount];
			        square[0]=new Class_Square(bmBlue,width/2,height/2);
					square[0].setScale(INITIALSCALE,INITIALSCALE);
				}
				dialogTileOptions.dismiss();
			}
		});
		
	}
	
	/**
	 * Drops the joystick tile and clears its flags, which brings its bar button back and stops
	 * SaveController from writing it; its codes stay in Inputer.
	 */
	private void DeleteDpadTile(int iJoystickID)
	{
		if(iJoystickID == 1){
			joystickTile1 = null;
			Inputer.bJoystick1 = false;
			Inputer.bJoystick1TileExists = false;
		}else if(iJoystickID == 2){
			joystickTile2 = null;
			Inputer.bJoystick2 = false;
			Inputer.bJoystick2TileExists = false;
		}	
	}
	
	/**
	 * Shifts the later tiles down over the deleted one, then copies into an array one shorter:
	 * deleting index 1 from A B C D leaves A C D.
	 */
	private void DeleteTile(int id)
	{
		
		int i=0;
		
		for(i=id;i<iTileCount-1;i++)
		{
			square[i]=square[i+1];
		}
		iTileCount--;								
		Class_Square[] tmpSquare = new Class_Square[iTileCount];
		for(i=0;i<iTileCount;i++)
		{
			tmpSquare[i]=square[i];
		}
		square=tmpSquare;
	}
	
	/**
	 * Returns true for a tap on the same target within DOUBLETAPTIME and DOUBLETAPDIST of the last
	 * recorded tap. A tap on tile 3 at 1000 ms at (100, 100) then at 1500 ms at (130, 120) is 500
	 * ms and 30 and 20 pixels apart, so it is a double tap.
	 */
	public static boolean IsDoubleTap(long lcurrentTimeMillis, int iSquareID, float x,float y)
    {
    	float xDist, yDist;
    	if(iPrevID == iSquareID && lcurrentTimeMillis - lprevTimeMillis < DOUBLETAPTIME )
    	{
    		xDist = fPrevX - x;
			yDist = fPrevY - y;
			if(xDist < 0){
				xDist *= -1;
			}
			if(yDist < 0){
				yDist *= -1;
			}
			
			if(xDist <= DOUBLETAPDIST && yDist <= DOUBLETAPDIST)
			{
				// Resetting the stored time makes a third quick tap start a new pair instead of
				// counting as another double tap.
				lprevTimeMillis=0;
				return true;
			}
    	}
    	// Any tap that is not the second of a pair becomes the new reference tap.
    	lprevTimeMillis = lcurrentTimeMillis;
    	fPrevX = x;
    	fPrevY = y;
    	iPrevID = iSquareID;
    	return false;
    }
	
	/**
	 * Draws the controller image, then tiles in index order, the bar buttons and the joystick
	 * tiles last, so joysticks lie on top of everything.
	 */
	public void render(Canvas canvas) {
		// The background has its own try, so a missing controller image still lets the tiles and
		// buttons draw.
		try{
			canvas.drawBitmap(bmController, 0, 0, null);
		}catch(Exception ex){}
		
		try{
			for(int i=0;i<iTileCount;i++)
			{
				square[i].draw(canvas);
			}
			
			canvas.drawBitmap(bmPlus, 0, height - bmPlus.getHeight(), null);
			if(Inputer.bJoystick1TileExists == false)	{
				// Joystick add buttons sit in the slots matching the touch handler: slot 1 while
				// joystick 1 has no tile, slot 2 only once joystick 1 has one and joystick 2 does
				// not.
				canvas.drawBitmap(bmJoystickButton, bmJoystickButton.getWidth(), height - bmJoystickButton.getHeight(), null);
			}
			if(Inputer.bJoystick2TileExists == false && Inputer.bJoystick1TileExists == true)	{
				canvas.drawBitmap(bmJoystickButton, bmJoystickButton.getWidth() * 2, height - bmJoystickButton.getHeight(), null);
			}
			canvas.drawBitmap(bmCEdit, width - bmCEdit.getWidth(), height - bmCEdit.getHeight(), null);
			
			
			if(joystickTile1 != null) joystickTile1.draw(canvas);
			
			if(joystickTile2 != null) joystickTile2.draw(canvas);
		}catch(Exception ex){}
	}
	
	/**
	 * Writes the layout as XML to btcontroller on external storage, named after the controller.
	 * The root records the screen size that loading uses to rescale; tiles follow, unmapped ones
	 * only when bSaveBlanks is true, then a dpad or dpad2 element for each existing joystick tile.
	 * Returns false after a toast if writing fails.
	 */
	private boolean SaveController(boolean bSaveBlanks)
	{
		File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard + "/btcontroller");
        // The extension is stripped and added back, so "pad" and "pad.xml" both write "pad.xml".
        File file = new File(dir, Inputer.sControllerName.replace(".xml", "") + ".xml");
        
        if (!dir.exists()) {
        	// The result of mkdirs is only logged; if the folder cannot be made, opening the file
        	// below fails and is reported by the catch.
        	boolean bTest = dir.mkdirs();
        	Tools.stat("Create dirs", "bTest:" + bTest);
        }
        
	    try 
	    {
	    	FileOutputStream f = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(f);
			myOutWriter.append("<btcontroller " + 
			               "name=\"" + Inputer.sControllerName.replace(".xml", "") + "\" \n" + 
						   "screen_width=\"" + width + "\" \n" + 
			               "screen_height=\"" + height + "\" \n" + 
			               "analog=\"" + Inputer.bJoystick1 + "\" \n" + 
			               "analog2=\"" + Inputer.bJoystick2 + "\" \n" +
			               "controller_image=\"" + Inputer.sControllerImageFilename + "\"> \n");
			
			
	    	for(int i=0;i<iTileCount;i++)
	        {
	    		// Codes 0 and -1 count as unmapped here, as in every other check in this class.
	    		if(bSaveBlanks || (square[i].getKeyCode() != 0 && square[i].getKeyCode() != -1 ))
	    		{
	    			myOutWriter.append("<tile " + 
	    							"keycode=\"" + square[i].getKeyCode() + "\" \n" + 
	    							"x_position=\"" + square[i].getX() + "\" \n" + 
	    							"y_position=\"" + square[i].getY() + "\" \n" + 
	    							"x_scale=\"" + square[i].getScaleX() + "\" \n" + 
	    							"y_scale=\"" + square[i].getScaleY() + "\"/> \n");
	    		}
	        }
	    	if(joystickTile1 != null)	{
	    		myOutWriter.append( 
	    				"<dpad "+
	    				"type=\""+(Inputer.bJoystick1?1:0)+"\" \n" + 
	    				"x_position=\""+joystickTile1.getX()+"\" \n"+
	    				"y_position=\""+joystickTile1.getY()+"\" \n"+
	    				"x_scale=\""+joystickTile1.getScaleX() +"\" \n"+
	    				"y_scale=\""+joystickTile1.getScaleY() +"\"\n"+
	    				"up_keycode=\""+Inputer.iJoyUpKeycode+"\" \n"+
	    				"down_keycode=\""+Inputer.iJoyDownKeycode+"\" \n"+
	    				"left_keycode=\""+Inputer.iJoyLeftKeycode+"\" \n"+
	    				"right_keycode=\""+Inputer.iJoyRightKeycode+"\" \n"+
	    				
	    				"up_std_keycode=\""+Inputer.iJoyUpKeycodeStandard+"\" \n"+
	    				"down_std_keycode=\""+Inputer.iJoyDownKeycodeStandard+"\" \n"+
	    				"left_std_keycode=\""+Inputer.iJoyLeftKeycodeStandard+"\" \n"+
	    				"right_std_keycode=\""+Inputer.iJoyRightKeycodeStandard+"\" \n"+
	    				"/> \n"
	    		);
	    	}
	    	if(joystickTile2 != null)	{
	    		myOutWriter.append( 
	    				"<dpad2 "+
	    				"type=\""+(Inputer.bJoystick2?1:0)+"\" \n" + 
	    				"x_position=\""+joystickTile2.getX()+"\" \n"+
	    				"y_position=\""+joystickTile2.getY()+"\" \n"+
	    				"x_scale=\""+joystickTile2.getScaleX() +"\" \n"+
	    				"y_scale=\""+joystickTile2.getScaleY() +"\" \n"+
	    				"up_keycode=\""+Inputer.iJoy2UpKeycode+"\" \n"+
	    				"down_keycode=\""+Inputer.iJoy2DownKeycode+"\" \n"+
	    				"left_keycode=\""+Inputer.iJoy2LeftKeycode+"\" \n"+
	    				"right_keycode=\""+Inputer.iJoy2RightKeycode+"\" \n"+
	    				
	    				"up_std_keycode=\""+Inputer.iJoy2UpKeycodeStandard+"\" \n"+
	    				"down_std_keycode=\""+Inputer.iJoy2DownKeycodeStandard+"\" \n"+
	    				"left_std_keycode=\""+Inputer.iJoy2LeftKeycodeStandard+"\" \n"+
	    				"right_std_keycode=\""+Inputer.iJoy2RightKeycodeStandard+"\" \n"+
	    				"/> \n"
	    		);
	    	}
			myOutWriter.append("</btcontroller>");
	        myOutWriter.close();
	        f.close();
	        
	    }catch(IOException e){
        	e.printStackTrace();
        	Toast.makeText(context, getResources().getString(R.string.error_while_accessing_sdcard_warning), Toast.LENGTH_LONG).show();
        	return false;
        }
	    
	    Toast.makeText(context, getResources().getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
	    Tools.stat("MainGamePanel.Save", "setRunning false");
    	// Every save that was written stops the drawing thread. Callers either finish the activity
    	// afterwards or rely on surfaceCreated to start a new thread. A failed save returns false
    	// before this, and the builder stays open.
    	thread.setRunning(false);
    	return true;
	}

	/**
	 * Passes the value straight to setSelection, so it is taken as a spinner position; nothing
	 * happens when no tile dialog has been opened yet.
	 */
	public void setKeycodeResult(int intKeyCode) {
		Tools.stat("setKeycodeResult", "keycode selected: " + intKeyCode);
		if( spKeys != null ){
			spKeys.setSelection(intKeyCode);
		}
	}

}
