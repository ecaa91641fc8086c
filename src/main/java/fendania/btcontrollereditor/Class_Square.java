/*
 * A movable, resizable square drawn from a bitmap around a centre point and carrying a key code
 * and key position. setScale sets the drawn size from a 50 by 50 base and sizes the resize handle;
 * draw and handleActionDown both use that size, so setScale must run first for any size other than
 * 50. handleActionDown returns 0 for a miss, 1 for a hit and 2 for the bottom-right resize handle.
 */
package fendania.btcontrollereditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

public class Class_Square {

	private Bitmap bitmap;
	private int iSquareCenter_X;
	private int iSquareCenter_Y;
	private boolean touched;
	public int iColor = Color.BLUE;
	public boolean bCompleted = false;
	private int bmBaseHeight = 50;
	private int bmBaseWidth = 50;
	private int bmScaledHeight = 50;
	private int bmScaledWidth = 50;
	private float fScaleX = 1;
	private float fScaleY = 1;
	
	private int iKeyCode = -1;
	private int iKeyPosition = 0;
	
	int iResizeX = 50;
	int iResizeY = 50;
	
	public Class_Square(Bitmap bitmap, int x, int y) {
		this.bitmap = bitmap;
		iSquareCenter_X = x;
		iSquareCenter_Y = y;
	}

	public Bitmap getBitmap(){
		return bitmap;
	}
	
	public void setBitmap(Bitmap _bitmap, int _iColor){
		// The bitmap changes only when the colour differs and the new bitmap is not null, so
		// passing the current colour keeps the old bitmap. The replaced bitmap is not recycled
		// here.
		if(iColor != _iColor && _bitmap != null){
			bitmap = _bitmap;
			iColor = _iColor;
		}
	}
	
	public void setCompleted(Bitmap bm){
		setBitmap(bm, Color.GREEN);
		// bCompleted is set even when the bitmap swap above was skipped.
		bCompleted = true;
	}
	
	public void setKeyCode(int iKey, int _iKeyPosition){
		iKeyCode = iKey;
		iKeyPosition = _iKeyPosition;
	}
	
	public void setKeyCode(int[] iKeyAndPos){
		// Expects {key code, position}; a shorter array is logged and leaves both values
		// unchanged.
		if(iKeyAndPos.length>1){
			iKeyCode = iKeyAndPos[0];
			iKeyPosition = iKeyAndPos[1];			
		}else{
			Log.e("setKeyCodeAndPos", "iKeyAndPos Length: " + iKeyAndPos.length);
		}
	}
	
	public int getKeyCode(){
		return iKeyCode;
	}
	
	public int getKeyCodePosition(){
		return iKeyPosition;
	}
	
	
	public int getX(){
		return iSquareCenter_X;
	}
	public void setX(int x){
		iSquareCenter_X = x;
	}
	
	public int getY(){
		return iSquareCenter_Y;
	}
	public void setY(int y){
		iSquareCenter_Y = y;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}
	
	public float getScaleX(){
		return fScaleX;
	}

	public float getScaleY(){
		return fScaleY;
	}
	
	public void setScale(float _fScaleX, float _fScaleY){
		fScaleX = _fScaleX;
		fScaleY = _fScaleY;
		//Set Scaled Height and Width
		bmScaledWidth = (int) (bmBaseWidth * fScaleX);
		bmScaledHeight = (int) (bmBaseHeight * fScaleY);
		
		iResizeX = bmScaledWidth/3;
		iResizeY = bmScaledHeight/3;
	}

	public void draw(Canvas canvas) {
		Rect rdst = new Rect();
		// Halving is integer division, so for a width of 75 centred at 100 the drawn box runs from
		// 63 to 138.
		rdst.top = (iSquareCenter_Y - bmScaledHeight/2);
		rdst.bottom = rdst.top + bmScaledHeight;
		rdst.left = (iSquareCenter_X - bmScaledWidth/2);
		rdst.right = rdst.left + bmScaledWidth;
		canvas.drawBitmap(bitmap, null, rdst, null);
	}

	public int handleActionDown(int eventX, int eventY) {
		// Both edges are inclusive and both use width/2; for width 75 at centre 100 a hit is X
		// from 63 to 137.
		if (eventX >= (iSquareCenter_X - bmScaledWidth / 2) && eventX <= (iSquareCenter_X + bmScaledWidth / 2)) {
			if (eventY >= (iSquareCenter_Y - bmScaledHeight / 2) && eventY <= (iSquareCenter_Y + bmScaledHeight / 2)) {
				// square touched
				setTouched(true);
				// bottom-right corner area is the resize handle
				if(eventX >= iSquareCenter_X + bmScaledWidth / 2 - iResizeX && eventX <= iSquareCenter_X + bmScaledWidth / 2 &&
				   eventY >= iSquareCenter_Y + bmScaledHeight / 2 - iResizeY && eventY <= iSquareCenter_Y + bmScaledHeight /2){
					return 2;
				}
				return 1;
			} else {
				setTouched(false);
			}
		} else {
			setTouched(false);
		}
		return 0;
	}
	
	public void destroy(){
		// The field is nulled after recycling, so a second call does nothing.
		if(bitmap != null){
			bitmap.recycle();
			bitmap = null;
		}
	}
}
