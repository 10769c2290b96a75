/*
 * A TextView that loads Gotham-medium.ttf from assets in every constructor, after the superclass
 * has applied attributes. setFontType changes the font name and reloads it straight away.
 */
package com.dalrolio.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class GothamBoldTextView extends TextView{
	String font_Name = "Gotham-medium.ttf";//font file path from assets folder
	Typeface font;
	
	public GothamBoldTextView(Context context) {        
		super(context);
		
		init(context);
	}
	public GothamBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
   }
	public GothamBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	public void setFontType(String font){
		font_Name = font;
		init(getContext());
	}
	/**
	 * If the asset cannot be loaded, the exception is printed and the view keeps the typeface it
	 * already had.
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
