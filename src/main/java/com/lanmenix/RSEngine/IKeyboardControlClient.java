package com.lanmenix.RSEngine;

import android.view.View;

/**
 * Provides the view the on-screen keyboard attaches to; it may be null while none is shown.
 */
public interface IKeyboardControlClient
{
	/**
	 * Callers must handle null: ror returns null until its resources are ready.
	 */
	public View getGameView();
}
