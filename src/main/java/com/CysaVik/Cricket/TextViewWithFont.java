/*
 * A TextView whose constructors all apply the shared WorldCup.customFont typeface and a red glow.
 */
package com.CysaVik.Cricket;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWithFont extends TextView
{
	public TextViewWithFont(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setTypeface(WorldCup.customFont);
		this.setGlow();
	}

	public TextViewWithFont(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setTypeface(WorldCup.customFont);
		this.setGlow();
	}
	
	public TextViewWithFont(Context context)
	{
		super(context);
		this.setTypeface(WorldCup.customFont);
		this.setGlow();
	}

	private void setGlow()
	{
		// A radius of 12 with zero offset in opaque red spreads evenly around the text, so it
		// shows as a glow rather than a drop shadow.
		this.setShadowLayer(12, 0, 0, 0XFFFF0000);
	}
}
