/*
 * An EditText that sets its typeface to the asset font Gotham-book.ttf in each constructor, after
 * the superclass applies attributes. setFontType stores another asset name and reloads it
 * immediately.
 */
package com.dalrolio.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class GothamEditText extends EditText{
	String font_Name = "Gotham-book.ttf";//font file path from assets folder
	Typeface font;
	
	public GothamEditText(Context context) {        
		super(context);
		
		init(context);
	}
	public GothamEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
   }
	public GothamEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	public void setFontType(String font){
		font_Name = font;
		init(getContext());
	}
	/**
	 * The asset path is relative to the assets root. If loading throws, the trace is printed and
	 * the field keeps its current typeface.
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
