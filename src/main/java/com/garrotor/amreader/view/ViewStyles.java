/*
 * Static helpers that style views with text colors, GradientDrawable backgrounds and progress
 * bars. A progress bar is drawn as a left-anchored ClipDrawable over a solid shape. Variants
 * taking explicit colors use IssueListCallback's corner radius and border width. applyViewStyle,
 * applyViewBackground and applyListStyle instead read AppConfig color strings, prefix them with
 * '#' and parse them with Color.parseColor. Those strings must therefore be hex digits such as
 * FF0000, or parseColor throws IllegalArgumentException.
 */
package com.garrotor.amreader.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.view.issuelist.IssueListCallback;

import java.util.ArrayList;

public class ViewStyles {
	
	/**
	 * Each group gets its own GradientDrawable. A bgColor of 0 skips setColor, leaving only the
	 * optional border on an unfilled shape.
	 */
	public static void applyGroupBackground(int bgColor, int border, boolean isRounded, boolean hasBorder, ViewGroup... vwGroups)
	{
		for (ViewGroup vwGroup:vwGroups)
		{	
			GradientDrawable gd = new GradientDrawable();
			if (isRounded)
				gd.setCornerRadius(IssueListCallback.cornerRadius); 
			if (hasBorder)
				gd.setStroke(IssueListCallback.borderWidth, border);
			if (bgColor != 0)
				gd.setColor(bgColor);
			
			vwGroup.setBackgroundDrawable(gd);
		}
		
	}
	
	/**
	 * The border color doubles as the text color. The fill is always set, even when bgColor is 0.
	 */
	public static void applyButtonStyle(int bgColor, int buttonBorderColor, boolean isRounded, boolean hasBorder, Button... buttons)
	{
		for (Button button:buttons)
		{
			button.setTextColor(buttonBorderColor);
			GradientDrawable gd = new GradientDrawable();
			if (isRounded)
				gd.setCornerRadius(IssueListCallback.cornerRadius); 
			if (hasBorder)
				gd.setStroke(IssueListCallback.borderWidth, buttonBorderColor);
			gd.setColor(bgColor);
			
			button.setBackgroundDrawable(gd);
		}
		
	}
	
	/**
	 * CLEAR mode makes the indeterminate drawable draw nothing, so only the progress drawable
	 * shows. The ClipDrawable reveals the solid shape from the left in proportion to its level,
	 * which ProgressBar sets from the progress value.
	 */
	public static void applyProgressStyle(int color, int index, ProgressBar... pbs)
	{
			for (ProgressBar pb:pbs)
			{
				
				float[] radius = {0,0,0,0,0,0,0,0};
				ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radius, new 
						RectF(), radius));
				
				shapeDrawable.setBounds(0,0,0,0);
				shapeDrawable.getPaint().setColor(color);

