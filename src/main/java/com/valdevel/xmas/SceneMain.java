/*
 * Builds the first menu scene: it picks button image assets by the device language, loads five
 * texture regions from the activity's button textures, sets a full-screen background and creates
 * five sprite buttons stacked down the screen's centre. Each button keeps its own pressed flag: a
 * touch down enlarges it by ten percent, and the matching touch up restores its size and posts its
 * action to the activity's UI thread. The actions are continue, new game, colors, a store page and
 * exit. The constructor must fill mButtonRegion before calling createButtons, because each sprite
 * is built from its region, and createButtons must run before the loop that scales and registers
 * every button.
 */
package com.valdevel.xmas;

import android.content.Intent;
import android.net.Uri;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;

//class of the first , menu scene
public class SceneMain extends Scene {
	
	/**
	 * Both arrays are indexed by the START, EXIT, CONTINUE, COLORS and BONUS constants below.
	 */
	private TextureRegion[] mButtonRegion;
	public Sprite[] mButton;

	/**
	 * Asset file names chosen in the constructor from the device language.
	 */
	private String sStart, sBonus, sContinue, sExit, sColors, sHighScores;
	
	private TsmActivity mContext;
	
	/**
	 * Must stay equal to the number of index constants (0 to 4), or the loops and array writes go
	 * out of bounds.
	 */
	private final int BUTTON_COUNT = 5;
	
	final int START = 0;
	final int EXIT = 1;
	final int CONTINUE = 2;
	final int COLORS = 3;
	final int BONUS = 4;
	
	//constructor
	public SceneMain (TsmActivity context) {
		// The scene gets one layer per Layers value, and the buttons are attached to the
		// BACKGROUND layer.
		super (TsmActivity.Layers.values().length);
		mButtonRegion = new TextureRegion[BUTTON_COUNT];
		mButton = new Sprite[BUTTON_COUNT];
		
		mContext = context;
		// Only the language code "ru" selects the _rus images; every other locale falls back to
		// the _eng images.
		String lang = mContext.getResources().getConfiguration().locale.getLanguage();
		if (lang.equals("ru")) {
			sStart = "start_rus.png";
			sHighScores = "highscores_rus.png";
			sContinue = "continue_rus.png";
			sExit = "exit_rus.png";
			sColors = "colors_rus.png";
			sBonus = "bonus_rus.png";
		}
		else {
			sStart = "start_eng.png";
			sHighScores = "highscores_eng.png";
			sContinue = "continue_eng.png";
			sExit = "exit_eng.png";
			sColors = "colors_eng.png";
			sBonus = "bonus_eng.png";
		}
		//prepare and load textures for main menu
		mButtonRegion[START] = TextureRegionFactory.createFromAsset (mContext.buttonTexture1, mContext, sStart, 0, 0); 
		mButtonRegion[EXIT] = TextureRegionFactory.createFromAsset(mContext.buttonTexture2, mContext, sExit, 0, 0);
		mButtonRegion[CONTINUE] = TextureRegionFactory.createFromAsset(mContext.buttonTexture4, mContext, sContinue, 0, 0);
		mButtonRegion[COLORS] = TextureRegionFactory.createFromAsset(mContext.buttonTexture5, mContext, sColors, 0, 0);
		mButtonRegion[BONUS] = TextureRegionFactory.createFromAsset(mContext.buttonTexture6, mContext, sBonus, 0, 0);
		
		//set the background
		setBackground(new SpriteBackground (new Sprite (0, 0, mContext.Width, mContext.Height, mContext.mBackgroundRegion1)));
		// Lets a touch that starts on a button keep reaching that button until the touch ends, so
		// the UP that completes a press is delivered to it.
		setTouchAreaBindingEnabled(true);
		
		//create buttons
		createButtons();
		for (int i=0; i<BUTTON_COUNT; i++) {
			// Scales each button to half the screen width: with Width 480 and a sprite 320 wide,
			// the scale is 480/320/2 = 0.75, which gives 240 pixels.
			mButton[i].setScale(mContext.Width / mButton[i].getWidth() / 2);
			mButton[i].setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			mButton[i].setAlpha(0.8f);
			registerTouchArea(mButton[i]);
			getChild(TsmActivity.Layers.BACKGROUND.ordinal()).attachChild(mButton[i]);
		}		
	}
	
