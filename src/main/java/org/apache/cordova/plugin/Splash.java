/*
 * Shows a full-screen translucent dialog with a loading text, an image and a progress bar as soon
 * as an instance is built, and lets page scripts update and close it. Script calls arrive off the
 * UI thread, so each method posts its view change with runOnUiThread. hide fades the view out, and
 * the fade-out listener dismisses the dialog when the animation ends. setMaxProgress must come
 * before setProgress, which scales against maxProgress.
 */
package org.apache.cordova.plugin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobileacademy.classics.R;

import org.apache.cordova.DroidGap;

public class Splash
{
	public DroidGap droidGap;
	
	public LinearLayout view;

	public Dialog dialog;

	public Animation fadein;
	
	public Animation fadeout;
	
	public TextView loadingText;

	public ImageView mobileAcademyLogo;

	public ProgressBar progressBar;

	/**
	 * Gives the anonymous listeners and runnables a name for this instance.
	 */
	public Splash self = this;

	public int maxProgress;
	
	public Splash(DroidGap droidGap)
	{
		this.droidGap = droidGap;
	
		// The same fade-in Animation object is later started on both the image and the progress
		// bar.
		this.fadein = AnimationUtils.loadAnimation(this.droidGap, R.anim.fade_in);
		this.fadeout = AnimationUtils.loadAnimation(this.droidGap, R.anim.fade_out);
		// Dismissing in onAnimationEnd keeps the dialog visible for the whole fade-out.
		this.fadeout.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				self.droidGap.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						self.dialog.dismiss();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
		});
		
		// Inflating into one LinearLayout lets the whole splash be added to the dialog and faded
		// as a single view.
		this.view = new LinearLayout(droidGap);
		LayoutInflater infalInflater = (LayoutInflater) droidGap.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		infalInflater.inflate(R.layout.splash_screen, this.view);
		
		this.loadingText = (TextView) this.view.findViewById(R.id.loadingText);
		this.loadingText.setTypeface(Typeface.createFromAsset(droidGap.getAssets(), "www/fonts/avenir_regular.otf"));

		this.mobileAcademyLogo = (ImageView) this.view.findViewById(R.id.mobileAcademyLogo);
		this.mobileAcademyLogo.startAnimation(this.fadein);
		
		this.progressBar = (ProgressBar) this.view.findViewById(R.id.progressBar);
		this.progressBar.startAnimation(this.fadein);
		
		this.dialog = new Dialog(droidGap, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.dialog.addContentView(this.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.dialog.show();
	}
	
	@JavascriptInterface
	public void hide()
	{
		droidGap.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				self.view.startAnimation(self.fadeout);
			}
		});
	}
	
	@JavascriptInterface
	public void setLoadingText(final String text)
	{
		droidGap.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				self.loadingText.setText(text);
			}
		});
	}
	
	@JavascriptInterface
	public void setProgress(int progress)
	{
		// Converts a step count into a percentage: with maxProgress 8, step 2 gives 2/8 × 100 =
		// 25. The float division keeps steps below the maximum from truncating to zero. If
		// maxProgress is still 0, the division yields infinity or NaN before the int cast.
		final int value = (int) ((float) progress / (float) this.maxProgress * 100);
		droidGap.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				self.progressBar.setProgress(value);
			}
		});
	}
	
	@JavascriptInterface
	public void setMaxProgress(int numberOfSteps)
	{
		this.maxProgress = numberOfSteps;
	}
}
