/*
 * Renderer for a GLSurfaceView that hands each GL callback to the native engine: surface creation,
 * size changes and every frame. Constructing it loads the native library and publishes the
 * instance, context and APK path in static fields, so NativeInterface's native methods work only
 * after that. A Handler applies pending keep-screen-on changes to the shared surface on the thread
 * that created the renderer.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RSEngineRenderer implements GLSurfaceView.Renderer 
{	
	private static String TAG = "RSEngineRenderer";
	private static Context context;
	static String apkPath;
	public static RSEngineRenderer shareRenderer;
	
	// applies a pending keep-screen-on change to the surface
	private Handler handler = new Handler()
	{		
		public void handleMessage(Message msg)
		{
			if(isSetKeepScreen)
			{
				isSetKeepScreen = false;
				RSEngineSurface.shareGLSurface.setKeepScreenOn(newKeepScreenValue);
			}
		}
	};
	private boolean isSetKeepScreen = false;
	private boolean newKeepScreenValue = false;
	
	public RSEngineRenderer(Context c, String apkFilePath)
	{
		context = c;
		shareRenderer = this;
		apkPath = apkFilePath;
        System.loadLibrary("RSEngine");
	}
	
	public void onDrawFrame(GL10 gl) 
	{
		NativeInterface.nativeRender();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		NativeInterface.nativeResize(width, height);
	}

	/**
	 * Runs again whenever the GL surface is recreated. The engine is initialised first, then the
	 * resource container list is reset and replayed, and the reset needs nativeInit to have run
	 * first.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
            NativeInterface.nativeInit(apkPath);	    
            NativeInterface.setupResourceContainers();
	}   
}
