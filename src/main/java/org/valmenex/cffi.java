/*
 * Declares the native entry points of the engine library that main loads; every method is static
 * and has no Java body. main calls the path, lifecycle, frame and touch methods. The EventInput
 * overloads take a string, int, double or boolean value.
 */
package org.valmenex;

public class cffi {

	public static native void SetPathInfo(String packagecodepath, String appdatapath);
	public static native void SetAppName(String appname);
	public static native void PostEvent(String event);
	public static native void SetFrameSize(int width, int height);
	public static native void Start();
	public static native void Update(int tick);
	public static native void Idle();
	public static native void Pause();
	public static native void Resume();
	public static native void TouchDown(int timestamp,int index,float x,float y);
	public static native void TouchUp(int timestamp,int index,float x,float y);
	public static native void TouchMove(int timestamp,int index,float x,float y);
	public static native void TouchCancel(int timestamp,int index,float x,float y);
	public static native void EventInput(String value);
	public static native void EventInput(int value);
	public static native void EventInput(double value);
	public static native void EventInput(boolean value);

}
