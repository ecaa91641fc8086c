package fendania.btcontrollereditor;

public class Class_Tile {

	public int iKeycode = 0;
	public float fxpos = 0;			//horizontal position scaled to the actual screen size
	public float fypos = 0;			//vertical position scaled to the actual screen size
	public float fxscale = 0;		//x scale relative to actual screen size
	public float fyscale = 0;		//y scale relative to actual screen size
	public float LEFT = 0;
	public float RIGHT = 0;
	public float TOP = 0;
	public float BOTTOM = 0;
	private int bmBaseHeight = 50;
	private int bmBaseWidth = 50;
	
	public Class_Tile(int _iKeycode, float _fxpos, float _fypos, float _fxscale, float _fyscale, float _xmlScreenWidth, float _xmlScreenHeight, int _screenWidth, int _screenHeight){
		iKeycode = _iKeycode;
		
		// Maps layout coordinates to the screen. A layout width of 800 on a 1600-pixel screen
		// gives 2.0, so position 100 becomes 200. The layout dimensions must be nonzero.
		float fRatioX = ((float)_screenWidth / _xmlScreenWidth);
		float fRatioY = ((float)_screenHeight / _xmlScreenHeight);
		
		//Use the ratio of the scale of the xml file, to the actual device to calculate offset and scale
		fxpos = _fxpos * fRatioX;
		fypos = _fypos * fRatioY;
		fxscale = _fxscale * fRatioX;
		fyscale = _fyscale * fRatioY;
		
		// Centers the 50-unit base box on the position: a y scale of 2 gives a height of 100, so
		// TOP = fypos - 50.
		TOP = fypos -(fyscale * bmBaseHeight/2);
		BOTTOM = TOP + (fyscale * bmBaseHeight);
		LEFT = fxpos - (fxscale * bmBaseWidth/2);
		RIGHT = LEFT + (fxscale * bmBaseWidth);
		
	}

}