				pb.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.CLEAR);
				
				ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
				pb.setProgressDrawable(clipDrawable);
				pb.invalidate();
			}
				
	}
	
	public static void applyTextColor(int color, TextView... labels)
	{
		for (TextView label:labels)
		{
			label.setTextColor(color);
		}
		
	}

	
	/**
	 * Branch order matters: Button extends TextView, so it is tested first; testing TextView first
	 * would give buttons only a text color. With dynamic true, a button gets a 5 px rounded
	 * drawable whose fill and stroke are both the primary color; otherwise it gets a flat color. A
	 * null dynamic throws NullPointerException when a Button is styled. Views of other types are
	 * left unchanged.
	 */
	public static void applyViewStyle(View v, Boolean dynamic)
	{
		if (v != null)
		{
			if (v instanceof Button)
			{
							Button s = (Button) v;
					
							s.setTextColor(Color.parseColor("#" + AppConfig.textColor));
							
					 		GradientDrawable gd = new GradientDrawable();
						    gd.setCornerRadius(5); 
						    gd.setStroke(5, Color.parseColor("#" + AppConfig.primaryColor));
						    gd.setColor(Color.parseColor("#" + AppConfig.primaryColor));
						 
						    if (dynamic) {
						    	s.setBackgroundDrawable(gd);
					
						     }    
						    else
						    {
						    	s.setBackgroundColor(Color.parseColor("#" + AppConfig.primaryColor));
						    }
					
			}
			else if (v instanceof TextView)
			{
					TextView s = (TextView) v;
					
					s.setTextColor(Color.parseColor("#" + AppConfig.textColor));
			}
			else if (v instanceof RelativeLayout)
			{
					RelativeLayout s = (RelativeLayout) v;
					s.setBackgroundColor(Color.parseColor("#" + AppConfig.primaryColor));
					
			}
			else if ((v instanceof LinearLayout)) {
				 LinearLayout s = (LinearLayout) v;
				 s.setBackgroundColor(Color.parseColor("#" + AppConfig.primaryColor));
				   
			}
			else if (v instanceof ProgressBar)
			{
				ProgressBar pb = (ProgressBar) v;
				
					float[] radius = {0,0,0,0,0,0,0,0};
					ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radius, new 
							RectF(), radius));
					
					shapeDrawable.setBounds(0,0,0,0);
					shapeDrawable.getPaint().setColor(Color.parseColor("#" + AppConfig.primaryColor));

					ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
					
					pb.setProgressDrawable(clipDrawable);
					pb.invalidate();
			}
			
				
				   

		}		
	}
	/**
	 * Applies the same primary-color background choice that applyViewStyle gives buttons, to any
	 * view.
	 */
	public static void applyViewBackground(View v, boolean dynamic)
	{
		if (v != null)
		{		
					 		GradientDrawable gd = new GradientDrawable();
						    gd.setCornerRadius(5); 
						    gd.setStroke(5, Color.parseColor("#" + AppConfig.primaryColor));
						    gd.setColor(Color.parseColor("#" + AppConfig.primaryColor));
						 
						    if (dynamic) {
						    	v.setBackgroundDrawable(gd);
					
						     }    
						    else
						    {
						    	v.setBackgroundColor(Color.parseColor("#" + AppConfig.primaryColor));
						    }
					
				   

		}		
	}
	
	/**
	 * Applies applyViewStyle's per-type styling to each non-null entry; progress bars here also
	 * have their indeterminate drawable cleared. A null or empty list does nothing.
	 */
	public static void applyListStyle(ArrayList<View> vwList, Boolean dynamic)
	{
			if (vwList != null)
			{
			 if (vwList.size() == 0)
				 return;
			for (View v:vwList) {
				
					if (v != null)
					{
							if (v instanceof Button)
							{
				    				Button s = (Button) v;
					
									s.setTextColor(Color.parseColor("#" + AppConfig.textColor));
					
							 		GradientDrawable gd = new GradientDrawable();
								    gd.setCornerRadius(5); 
								    gd.setStroke(5, Color.parseColor("#" + AppConfig.primaryColor));
								    gd.setColor(Color.parseColor("#" + AppConfig.primaryColor));
								 
								    if (dynamic) {
								    	s.setBackgroundDrawable(gd);
							
							     }    
								    else
								    {
								    	s.setBackgroundColor(Color.parseColor("#" + AppConfig.primaryColor));
								    }
							
							}
							else if (v instanceof TextView)
							{
									TextView s = (TextView) v;
									
									s.setTextColor(Color.parseColor("#" + AppConfig.textColor));
									continue;
							}
							else if (v instanceof RelativeLayout)
							{
									RelativeLayout s = (RelativeLayout) v;
									s.setBackgroundColor(Color.parseColor("#" + AppConfig.primaryColor));
									continue;
							}
							else if ((v instanceof LinearLayout)) {
								 LinearLayout s = (LinearLayout) v;
								 s.setBackgroundColor(Color.parseColor("#" + AppConfig.primaryColor));
								 continue;
							}
							else if (v instanceof ProgressBar)
							{
								ProgressBar pb = (ProgressBar) v;
								pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#" + AppConfig.primaryColor), PorterDuff.Mode.CLEAR);
								
									float[] radius = {0,0,0,0,0,0,0,0};
									ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radius, new 
											RectF(), radius));
									
									shapeDrawable.setBounds(0,0,0,0);
									shapeDrawable.getPaint().setColor(Color.parseColor("#" + AppConfig.primaryColor));
	
									ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
									
									pb.setProgressDrawable(clipDrawable);
									pb.invalidate();
							}
			
		}
			}
				
				   

		}		
		
	}
}
