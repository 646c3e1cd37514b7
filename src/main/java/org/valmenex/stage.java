/*
 * Provides an OpenGL ES 2 drawing surface that forwards each touch pointer to toolkit with a
 * timestamp from toolkit.now and reports size changes to cffi. Multi-pointer actions are split
 * into one DOWN, UP, MOVE or CANCEL call per pointer.
 */
package org.valmenex;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class stage extends GLSurfaceView {

	public stage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public stage(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// Must be set before a renderer is attached.
		setEGLContextClientVersion(2); 
		// Lets the view hold focus so key events reach onKeyDown.
		setFocusableInTouchMode(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch( keyCode )
		{
		// Menu is consumed here; Back goes on to the default handling, and so to onBackPressed.
		case KeyEvent.KEYCODE_MENU:
			return true;
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int time = toolkit.now();
		switch( event.getActionMasked() )
		{
		// A single-pointer down or up always concerns index 0.
		case MotionEvent.ACTION_DOWN:
			toolkit.sendTouchEvent( time, MotionEvent.ACTION_DOWN, event.getPointerId(0), event.getX(0), event.getY(0) );
			break;
		case MotionEvent.ACTION_UP:
			toolkit.sendTouchEvent( time, MotionEvent.ACTION_UP, event.getPointerId(0), event.getX(0), event.getY(0) );
			break;

		case MotionEvent.ACTION_MOVE:
			// One MOVE event carries every active pointer, so each is sent separately.
			for(int i=0; i<event.getPointerCount(); ++i)
				toolkit.sendTouchEvent( time, MotionEvent.ACTION_MOVE, event.getPointerId(i), event.getX(i), event.getY(i) );
			break;
			
		case MotionEvent.ACTION_CANCEL:
			for(int i=0; i<event.getPointerCount(); ++i)
				toolkit.sendTouchEvent( time, MotionEvent.ACTION_CANCEL, event.getPointerId(i), event.getX(i), event.getY(i) );
			break;
		
		case MotionEvent.ACTION_POINTER_DOWN:
			{
				// getActionIndex picks the pointer that went down; it is reported as a plain DOWN
				// so the receiver handles all pointers alike.
				int index = event.getActionIndex();
				toolkit.sendTouchEvent( time, MotionEvent.ACTION_DOWN, event.getPointerId(index), event.getX(index), event.getY(index) );
			}
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			{
				int index = event.getActionIndex();
				toolkit.sendTouchEvent( time, MotionEvent.ACTION_UP, event.getPointerId(index), event.getX(index), event.getY(index) );
			}
			break;
		}
		
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

    @Override
    protected void onSizeChanged( int width, int height, int oldwidth, int oldheight)
    {
        // Skipped in the layout editor, where the native side is not in use.
        if( !isInEditMode() )
        	cffi.SetFrameSize(width, height);
    }
}
