/*
 * A TextView that applies the asset font Gotham-book.ttf in each constructor, replacing any
 * typeface set from XML. setFontType switches to another asset font and applies it immediately.
 */
package com.dalrolio.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class GothamBookTextView extends TextView{

	String font_Name = "Gotham-book.ttf";//font file path from assets folder
	Typeface font;
	
	public GothamBookTextView(Context context) {        
		super(context);
		
		init(context);
	}
	public GothamBookTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
   }
	public GothamBookTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	public void setFontType(String font){
		font_Name = font;
		init(getContext());
	}
	/**
	 * The typeface is created from the assets folder by file name. On any failure the trace is
	 * printed and the existing typeface stays.
	 */
	private void init(Context context) {
		try{
			Typeface font = Typeface.createFromAsset(context.getAssets(), font_Name);
			setTypeface(font);	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
