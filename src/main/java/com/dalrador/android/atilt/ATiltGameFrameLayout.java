/*
 * A FrameLayout that can replace the game surface it shows with another surface view.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

//////////////////////////////////////////////////////////////////////////
//
//	ATiltGameFrameLayout
//
//	Frame layout, 'cept it lets swap out game viewing methods.
//
public class ATiltGameFrameLayout extends FrameLayout
{
	public ATiltGameFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ATiltGameFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ATiltGameFrameLayout(Context context)
	{
		super(context);
	}

	/**
	 * Both surfaces must be View subclasses, or the casts throw.
	 */
	public void swapGameSurface(ATiltGameSurface oldSurface, ATiltGameSurface newSurface)
	{
		Log.i("aTilt", "oldSurface = " + oldSurface);

		// The old surface is detached and removed without animation; the new one goes in at index
		// 0, so it is drawn beneath any other children.
		detachViewFromParent((View)oldSurface);
		removeDetachedView((View)oldSurface, false);

		addView((View)newSurface, 0);
	}
}
