/*
 * Loads the native library "megjb" once, when the application process starts.
 */
package com.fenriza.adventure.youxijidi;

import android.app.Application;

public class CmApplication extends Application { 
	@Override
	public void onCreate() { 
	    System.loadLibrary("megjb"); 
	} 
}