	//buttons' creating
	private void createButtons() {
		//continue button
		mButton[CONTINUE] = new Sprite (0, 0, mButtonRegion[CONTINUE]) {
			// True between an accepted DOWN and its UP; the guard below drops a second DOWN and an
			// UP with no DOWN, so the action fires once per press.
			private boolean mDown = false;
			// Same factor the constructor applies, kept here to restore the size after the 1.1x
			// press enlargement.
			public final float scale = mContext.Width / getWidth() / 2;
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
										 float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Only Continue checks visibility, because it stays registered as a touch area
				// even while hidden.
				if (!isVisible()) return false;
				//process button events
				if ( (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && mDown) ||
					 (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP && !mDown) ) return false;
				switch (pSceneTouchEvent.getAction()) {
				case TouchEvent.ACTION_DOWN:
					mDown = true;
					setScale (1.1f * scale);
					break;
				case TouchEvent.ACTION_UP:
					mDown = false;
					setScale(scale);
					// The game call is posted to the activity's UI thread instead of running
					// inside the touch callback.
					mContext.runOnUiThread(new Runnable() {
                       @Override
						public void run() {
							mContext.continueGame ();
                       }
					});
					break;
				}
				return true;
			}		
		};
		// Buttons are spaced in steps of Width/8 around the screen centre: Continue at -3, Start
		// at -1.5, Colors at 0, Bonus at +1.5 and Exit at +3; with Height 800 and Width 480,
		// Continue sits at y = 400 - 180 = 220.
		mButton[CONTINUE].setPosition((mContext.Width-mButton[CONTINUE].getWidth())/2, mContext.Height/2 - 3f*mContext.Width/8f);
		// Continue is shown only when the "saved" preference is true at the time the scene is
		// built.
		mButton[CONTINUE].setVisible(mContext.mPreferences.getBoolean("saved", false));

		//start button
		mButton[START] = new Sprite (0, 0, mButtonRegion[START]) {
			private boolean mDown = false;
			public final float scale = mContext.Width / getWidth() / 2;
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
										 float pTouchAreaLocalX, float pTouchAreaLocalY) {
				//process button events
				if ( (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && mDown) ||
					 (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP && !mDown) ) return false;
				switch (pSceneTouchEvent.getAction()) {
				case TouchEvent.ACTION_DOWN:
					mDown = true;
					setScale (1.1f * scale);
					break;
				case TouchEvent.ACTION_UP:
					mDown = false;
					setScale(scale);
					mContext.runOnUiThread(new Runnable() {
                       @Override
						public void run() {
						   //clear previously saved recored
						   mContext.mPreferences.edit().putBoolean("saved", false).commit();
                     	   //start new game
							mContext.startNewGame ();
                       }
					});
					break;
				}
				return true;
			}		
		};
		mButton[START].setPosition((mContext.Width-mButton[START].getWidth())/2, mContext.Height/2 - 1.5f*mContext.Width/8f);
		
		
		//color button
		mButton[COLORS] = new Sprite (0, 0, mButtonRegion[COLORS]) {
			private boolean mDown = false;
			public final float scale = mContext.Width / getWidth() / 2;
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
										 float pTouchAreaLocalX, float pTouchAreaLocalY) {
				//process button events
				if ( (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && mDown) ||
					 (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP && !mDown) ) return false;
				switch (pSceneTouchEvent.getAction()) {
				case TouchEvent.ACTION_DOWN:
					mDown = true;
					setScale (1.1f * scale);
					break;
				case TouchEvent.ACTION_UP:
					mDown = false;
					setScale(scale);
					mContext.runOnUiThread(new Runnable() {
                       @Override
						public void run() {
                    	   	mContext.showColors ();
                       }
					});
					break;
				}
				return true;
			}		
		};
		mButton[COLORS].setPosition((mContext.Width-mButton[COLORS].getWidth())/2, mContext.Height/2);

		mButton[BONUS] = new Sprite (0, 0, mButtonRegion[BONUS]) {
			private boolean mDown = false;
			public final float scale = mContext.Width / getWidth() / 2;
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
										 float pTouchAreaLocalX, float pTouchAreaLocalY) {
				//process button events
				if ( (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && mDown) ||
					 (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP && !mDown) ) return false;
				switch (pSceneTouchEvent.getAction()) {
				case TouchEvent.ACTION_DOWN:
					mDown = true;
					setScale (1.1f*scale);
					break;
				case TouchEvent.ACTION_UP:
					mDown = false;
					setScale(scale);
					mContext.runOnUiThread(new Runnable() {
                       @Override
						public void run() {
						   //open related programs page in google play
						   Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						   // ACTION_VIEW with a market: URI asks the system to open the store's
						   // details page for that package id.
						   marketIntent.setData(Uri.parse("market://details?id=com.valdevel.smilville"));

						   mContext.startActivity(marketIntent);
                       }
					});
					break;
				}
				return true;
			}		
		};
		mButton[BONUS].setPosition((mContext.Width-mButton[BONUS].getWidth())/2, mContext.Height/2 + 1.5f*mContext.Width/8f);
		
		mButton[EXIT] = new Sprite (0, 0, mButtonRegion[EXIT]) {
			private boolean mDown = false;
			public final float scale = mContext.Width / getWidth() / 2;
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
										 float pTouchAreaLocalX, float pTouchAreaLocalY) {
				//process button events
				if ( (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && mDown) ||
					 (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP && !mDown) ) return false;
				switch (pSceneTouchEvent.getAction()) {
				case TouchEvent.ACTION_DOWN:
					mDown = true;
					setScale (1.1f * scale);
					break;
				case TouchEvent.ACTION_UP:
					mDown = false;
					setScale(scale);
					mContext.runOnUiThread(new Runnable() {
                       @Override
						public void run() {
                    	    //close the app
							mContext.finish ();
                       }
					});
					break;
				}
				return true;
			}		
		};
		mButton[EXIT].setPosition((mContext.Width-mButton[EXIT].getWidth())/2, mContext.Height/2 + 3*mContext.Width/8);
	}
}
