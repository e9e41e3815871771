/*
 * Runs a colour-matching ball game on an N by N board with AndEngine, plus a home screen with a
 * countdown and a screen for choosing the seven ball colours. The engine calls onLoadEngine,
 * onLoadResources, onLoadScene and onLoadComplete in turn, and each step relies on the one before:
 * sprites need loaded textures, and balls need the board sprite's position. A board touch selects
 * a ball, then a touch on an empty cell reachable by a valid path moves it there. moveBallOnBoard
 * and putBallToBoard then chain through animation listeners into removeNeighboursOf, which scores
 * matches, or into nextTurn, which drops new random balls. The shared isReady flag blocks input
 * while any of these animations runs. SharedPreferences keep mute flags, colours, scores, rating
 * stars and the saved board between sessions.
 */
package com.valdevel.xmas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Random;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.physics.PhysicsHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.EngineOptions.ScreenOrientation;
import org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.anddev.andengine.entity.modifier.IEntityModifier.IEntityModifierMatcher;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.ui.activity.LayoutGameActivity;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.modifier.IModifier;

/**
 * Ball and stencil arrays share one index space: 0..MAX_COUNT-1 are board cells, and
 * MAX_COUNT..C7_INDEX-1 are the seven colour slots of the colours screen. Each ball sprite is a
 * child of the stencil with the same index, so scaling or hiding a stencil also scales or hides
 * its ball.
 */
public class TsmActivity extends LayoutGameActivity implements SensorEventListener{

	/**
	 * Board side. Cell size on screen is Width/N, each refill adds N/2 random balls, and the
	 * colours screen has N-1 slots.
	 */
	public final int N = 8;		// 8x8 = cells on board
	
	private enum GameScene{HOME, BOARD, SCORE, COLORS};
	private enum TrainingStep{SELECT_BALL, MOVE_BALL, FINISHED};
	private enum BallType{NONE, C1, C2, C3, C4, C5, C6, C7};
	private enum SoundType{SELECT, DENIED, DISAPEAR, POP};
	protected enum Layers{BACKGROUND, BOARD, BALL, FOREGROUND, TEXT};
	
	/**
	 * Equals 64 for N = 8. It is also the "no ball selected" value of mCurrentBall, and the
	 * colours board treats a cell number equal to it as outside the board.
	 */
	private final int MAX_COUNT = N*N;	// max number of balls on board
	private final int C1_INDEX = MAX_COUNT;
	/**
	 * 64 + 7 = 71, so both sprite arrays hold the 64 board cells plus one entry per ball colour
	 * C1..C7.
	 */
	private final int C7_INDEX = MAX_COUNT + BallType.C7.ordinal();
	private final int SNOWFLAKES_COUNT = 10;
	
	private static final int FONT_SIZE = 28;

	/**
	 * Filled by createBall in onLoadComplete; every entry is null before then.
	 */
	private AnimatedSprite mBalls[] = new AnimatedSprite[C7_INDEX];	// balls
	/**
	 * Holds a board cell index while a ball is selected. It is reset to MAX_COUNT when the ball
	 * moves, on undo and on a new game, because the old index may no longer hold a ball.
	 */
	private int mCurrentBall = MAX_COUNT;							// is a number of current selected ball

	public int Height;
	public int Width;

	/**
	 * Scale that makes a ball exactly one cell wide, Width/N divided by the ball frame width; it
	 * is set in createBall.
	 */
	float BallScale;

	private Board mBoard = new Board(N);// board class
	
	private Camera mCamera;

	/**
	 * Set false when a grow or shrink animation starts and set true again by its listener; board
	 * touches, colour touches, the undo button and the back key are refused while it is false.
	 */
	private boolean isReady = true;		// synch var
	
	private Texture mFontTexture;		// fonts
	private Font mFont;

	Texture mBallTexture;
	
	// textures
	public TextureRegion mBackgroundRegion1;
	private TextureRegion mBackgroundRegion2;
	
	private TiledTextureRegion mMuteSoundRegion;
	private TiledTextureRegion mMuteMusicRegion;
	private TiledTextureRegion mBackRegion;
	private TextureRegion mStarRegion;
	private TextureRegion mGrayStarRegion;
	private TextureRegion mSnowflakeRegion;
	private Sprite mSnowflake[] = new Sprite[SNOWFLAKES_COUNT];
	private PhysicsHandler mSnowflakeHandler[] = new PhysicsHandler[SNOWFLAKES_COUNT];

	private TextureRegion mStencilRegion;		// ball's stencil
	private TextureRegion mBoardRegion;
	private TextureRegion mSlotRegion;
	private Sprite mStencils[] = new Sprite[C7_INDEX];
	Sprite mBoardSprite;
	private Sprite mColorsBoardSprite;
	private Sprite mSlot;

	private TextureRegion mHelperRegion;
	private Sprite mHelperSprite;
	private TextureRegion mArmRegion;
	private Sprite mArmSprite;
	private TrainingStep mTrainingStep = TrainingStep.SELECT_BALL;//training

	private AnimatedSprite mMuteSound;
	private AnimatedSprite mMuteMusic;
	private AnimatedSprite mBack;//sound settings and undo

	private GameScene mCurrentScene = GameScene.HOME;
	
	private Scene mSceneBoard;
	private SceneMain mSceneMain;
	private Scene mSceneColors;
	
	private Sprite mStar[] = new Sprite[5]; // stars array

	// strings
	private String sHighScore;
	private String sScore;
	private String sHappyNY;
	private String sUntilNY;
	
	/**
	 * mPrevScore is the score before the last move, which undo (backTurn) restores.
	 */
	private long mScore; // current game score, previous score, high score
	private long mPrevScore;
	private long mHighScore;

	private Music mMusic = null;
	private final Sound mSound[] = new Sound[SoundType.values().length];

	/**
	 * Indexed by BallType ordinal; each entry is an index into mSpectre, chosen on the colours
	 * screen or taken from loadColors' defaults.
	 */
	private int[] mColors = new int[BallType.values().length]; // ball's colors
	/**
	 * One RGB triple per board cell, a hue wheel built by loadColors; on the colours screen, cell
	 * i shows colour i.
	 */
	private float[][] mSpectre = new float[MAX_COUNT][3];
	/**
	 * Colour index held by each of the N-1 slots on the colours screen, with -1 for an empty slot.
	 */
	private int[] mSelectSlot = new int[N-1];
	
	/**
	 * Each flag is 0 or 1 and is also used directly as the tile index of its button. mIsBack == 1
	 * means undo is not available.
	 */
	private int mIsMuteSound = 0, mIsMuteMusic = 0, mIsBack = 0;

	public SharedPreferences mPreferences;
	
	/**
	 * Target instant of the home-screen countdown; once it has passed, showTimeToNY shows the
	 * greeting instead.
	 */
	private static final GregorianCalendar ny_time = new GregorianCalendar(2015, 0, 1, 0, 0, 0);
	
	// buttons textures 
	public final Texture buttonTexture1 = new Texture(128, 32, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
	public final Texture buttonTexture2 = new Texture(128, 32, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
	public final Texture buttonTexture3 = new Texture(128, 32, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
	public final Texture buttonTexture4 = new Texture(128, 32, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
	public final Texture buttonTexture5 = new Texture(128, 32, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
	public final Texture buttonTexture6 = new Texture(128, 32, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

	// orientation sensor
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	/**
	 * Turns every stencil, and so its ball, to the device's orientation Z angle plus a random 0 or
	 * 1 degree so the balls do not line up exactly.
	 */
	@Override
	public void onSensorChanged(SensorEvent evt) {
		// Stencils exist only after onLoadComplete, so sensor events that arrive earlier are
		// ignored.
		if(mStencils[0]!=null){
			float angle = evt.values[SensorManager.DATA_Z];
			// Changes smaller than 5 degrees from stencil 0's current rotation are skipped, which
			// keeps the balls from jittering with sensor noise.
			if(Math.abs(angle-mStencils[0].getRotation()) < 5.0f) return;
			Random rand = new Random(System.currentTimeMillis());
			for(int i=0; i<C7_INDEX; i++){
				float randang = angle + rand.nextInt(2);
				mStencils[i].setRotation(randang);
			}
		}
	}
	
	// create engine
	@Override
	public Engine onLoadEngine() {
		// The camera uses the display size, so scene units match display pixels, and every layout
		// below is computed from Width and Height.
		Display display = getWindowManager().getDefaultDisplay();
		this.Width = display.getWidth(); //screen
		this.Height = display.getHeight();
		
		SensorManager senMan;
		Sensor sen;
		senMan = (SensorManager) getSystemService(SENSOR_SERVICE);
		sen = senMan.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		senMan.registerListener(this, sen, SensorManager.SENSOR_DELAY_GAME); // link to sensor
		
		// The language code chooses between the Russian and English UI strings.
		if(getResources().getConfiguration().locale.getLanguage().equals("ru")) { //translate
			sScore = "СЧЕТ";
			sHighScore = "РЕКОРД";
			sHappyNY = "С НОВЫМ ГОДОМ!";
			sUntilNY = "ДО НОВОГО ГОДА:";
		}
		else
		{
			sScore = "SCORE";
			sHighScore = "HIGHSCORE";
			sHappyNY = "HAPPY NEW YEAR!";
			sUntilNY = "UNTIL THE NEW YEAR:";
		}
		// Every persisted key lives in this one file: mute_sound, mute_music, colorN, score,
		// prevscore, highscore, back, saved, stars, plus whatever Board.load and Board.save use.
		mPreferences = getSharedPreferences("com.valdevel.smilville", MODE_PRIVATE);
		
		mCamera = new Camera(0, 0, this.Width, this.Height);
		EngineOptions eo = new EngineOptions(true, ScreenOrientation.PORTRAIT, new FillResolutionPolicy(), this.mCamera);
		eo.setNeedsMusic(true);
		eo.setNeedsSound(true);
		
		// Touch handlers run on the update thread, the same thread as entity updates, so they can
		// change sprites directly. Work that needs the UI thread, such as preferences, intents and
		// game logic, is posted with runOnUiThread.
		eo.getTouchOptions().setRunOnUpdateThread(true);
		
		return new Engine(eo);
	}

	// load resources
	@Override
	public void onLoadResources() {
		
		// load sounds
		// Set the base path
	    SoundFactory.setAssetBasePath("sfx/");
	    try {
	    	// Each sound is stored at its SoundType ordinal, so callers index mSound by type.
	    	this.mSound[SoundType.SELECT.ordinal()] = SoundFactory.createSoundFromAsset(this.mEngine.getSoundManager(), this, "select.mp3");
	    	this.mSound[SoundType.DENIED.ordinal()] = SoundFactory.createSoundFromAsset(this.mEngine.getSoundManager(), this, "denied.mp3");
	    	this.mSound[SoundType.POP.ordinal()] = SoundFactory.createSoundFromAsset(this.mEngine.getSoundManager(), this, "pop.mp3");
	    	this.mSound[SoundType.DISAPEAR.ordinal()] = SoundFactory.createSoundFromAsset(this.mEngine.getSoundManager(), this, "disapear.mp3");
	    } catch (final Exception e) {
	       e.printStackTrace();
	    }

	    this.mFontTexture = new Texture(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mFont = FontFactory.createFromAsset(this.mFontTexture, this, "font/ObelixPro.ttf", FONT_SIZE, true, Color.WHITE);
		this.mEngine.getTextureManager().loadTexture(this.mFontTexture);
		this.mEngine.getFontManager().loadFont(this.mFont);

		TextureRegionFactory.setAssetBasePath("gfx/");
		MusicFactory.setAssetBasePath("music/");
        this.mMusic = null;
        // If the music asset cannot be read, mMusic stays null, and every later use checks for
        // null first.
        try {
        	this.mMusic = MusicFactory.createMusicFromAsset(this.mEngine.getMusicManager(), this,  "music.mp3");
        	if(this.mMusic!=null){
        		this.mMusic.setLooping(true);
        	}
        } catch (final IOException e) {}
		
        // Load texture atlas, extracting the texture regions:
		Texture texture1 = new Texture(1024, 2048, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// Each image gets its own texture and sits at 0,0, so no region overlaps another.
		this.mBackgroundRegion1 = TextureRegionFactory.createFromAsset(texture1, this, "bck4.png", 0, 0);

		Texture texture2 = new Texture(1024, 2048, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mBackgroundRegion2 = TextureRegionFactory.createFromAsset(texture2, this, "bck2.png", 0, 0);

		Texture texture3 = new Texture(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mBoardRegion = TextureRegionFactory.createFromAsset(texture3, this, "board.png", 0, 0);

		Texture texture33 = new Texture(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mSlotRegion = TextureRegionFactory.createFromAsset(texture33, this, "slot.png", 0, 0);

		Texture texture4 = new Texture(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mStencilRegion = TextureRegionFactory.createFromAsset(texture4, this, "stencil.png", 0, 0); 

		// Left empty here. createBall cuts a ball region from it on each call, and it is loaded
		// with the others below.
		this.mBallTexture = new Texture(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		
		Texture texture6 = new Texture(128, 64, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mMuteSoundRegion = TextureRegionFactory.createTiledFromAsset(texture6, this, "mute_s.png", 0, 0, 2, 1);

		Texture texture7 = new Texture(128, 64, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mMuteMusicRegion = TextureRegionFactory.createTiledFromAsset(texture7, this, "mute_m.png", 0, 0, 2, 1);

		Texture texture71 = new Texture(128, 64, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mBackRegion = TextureRegionFactory.createTiledFromAsset(texture71, this, "back.png", 0, 0, 2, 1);

		Texture texture8 = new Texture(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// The two star images come from the platform's built-in drawables, not from assets.
		this.mStarRegion = TextureRegionFactory.createFromResource(texture8, this, android.R.drawable.star_on, 0, 0);

		Texture texture9 = new Texture(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mGrayStarRegion = TextureRegionFactory.createFromResource(texture9, this, android.R.drawable.star_off, 0, 0);

		Texture textureSnowflake = new Texture(64, 64, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mSnowflakeRegion = TextureRegionFactory.createFromAsset(textureSnowflake, this, "snowflake.png", 0, 0);

		Texture texture10 = new Texture(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mHelperRegion = TextureRegionFactory.createFromAsset(texture10, this, "helper.png", 0, 0);

		Texture texture11 = new Texture(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mArmRegion = TextureRegionFactory.createFromAsset(texture11, this, "arm.png", 0, 0);
		

		// load textures to memory
		this.mEngine.getTextureManager().loadTextures(texture1, texture2, texture3,
				this.mBallTexture, texture4, this.buttonTexture1, this.buttonTexture2, this.buttonTexture3,
				this.buttonTexture4, this.buttonTexture5, this.buttonTexture6, texture6, texture7,
				texture71, texture8, texture9, texture33, texture10, texture11, textureSnowflake);
	}
	
	@Override
	public Scene onLoadScene() {	
		// create scenes
		mSceneBoard = new Scene(Layers.values().length);
		// The home scene is returned at the end as the first scene the engine shows.
		mSceneMain = new SceneMain(this);
		mSceneColors = new Scene(1);
		
		//show records
		showHighScores();

		// The board and colours scenes share one background image, stretched to the full screen.
		mSceneBoard.setBackground(new SpriteBackground(new Sprite(0, 0, this.Width, this.Height, this.mBackgroundRegion2)));
		mSceneColors.setBackground(new SpriteBackground(new Sprite(0, 0, this.Width, this.Height, this.mBackgroundRegion2)));
		// Must come after all three scenes exist, because each flake is attached to layers of both
		// the home and the board scene.
		addSnowflakes();
		
		// The same instance is registered on the board and home scenes, so its total timer and
		// random source are shared by both.
		IUpdateHandler snowflakesHandler = new IUpdateHandler() {
			private float total = 0.0f;
			private final Random rand = new Random();
			@Override
			public void reset() { }

			@Override
			public void onUpdate(float pSecondsElapsed) {
				for(int i=0; i<SNOWFLAKES_COUNT; i++){
					// A flake that falls below the screen comes back at the top with a random x, a
					// new size and a speed from 30 to 49 px/s.
					if(mSnowflake[i].getY() > Height){
						mSnowflake[i].setPosition(rand.nextInt(Width), 0);
						// The scale is at most half a cell. For example, nextFloat 0.5, Width 480,
						// N 8 and a 64 px flake give 0.5*480/8/64/2 ≈ 0.234, about 15 px wide.
						mSnowflake[i].setScale(rand.nextFloat() * Width / N / mSnowflake[i].getWidth() / 2.0f);
						mSnowflakeHandler[i].setVelocityY(rand.nextInt(20) + 30);
					}
				}
				
				if(mCurrentScene == GameScene.HOME){
					total += pSecondsElapsed;			// calculate delta time
					// The countdown text is rebuilt about once a second, and only while the home
					// scene is current.
					if (total > 1.0f){
						showTimeToNY();
						total = 0;
					}
				}
			}
		};
		
		mSceneBoard.registerUpdateHandler(snowflakesHandler);
		mSceneMain.registerUpdateHandler(snowflakesHandler);
		// board sprite: select and move balls
		mBoardSprite = new Sprite(0, Height/N, this.mBoardRegion) {
			private boolean mDown = false;
			@Override 
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				
				// do not process if mDown event repeat
				if((pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN && mDown) ||
				   (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP && !mDown) )
					return false;
				
				// The touch arrives in the sprite's unscaled local coordinates, which is the size
				// passed to mBoard.setScreenSize.
				int num = mBoard.convertScreenToCell(pTouchAreaLocalX, pTouchAreaLocalY);

				switch (pSceneTouchEvent.getAction()) {
				// The touch is refused while an animation runs or while training expects another
				// cell. A ball under the finger becomes the selection; an empty cell becomes the
				// move target.
				case MotionEvent.ACTION_DOWN:
					mDown = true;
					if(!isReady)
						break;

					if(!checkTraining(num)){
						if(mIsMuteSound == 0)
							mSound[SoundType.DENIED.ordinal()].play();
						break;
					}
					
					// The previous selection goes back to the slow idle frames 0-1, and the new
					// one loops frames 2-3. Its stencil is enlarged 1.5 times until the finger
					// lifts.
					if(mBoard.getObject(num) != BallType.NONE.ordinal()){	// touch to ball
						if(mCurrentBall != MAX_COUNT)
							mBalls[mCurrentBall].animate(new long[]{3000,3000}, 0, 1, true);
						mCurrentBall = num;
						mBalls[mCurrentBall].animate(new long[]{2000,100}, 2, 3, true);
						mStencils[mCurrentBall].setScale(BallScale*1.5f);
					}else{												// touch to void
						if(mCurrentBall != MAX_COUNT){
							// The move is refused with the denied sound when the board finds no
							// valid path from the selection to the touched cell.
							if(!mBoard.isValidPath(mCurrentBall, num)){
								if(mIsMuteSound == 0)
									mSound[SoundType.DENIED.ordinal()].play();
								break;
							}
							moveBallOnBoard(mCurrentBall, num);
						}
					}
					
					return true;
				case MotionEvent.ACTION_UP:
					mDown = false;
					// The select sound plays only when the finger lifts over a ball and the
					// training gate still accepts that cell. The stencil returns to normal size in
					// every case.
					if(mCurrentBall != MAX_COUNT){
						if(mBoard.getObject(num) != BallType.NONE.ordinal())
							if(checkTraining(num))
								if(mIsMuteSound == 0)
									mSound[SoundType.SELECT.ordinal()].play();
						mStencils[mCurrentBall].setScale(BallScale);
					}
					break;
				}
				return false;
			}
		};
		
		// colors board: move a color into the first free slot
		mColorsBoardSprite = new Sprite(0, Height/N, this.mBoardRegion) {
			@Override 
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(!isReady)
					return false;

				if(pSceneTouchEvent.getAction() != MotionEvent.ACTION_DOWN)
					return false;
				
				int num = mBoard.convertScreenToCell(pTouchAreaLocalX, pTouchAreaLocalY);
				if(num == MAX_COUNT)
					return false;

				// slot starts at N-1, a value that is never a slot index, so it marks "no free
				// slot found".
				int color = num, slot = N-1;
				
				// Rejects a colour already in any slot, otherwise takes the first empty slot. If no
				// slot is empty, slot stays N-1 and the touch is refused.
				for(int i=0; i<N-1; i++){
					if(mSelectSlot[i] == color)
						return false;
					if(mSelectSlot[i] == -1 && slot == N-1)
						slot = i;
				}
				
				if(slot == N-1){
					if(mIsMuteSound == 0)
						mSound[SoundType.DENIED.ordinal()].play();
					return false;
				}
				mSelectSlot[slot] = color;

				// Input stays blocked until the slot ball has grown in. Meanwhile the chosen
				// colour shrinks out of the board over the same 0.5 s, so it cannot be picked
				// twice.
				isReady = false;
				mStencils[num].registerEntityModifier(new ScaleModifier(0.5f, BallScale, 0)); 
				mBalls[MAX_COUNT + slot].setColor(mSpectre[color][0], mSpectre[color][1], mSpectre[color][2]);
				mStencils[MAX_COUNT + slot].registerEntityModifier(
						new ScaleModifier(0.5f, 0, BallScale, new IEntityModifierListener(){
							@Override
							public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
								isReady = true;
								if(mIsMuteSound == 0)
									mSound[SoundType.POP.ordinal()].play();
							}
						}));
				
				return true;
			}
		};
		
		// convertScreenToCell and convertCellToScreen work in the board sprite's unscaled size;
		// scaling happens only on the sprite below.
		mBoard.setScreenSize(mBoardSprite.getWidth(), mBoardSprite.getHeight());

		mSceneBoard.registerTouchArea(mBoardSprite);
		mSceneColors.registerTouchArea(mColorsBoardSprite);
		

		// Standard alpha blending at 0.2, so the board image is only a faint grid behind the
		// balls.
		mBoardSprite.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mBoardSprite.setAlpha(0.2f);
		mBoardSprite.setScaleCenter(0, 0);
		// Scaled around the top-left corner so the board spans the full screen width while keeping
		// its top edge at Height/N.
		mBoardSprite.setScale(Width/mBoardSprite.getWidth());
		// With binding on, the move and up events of a gesture go to the area that got its DOWN,
		// so each handler's mDown pairing sees the matching UP.
		mSceneBoard.setTouchAreaBindingEnabled(true);
				
		mSceneBoard.getChild(Layers.BACKGROUND.ordinal()).attachChild(mBoardSprite);
		
		
		
		mColorsBoardSprite.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mColorsBoardSprite.setAlpha(0.2f);
		mColorsBoardSprite.setScaleCenter(0, 0);
		// Uses mBoardSprite's width because both sprites share the board region.
		mColorsBoardSprite.setScale(Width/mBoardSprite.getWidth());
		mSceneColors.setTouchAreaBindingEnabled(true);
				
		mSceneColors.attachChild(mColorsBoardSprite);
		
		
		// slots of selected colors: touching a slot returns its color to the board
		mSlot = new Sprite(Width/N/2, mBoardSprite.getY() + mBoardSprite.getHeightScaled() + this.mSlotRegion.getHeight(), this.mSlotRegion) {
			@Override 
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(!isReady)
					return false;

				if(pSceneTouchEvent.getAction() != MotionEvent.ACTION_DOWN)
					return true;
				
				int num = mBoard.convertScreenToCell(pTouchAreaLocalX, pTouchAreaLocalY);
				if(num >= N-1 || num < 0 || mSelectSlot[num] == -1)
					return false;

				isReady = false;
				// The slot ball shrinks while the colour grows back in at its board cell,
				// mSelectSlot[num]. Input resumes when the grow finishes.
				mStencils[MAX_COUNT + num].registerEntityModifier(new ScaleModifier(0.5f, BallScale, 0)); 
				mStencils[mSelectSlot[num]].registerEntityModifier(
						new ScaleModifier(0.5f, 0, BallScale, new IEntityModifierListener(){
							@Override
							public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
								isReady = true;
								if(mIsMuteSound == 0)
									mSound[SoundType.POP.ordinal()].play();
							}
						}));
				
				// The slot is emptied at once, so the next DOWN can fill it while the animations
				// run.
				mSelectSlot[num] = -1;
				
				return true;
			}
		};
		mSceneColors.registerTouchArea(mSlot);
		mSlot.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mSlot.setAlpha(0.2f);
		mSlot.setScaleCenter(0, 0);
		mSlot.setScale(Width/mBoardSprite.getWidth());
		mSceneColors.attachChild(mSlot);
		
		// Pressing enlarges the button by 10 percent, and releasing restores it and toggles the
		// flag on the UI thread. The flag is saved and shown through the tile index (0 = on, 1 =
		// muted).
		mMuteSound = new AnimatedSprite(0, 0, this.mMuteSoundRegion) {
			private boolean mDown = false;
			@Override 
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// do not process if mDown event repeat
				if((pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN && mDown) ||
				   (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP && !mDown) )
					return false;

				switch(pSceneTouchEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
			        mDown = true;
		            // Width/width/N is the scale that makes the button one cell wide.
		            this.setScale(Width/this.getWidth()/N*1.1f);
		            break;
				case MotionEvent.ACTION_UP:
					mDown = false;
		            this.setScale(Width/this.getWidth()/N);
		            runOnUiThread(new Runnable() {
						@Override
						public void run(){
							mIsMuteSound = (mIsMuteSound == 0 ? 1 : 0);
							mPreferences.edit().putInt("mute_sound", mIsMuteSound).commit();
							setCurrentTileIndex(mIsMuteSound);
						}
					});
					break;
				default:
					break;
				}
				return true;
			}
		};
		// Restores the saved mute state before the first frame, so the icon matches the setting.
		mIsMuteSound = mPreferences.getInt("mute_sound", 0);
		mMuteSound.setScaleCenter(0, 0);
		mMuteSound.setScale(Width/mMuteSound.getWidth()/N);
		// Buttons are right-aligned one cell apart: music at the right edge, sound one cell to its
		// left, undo two cells to its left.
		mMuteSound.setPosition(Width-2*mMuteSound.getWidthScaled(), 0);
		mMuteSound.setCurrentTileIndex(mIsMuteSound);

		mMuteMusic = new AnimatedSprite(0, 0, this.mMuteMusicRegion) {
			private boolean mDown = false;
			@Override 
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// do not process if mDown event repeat
				if((pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN && mDown) ||
				   (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP && !mDown) )
					return false;

				switch(pSceneTouchEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDown = true;
		            this.setScale(Width/this.getWidth()/N*1.1f);
		            break;
				case MotionEvent.ACTION_UP:
					mDown = false;
		            this.setScale(Width/this.getWidth()/N);
					runOnUiThread(new Runnable() {
						@Override
						public void run(){
							// Pauses or resumes the looping music at once, besides saving the
							// flag.
							mIsMuteMusic = (mIsMuteMusic == 0 ? 1 : 0);
							mPreferences.edit().putInt("mute_music", mIsMuteMusic).commit();
							if(mIsMuteMusic == 1){
								if(mMusic!=null) mMusic.pause();
							}else{
								if(mMusic!=null) mMusic.play();
							}
							setCurrentTileIndex(mIsMuteMusic);
						}
					});
					break;
				default:
					break;
				}
				return true;
			}
		};
		mIsMuteMusic = mPreferences.getInt("mute_music", 0);
		mMuteMusic.setScaleCenter(0, 0);
		mMuteMusic.setScale(Width/mMuteMusic.getWidth()/N);
		mMuteMusic.setPosition(Width-mMuteMusic.getWidthScaled(), 0);
		mMuteMusic.setCurrentTileIndex(mIsMuteMusic);

		// Undo button. It does nothing while undo is unavailable (mIsBack == 1) or while an
		// animation runs.
		mBack = new AnimatedSprite(0, 0, this.mBackRegion) {
			private boolean mDown = false;
			@Override 
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(mIsBack == 1 || !isReady)
					return false;
				
				// do not process if mDown event repeat
				if((pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN && mDown) ||
				   (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP && !mDown) )
					return false;

				switch(pSceneTouchEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDown = true;
		            this.setScale(Width/this.getWidth()/N*1.1f);
		            break;
				case MotionEvent.ACTION_UP:
					mDown = false;
		            this.setScale(Width/this.getWidth()/N);
					runOnUiThread(new Runnable() {
						@Override
						public void run(){
							// Set to 1 before backTurn, so only one undo is possible per move;
							// moveBallOnBoard sets it back to 0.
							mIsBack = 1;
							setCurrentTileIndex(mIsBack);
							backTurn();
						}
					});
					break;
				default:
					break;
				}
				return true;
			}
		};
		// Undo starts unavailable, because no move has been remembered yet.
		mIsBack = 1;
		mBack.setScaleCenter(0, 0);
		mBack.setScale(Width/mBack.getWidth()/N);
		mBack.setPosition(Width-3*mBack.getWidthScaled(), 0);
		mBack.setCurrentTileIndex(mIsBack);
		
		mSceneBoard.registerTouchArea(mMuteSound);
		mSceneBoard.registerTouchArea(mMuteMusic);
		mSceneBoard.registerTouchArea(mBack);
		
		mSceneBoard.getChild(Layers.BACKGROUND.ordinal()).attachChild(mMuteSound);
		mSceneBoard.getChild(Layers.BACKGROUND.ordinal()).attachChild(mMuteMusic);
		mSceneBoard.getChild(Layers.BACKGROUND.ordinal()).attachChild(mBack);

		// Front-to-back traversal tests the last-registered areas first, so the buttons get
		// touches before the board that was registered earlier.
		mSceneBoard.setOnAreaTouchTraversalFrontToBack();
		mSceneBoard.setTouchAreaBindingEnabled(true);

		// Tutorial sprites start just below the board and stay hidden until prepareTraining shows
		// them.
		mHelperSprite = new Sprite(0, mBoardSprite.getY() + mBoardSprite.getHeightScaled(), this.mHelperRegion);
		mHelperSprite.setVisible(false);
		mArmSprite = new Sprite(mHelperSprite.getX(), mHelperSprite.getY(), this.mArmRegion);
		mArmSprite.setVisible(false);
		mSceneBoard.getChild(Layers.FOREGROUND.ordinal()).attachChild(mArmSprite);
		mSceneBoard.getChild(Layers.FOREGROUND.ordinal()).attachChild(mHelperSprite);
		
		return mSceneMain;
	}
	
	/**
	 * Splits the remaining milliseconds into days, hours, minutes and seconds. For example,
	 * 90061000 ms gives 1, 1, 1, 1, shown as "01:01:01:01".
	 */
	private void showTimeToNY(){
		final GregorianCalendar now = new GregorianCalendar();
		final long diff = ny_time.getTimeInMillis() - now.getTimeInMillis();
		final long sec = diff/1000%60;
		final long minute = diff/60000%60;
		final long hour = diff/3600000%24;
		final long day = diff/86400000;
		
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Java keeps the sign in / and %, so once the target is a full second past, at
				// least one part is negative and the greeting is shown.
				boolean isNY = (day < 0 || hour < 0 || minute < 0 || sec < 0);
				// The text layer is cleared and rebuilt on every tick, so the high-score line is
				// re-added here from mHighScore, which showHighScores keeps current.
				mSceneMain.getChild(Layers.TEXT.ordinal()).detachChildren();
				final Text score = new Text(0, 0, mFont, sHighScore + ": " + mHighScore, HorizontalAlign.LEFT);
				mSceneMain.getChild(Layers.TEXT.ordinal()).attachChild(score);
				if(isNY){
					Text timetoNY = new Text(0, 0, mFont, sHappyNY, HorizontalAlign.LEFT);
					// Centred horizontally: the title sits at 1.5 text heights and the countdown
					// at 3.
					timetoNY.setPosition((Width - timetoNY.getWidth())/2, timetoNY.getHeight()*1.5f);
					mSceneMain.getChild(Layers.TEXT.ordinal()).attachChild(timetoNY);
				}else{
					final String str = String.format("%02d:%02d:%02d:%02d", day, hour, minute, sec);
					Text timetoNY = new Text(0, 0, mFont, sUntilNY, HorizontalAlign.LEFT);
					timetoNY.setPosition((Width - timetoNY.getWidth())/2, timetoNY.getHeight()*1.5f);
					mSceneMain.getChild(Layers.TEXT.ordinal()).attachChild(timetoNY);
					Text countdown = new Text(0, 0, mFont, str, HorizontalAlign.LEFT);
					countdown.setPosition((Width - countdown.getWidth())/2, countdown.getHeight()*3.0f);
					mSceneMain.getChild(Layers.TEXT.ordinal()).attachChild(countdown);
				}
			}
		});

	}
	
	/**
	 * Starts each flake at the top with a random x, a scale of up to half a cell and a downward
	 * speed of 30..49 px/s, driven by its own PhysicsHandler.
	 */
	private void addSnowflakes(){
		Random rand = new Random();
		for(int i=0; i<SNOWFLAKES_COUNT; i++){
			mSnowflake[i] = new Sprite(rand.nextInt(Width), 0, this.mSnowflakeRegion);
			mSnowflake[i].setScaleCenter(0, 0);
			mSnowflake[i].setScale(rand.nextFloat() * Width / N / mSnowflake[i].getWidth() / 2.0f);
			mSnowflakeHandler[i] = new PhysicsHandler(mSnowflake[i]);
			mSnowflakeHandler[i].setVelocityY(rand.nextInt(20) + 30);
			mSnowflake[i].registerUpdateHandler(mSnowflakeHandler[i]);
			mSceneMain.getChild(Layers.BACKGROUND.ordinal()).attachChild(mSnowflake[i]);
			mSceneBoard.getChild(Layers.BACKGROUND.ordinal()).attachChild(mSnowflake[i]);
		}
	}

	/**
	 * Redraws the five rating stars from the saved "stars" count. Star i sits i+1 widths from the
	 * right edge, so index 4 is leftmost, and filled stars run from the left. For example, stars =
	 * 3 fills indices 2, 3 and 4.
	 */
	private void showStars(){
		final int stars = mPreferences.getInt("stars", 0);
		for(int i=0; i<5; i++){
			TextureRegion reg;
			if(i >= 5 - stars)
				reg = this.mStarRegion;
			else
				reg = this.mGrayStarRegion;

			final int idx = i;
			final TextureRegion starRegion = reg;
			// Sprites are swapped on the update thread, so the old star is unregistered and
			// detached before its replacement is added.
			runOnUpdateThread(new Runnable(){
				@Override
				public void run() {
					mSceneMain.unregisterTouchArea(mStar[idx]);
					mSceneMain.getChild(Layers.FOREGROUND.ordinal()).detachChild(mStar[idx]);

					mStar[idx] = new Sprite(Width-(idx+1)*starRegion.getWidth(), 0, starRegion){
						@Override 
						public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
							// Acts on the UP of a tap only, as the home buttons do, so a tap rates once.
							if(pSceneTouchEvent.getAction() != MotionEvent.ACTION_UP)
								return true;
							runOnUiThread(new Runnable() {
								@Override
								public void run(){
									// Tapping star idx stores 5-idx, the count from the left edge
									// up to the tapped star. The stars are then redrawn and the
									// store page is opened.
									mPreferences.edit().putInt("stars", 5-idx).commit();
									showStars();
									Intent marketIntent = new Intent(Intent.ACTION_VIEW);
									marketIntent.setData(Uri.parse("market://details?id=com.valdevel.xmas"));
									startActivity(marketIntent);
								}
							});
							return true;
						}
					};
					
					mSceneMain.registerTouchArea(mStar[idx]);
					mSceneMain.getChild(Layers.FOREGROUND.ordinal()).attachChild(mStar[idx]);
				}
			});
		}
	}

	/**
	 * On the colours screen, each board cell i shows spectrum colour i. Colours already assigned
	 * to C1..C7 are hidden on the board (scale 0) because they appear in the slots, and slot s
	 * shows mColors[s+1].
	 */
	public void showColors(){
		loadColors();
		for(int i=0; i<MAX_COUNT; i++){
			mBalls[i].setColor(mSpectre[i][0], mSpectre[i][1], mSpectre[i][2]);
			mBalls[i].animate(new long[]{3000,3000}, 0, 1, true);
			boolean isVisible = true;
			for(int j=1; j<N; j++)
				if(mColors[j] == i){
					isVisible = false;
					break;
				}
			mStencils[i].setVisible(true);
			mStencils[i].setScale(isVisible ? BallScale : 0);
		}
		
		for(int i=MAX_COUNT; i<C7_INDEX; i++){
			mStencils[i].setScale(BallScale);
			mStencils[i].setVisible(true);
			int color = mColors[i-MAX_COUNT+1];
			mBalls[i].setColor(mSpectre[color][0], mSpectre[color][1], mSpectre[color][2]);
			// mSelectSlot is seeded with the current colours, so going back without changes saves
			// the same set.
			mSelectSlot[i-MAX_COUNT] = color;
		}

		// Re-enables input even if an animation on the board screen was cut short by leaving it.
		isReady = true;
		
		mCurrentScene = GameScene.COLORS;
		
		mEngine.setScene(mSceneColors);
	}
	
	private void backTurn(){
		// Restores the score from before the last move, then rolls the board back one step.
		mScore = mPrevScore;
		mCurrentBall = MAX_COUNT;	// the restored board may not hold the selected ball
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				final Text score = new Text(0, 0, mFont, sScore + ": " + String.valueOf(mScore), HorizontalAlign.LEFT);
				mSceneBoard.getChild(Layers.TEXT.ordinal()).detachChildren();
				mSceneBoard.getChild(Layers.TEXT.ordinal()).attachChild(score);
			}
		});
		mBoard.undo();
		
		// load fields to resource
		for(int i=0; i<MAX_COUNT; i++){
			// Every cell is redrawn without animation from the restored board, and empty cells are
			// hidden and zero-scaled.
			int type = mBoard.getObject(i);
			if(type != BallType.NONE.ordinal())	
				putBallToBoard(i, BallType.values()[type], true, false);
			else{
				mStencils[i].setVisible(false);
				mStencils[i].setScale(0f);
			}
		}
	}
	
	// create resources
	@Override
	public void onLoadComplete() {
		
		// create ball's textures
		for(int i=0; i<MAX_COUNT; i++){
			// createBall adds half a cell to this position to centre the ball. Board stencils join
			// both the board layer and the colours scene, where they show the palette.
			float pos[] = mBoard.convertCellToScreen(i);
			pos = mBoardSprite.convertLocalToSceneCoordinates(pos[0], pos[1]);
			createBall(i, pos[0], pos[1]);
			mSceneBoard.getChild(Layers.BOARD.ordinal()).attachChild(mStencils[i]);
			mSceneColors.attachChild(mStencils[i]);
		}
		
		for(int i=MAX_COUNT; i<C7_INDEX; i++){
			// Slot balls use the slot sprite's conversion for cells 0..6, so they line up in the
			// slot row.
			float pos[] = mBoard.convertCellToScreen(i - MAX_COUNT);
			pos = mSlot.convertLocalToSceneCoordinates(pos[0], pos[1]);
			createBall(i, pos[0], pos[1]);
			mSceneColors.attachChild(mStencils[i]);
		}
	}

	@Override
    protected void onPause() {
        // Music pauses with the activity; onResume restarts it only on the board scene when it is
        // not muted.
        if(this.mMusic != null)
        	if(this.mMusic.isPlaying())
                this.mMusic.pause(); 
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this); // no tilt while paused
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SensorManager senMan = (SensorManager) getSystemService(SENSOR_SERVICE);
        senMan.registerListener(this, senMan.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        // Re-registers the orientation listener that onPause removed.
        if((mCurrentScene == GameScene.BOARD) && (mIsMuteMusic == 0))
        	if(this.mMusic != null)
        		this.mMusic.play();
    }

    @Override
    protected int getLayoutID() {
		return R.layout.main;
    }

    @Override
    protected int getRenderSurfaceViewID() {
		return R.id.xmllayoutRenderSurfaceView;
    }
    
    /**
     * Gates board touches during the tutorial: the first touch must be cell 26+20, the ball to
     * select, and the next must be cell 28, the target. Each accepted touch advances
     * mTrainingStep, so the call changes state and is not a pure check.
     */
    private boolean checkTraining(int num){
		// return true if training completed or the expected cell was touched
		if(mTrainingStep == TrainingStep.FINISHED)
			return true;

		switch(mTrainingStep){
		case SELECT_BALL:
			if(num!=(26+20))
				return false;
			
			// helper says select current ball
			if(mIsMuteSound == 0)
				mSound[SoundType.SELECT.ordinal()].play();
			
			// Moves the arm to one cell left of and below target cell 28, then bobs it half a cell
			// diagonally every 0.5 s.
			float[] pos = mBoard.convertCellToScreen(28);
			pos = mBoardSprite.convertLocalToSceneCoordinates(pos[0], pos[1]);
			float square = mBoardSprite.getWidthScaled()/N;
			mArmSprite.setPosition(pos[0] - square, pos[1] + square);
			// Old modifiers are removed first; otherwise the earlier loop would keep moving the
			// arm alongside the new one.
			mArmSprite.unregisterEntityModifiers(new IEntityModifierMatcher(){
				@Override
				public boolean matches(IModifier<IEntity> pObject) {
					return true;
				}
			});
			mArmSprite.registerEntityModifier(new LoopEntityModifier(new MoveModifier(0.5f, mArmSprite.getX(), mArmSprite.getX() + square/2, mArmSprite.getY(), mArmSprite.getY() - square/2)));
			mTrainingStep = TrainingStep.MOVE_BALL;
			break;
		// Only MOVE_BALL reaches here, because FINISHED returned earlier.
		default:
			if(num != 28)
				return false;
			
			// helper says move ball to current cell and finish training
			mArmSprite.setVisible(false);
			// The helper shrinks to nothing over 2 s instead of being hidden at once.
			mHelperSprite.registerEntityModifier(new ScaleModifier(2.0f, 1, 0));
			mTrainingStep = TrainingStep.FINISHED;
		}
    	
    	return true;
    }
    
    private void loadBoard(){
    	// Restores board contents, then redraws every cell without animation, so no matching or
    	// refill runs.
    	mBoard.load(mPreferences);
		// load fields to resource
		for(int i=0; i<MAX_COUNT; i++){
			int type = mBoard.getObject(i);
			if(type != BallType.NONE.ordinal())	
				putBallToBoard(i, BallType.values()[type], true, false);
			else{
				mStencils[i].setVisible(false);
				mStencils[i].setScale(0f);
			}
		}
    }
    
	/**
	 * Resumes the saved game. loadColors must run before loadBoard, because putBallToBoard tints
	 * balls through mColors.
	 */
	public void continueGame() {
		
		mTrainingStep = TrainingStep.FINISHED;
		mArmSprite.setVisible(false);
		mHelperSprite.setVisible(false);
    	loadColors();
		if((mIsMuteMusic == 0))
			if(this.mMusic != null)
				this.mMusic.play();

		isReady = true;
		// Defaults to 1, undo unavailable, when no game was saved.
		mIsBack = mPreferences.getInt("back", 1);
		mBack.setCurrentTileIndex(mIsBack);
		mScore = mPreferences.getLong("score" , 0);
		mPrevScore = mPreferences.getLong("prevscore" , 0);
		
		loadBoard();
    	
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				final Text score = new Text(0, 0, mFont, sScore + ": " + String.valueOf(mScore), HorizontalAlign.LEFT);
				mSceneBoard.getChild(Layers.TEXT.ordinal()).detachChildren();
				mSceneBoard.getChild(Layers.TEXT.ordinal()).attachChild(score);
			}
		});
		mCurrentScene = GameScene.BOARD;

		mEngine.setScene(mSceneBoard);

	}

	public void startNewGame() {
		
		// The tutorial is skipped once the saved high score exceeds 4. A high score of 4 or less
		// replays it.
		if(mPreferences.getLong("highscore", 0) > 4){
			mTrainingStep = TrainingStep.FINISHED;
			mArmSprite.setVisible(false);
			mHelperSprite.setVisible(false);
		}else{
			mTrainingStep = TrainingStep.SELECT_BALL;
		}

		if((mIsMuteMusic == 0))
			if(this.mMusic != null)
				this.mMusic.play();

		isReady = true;
		loadColors();
		mIsBack = 1;
		mBack.setCurrentTileIndex(mIsBack);

		mScore = 0;
		mPrevScore = 0;
		// clearBoard also cancels pending animations, so no listener from the old game calls back
		// into this one.
		mCurrentBall = MAX_COUNT;	// a selection of the old board does not carry over
		clearBoard();
		
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				final Text score = new Text(0, 0, mFont, sScore + ": 0", HorizontalAlign.LEFT);
				mSceneBoard.getChild(Layers.TEXT.ordinal()).detachChildren();
				mSceneBoard.getChild(Layers.TEXT.ordinal()).attachChild(score);
			}
		});
		
		// Outside training, the board starts with N/2 random balls; in training it starts with the
		// fixed tutorial layout.
		if(mTrainingStep == TrainingStep.FINISHED)
			nextTurn(N/2);		// put N/2 random balls
		else
			prepareTraining();
		
		mCurrentScene = GameScene.BOARD;

		mEngine.setScene(mSceneBoard);
	}
	
	/**
	 * Places four C1 balls at fixed cells and points the arm at cell 26+20. The animated puts
	 * start before addObject, but addObject runs at once, so the cells hold balls when the 0.5 s
	 * grow listeners check them. isRandom true means these puts never trigger a refill.
	 */
	private void prepareTraining(){
		// put N/2 balls color 1
		
		putBallToBoard(26, BallType.C1, true, true);
		putBallToBoard(27, BallType.C1, true, true);
		putBallToBoard(29, BallType.C1, true, true);
		putBallToBoard(26+20, BallType.C1, true, true);
		
		mBoard.addObject(26, BallType.C1.ordinal());
		mBoard.addObject(27, BallType.C1.ordinal());
		mBoard.addObject(29, BallType.C1.ordinal());
		mBoard.addObject(26+20, BallType.C1.ordinal());
		
		// prepare helper
		mArmSprite.setVisible(true);
		mHelperSprite.setVisible(true);
		mHelperSprite.setScale(1);
		
		float[] pos = mBoard.convertCellToScreen(26+20);
		pos = mBoardSprite.convertLocalToSceneCoordinates(pos[0], pos[1]);
		float square = mBoardSprite.getWidthScaled()/N;
		mArmSprite.setPosition(pos[0] - square, pos[1] + square);
		
		mArmSprite.setScale(1);
		mArmSprite.unregisterEntityModifiers(new IEntityModifierMatcher(){
			@Override
			public boolean matches(IModifier<IEntity> pObject) {
				return true;
			}
		});
		mArmSprite.registerEntityModifier(new LoopEntityModifier(new MoveModifier(0.5f, mArmSprite.getX(), mArmSprite.getX() + square/2, mArmSprite.getY(), mArmSprite.getY() - square/2)));

		// Overrides the false set by the animated puts, so the player can touch while the balls
		// are still growing.
		isReady = true;
	}
	
	/**
	 * The stencil is centred on the cell centre and carries the ball as a child at 0,0, and only
	 * the stencil is scaled. BallScale is recomputed on every call but always gets the same value.
	 */
	private void createBall(int i, float x, float y){
		TiledTextureRegion mBallRegionTiled = TextureRegionFactory.createTiledFromAsset(this.mBallTexture, this, "ball.png", 0, 0, 2, 2); 

		// Half a cell in integer pixels. For example, Width 480 and N 8 give 480/8/2 = 30.
		float shiftX = Width/N/2;
		float shiftY = Width/N/2;
		
		x += shiftX;
		y += shiftY;
		
		AnimatedSprite ball = new AnimatedSprite(0, 0, mBallRegionTiled);
		ball.setVisible(true);
		ball.animate(new long[]{3000,3000}, 0, 1, true);
		BallScale = Width/N/ball.getWidth();
				
		Sprite stencil = new Sprite(0, 0, this.mStencilRegion) ;
		stencil.setPosition(x - stencil.getWidth()/2, y - stencil.getHeight()/2);
		stencil.setVisible(false);
		stencil.setScale(BallScale);
		stencil.attachChild(ball);

		mBalls[i] = ball;
		mStencils[i] = stencil;
	}

	/**
	 * Removes the listed cells from the board and shrinks their stencils. num itself is removed
	 * once and not counted, so count is the number of other balls taken.
	 */
	private int removeNeighboursOf(int num){
		ArrayList<Integer> list = mBoard.getNeighbours(num);
		int count = 0;
		boolean isAddScore = false;
		
		for(int i=0; i<list.size(); i++){
			int neighbour = list.get(i);
			// A second entry for num is skipped after the first has been removed.
			if(isAddScore && neighbour == num)		continue;
			mBoard.removeObject(neighbour);

			mStencils[neighbour].registerEntityModifier(
					new ScaleModifier(0.5f, BallScale, 0, new IEntityModifierListener(){
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							isReady = true;
							// Each shrink listener checks for an empty board. The first to find it
							// empty refills with N/2 balls, and since addObject is immediate, the
							// later listeners see a filled board.
							if(mBoard.getFreeCells().size() == N*N)
								nextTurn(N/2);	// put N/2 random balls
						}
					}));
			if(neighbour == num)		isAddScore = true;
			else count++;
		}
		

		// add score if equal balls were removed
		if(count > 0){
			if(mIsMuteSound == 0)
				mSound[SoundType.DISAPEAR.ordinal()].play();
			// The score is credited only when at least one other ball matched. The new high score
			// is saved immediately, not only on exit.
			mPrevScore = mScore;
			// Adds the ball that caused the match. Example: three equal neighbours plus the moved
			// ball give 4 points.
			count++;
			mScore += count;
			if(mPreferences.getLong("highscore", 0) < mScore)
				mPreferences.edit().putLong("highscore", mScore).commit();
			runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					final Text score = new Text(0, 0, mFont, sScore + ": " + String.valueOf(mScore), HorizontalAlign.LEFT);
					mSceneBoard.getChild(Layers.TEXT.ordinal()).detachChildren();
					mSceneBoard.getChild(Layers.TEXT.ordinal()).attachChild(score);
					score.registerEntityModifier(new ScaleModifier(0.3f, 1.5f, 1));
				}
			});
		}
		
		// Returns 0 when no other ball matched; putBallToBoard uses that to decide whether the
		// turn adds new balls.
		return count;
	}
	/**
	 * Drops count balls of random colours C1..C7 into distinct free cells; each chosen cell is
	 * removed from the list. Returns false without placing anything when free cells ≤ count, for
	 * example 4 free cells and count 4, which the caller treats as game over.
	 */
	private boolean nextTurn(int count) {
	    Random rand = new Random(System.currentTimeMillis());
		ArrayList<Integer> vector = mBoard.getFreeCells();
		
		if(vector.size() <= count)	return false;
		
		for(int i=0; i<count; i++){
			int rColor = rand.nextInt(BallType.values().length-1)+1;
			int rCell = rand.nextInt(vector.size());
			int num = vector.get(rCell);
			vector.remove(rCell);
			mBoard.addObject(num, rColor);
			// Random balls also go through the animated path, so a random ball that lands next to
			// its colour scores too.
			putBallToBoard(num, BallType.values()[rColor], true, true);
		}

		return true;
	}

	/**
	 * Builds a 64-entry hue wheel in six ramps of N+3 = 11 steps: red→yellow, →green, →cyan,
	 * →blue, →magenta, →red. The last ramp stops at index 63. For example, i = 16 lies in the
	 * second ramp and gives r = (22-16)/11 ≈ 0.545, g = 1, b = 0.
	 */
	private void loadColors(){
		for(int i=0; i<MAX_COUNT; i++){
			float r, g, b;
			if((i<N+3)){
				r = 1;
				g = (float)i/(N+3);
				b = 0;
			}else
			if((i<2*(N+3))){
				r = (float)(2*(N+3)-i)/(N+3);
				g = 1;
				b = 0;
			}else
			if((i<3*(N+3))){
				r = 0;
				g = 1;
				b = (float)(i-2*(N+3))/(N+3);
			}else
			if((i<4*(N+3))){
				r = 0;
				g = (float)(4*(N+3)-i)/(N+3);
				b = 1;
			}else
			if((i<5*(N+3))){
				r = (float)(i-4*(N+3))/(N+3);
				g = 0;
				b = 1;
			}else{
				r = 1;
				g = 0;
				b = (float)(6*(N+3)-i)/(N+3);				
			}
			mSpectre[i][0] = r;
			mSpectre[i][1] = g;
			mSpectre[i][2] = b;
		}
		
		// Default colours 0, 6, 11, 22, 33, 44 and 55 give red, orange, yellow, green, cyan, blue
		// and magenta on this wheel.
		mColors[BallType.C1.ordinal()] = mPreferences.getInt("color1", 0);
		mColors[BallType.C2.ordinal()] = mPreferences.getInt("color2", 6);
		mColors[BallType.C3.ordinal()] = mPreferences.getInt("color3", 11);
		mColors[BallType.C4.ordinal()] = mPreferences.getInt("color4", 22);
		mColors[BallType.C5.ordinal()] = mPreferences.getInt("color5", 33);
		mColors[BallType.C6.ordinal()] = mPreferences.getInt("color6", 44);
		mColors[BallType.C7.ordinal()] = mPreferences.getInt("color7", 55);
	}

	/**
	 * Without animation, the ball just appears, which is used for restores. With animation, it
	 * grows in over 0.5 s and input stays blocked. The listener then checks for matches on the UI
	 * thread, and a player's move (isRandom false) that scores nothing adds N/2 random balls.
	 */
	private void putBallToBoard(final int num, final BallType type, final boolean isRandom, boolean animation){
		int color = mColors[type.ordinal()];
		mBalls[num].setColor(mSpectre[color][0], mSpectre[color][1], mSpectre[color][2]);
		if(!animation){
			mBalls[num].animate(new long[]{3000,3000}, 0, 1, true);
			mStencils[num].setScale(BallScale);
			mStencils[num].setVisible(true);
		}else{
			isReady = false;
			mBalls[num].animate(new long[]{3000,3000}, 0, 1, true);
			mStencils[num].setVisible(true);
			mStencils[num].registerEntityModifier(
					new ScaleModifier(0.5f, 0, BallScale, new IEntityModifierListener(){
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							runOnUiThread(new Runnable() {
								@Override 			// remove equal color neighbours from board if exist
								public void run() {
									// The cell may have been emptied in the meantime, by a clear
									// or by a removal, so nothing runs for it then.
									if(mBoard.getObject(num) != BallType.NONE.ordinal()){
										if(removeNeighboursOf(num) == 0){
											if(!isRandom && mIsMuteSound == 0)
												mSound[SoundType.POP.ordinal()].play();
											// Only a move that scores nothing brings new balls. A
											// failed refill means the board is full: the saved
											// flag and continue button are cleared and the game
											// returns home.
											if(!isRandom)
												if(!nextTurn(N/2))		// put N/2 random balls
												{
													mPreferences.edit().putBoolean("saved", false).commit();
													mSceneMain.mButton[mSceneMain.CONTINUE].setVisible(false);
													clearBoard();
													showHomeScreen();
												}
										}
										// Random and tutorial balls re-enable input themselves.
										// After a player's move, input comes back through the
										// random balls' own listeners or the removal listeners.
										if(isRandom)
											isReady = true;
									}
								}
							});
						}
					}));
		}

	}

	/**
	 * Cancels every pending modifier, so no grow or shrink finishes later and rescales a cleared
	 * cell or calls back into the game.
	 */
	private void clearBoard(){
		mBoard.clear();
		for(int i=0; i<MAX_COUNT; i++){
			mStencils[i].unregisterEntityModifiers(new IEntityModifierMatcher(){
				@Override
				public boolean matches(IModifier<IEntity> pObject) {
					return true;
				}
			});
			mStencils[i].setVisible(false);
			mStencils[i].setScale(0);
		}
	}

	/**
	 * Shrinks the ball at from, then on the UI thread saves the board for undo, moves the ball to
	 * to and grows it there. That grow continues into scoring or refilling through putBallToBoard.
	 */
	private void moveBallOnBoard(final int from, final int to){
		isReady = false;
		// Saved before the move so undo can restore the score from before any match this move
		// makes.
		mPrevScore = mScore;
		mStencils[from].registerEntityModifier(
				new ScaleModifier(0.5f, BallScale, 0, new IEntityModifierListener(){
					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Taken before any change, so undo returns to the board as it was
								// before this move.
								mBoard.remember();// remember mBoard state
								mStencils[from].setVisible(false);
								// Reads the colour before removeObject clears the cell.
								// mCurrentBall still equals from here.
								BallType color = BallType.values()[mBoard.getObject(mCurrentBall)];
								mBoard.removeObject(from);
								mCurrentBall = MAX_COUNT;
								mBoard.addObject(to, color.ordinal());
								putBallToBoard(to, color, false, true);
								
								// Each completed move makes one undo available again.
								mIsBack = 0;
								mBack.setCurrentTileIndex(mIsBack);
							}
						});
					}
				}));
	}
	
	/**
	 * Caches the saved high score in mHighScore for the countdown redraw and shows it on the home
	 * screen. The rating stars appear only once it exceeds 50.
	 */
	private void showHighScores() {
		final long highscore = mPreferences.getLong("highscore", 0);
		mHighScore = highscore;
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				Text score = new Text(0, 0, mFont, sHighScore + ": " + highscore, HorizontalAlign.LEFT);
				mSceneMain.getChild(Layers.TEXT.ordinal()).detachChildren();
				mSceneMain.getChild(Layers.TEXT.ordinal()).attachChild(score);
			}
		});
		// show stars after 50 points
		if(highscore > 50){
			showStars();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While an animation runs, every key is refused and not passed to the superclass.
		if(!isReady)
			return false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{ 
			switch (mCurrentScene) {
			// Colours are saved as color1..color7, the keys loadColors reads, and only when all
			// N-1 slots are filled; otherwise the old choice stays.
			case COLORS:
				boolean isSave = true;
				for(int i=0; i<N-1; i++){
					if(mSelectSlot[i] == -1){
						isSave = false;
					}
				}
				
				if(isSave){
					for(int i=0; i<N-1; i++){
						mPreferences.edit().putInt("color" + String.valueOf(i+1), mSelectSlot[i]).commit();
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						showHomeScreen();
					}
				});
				break;
			// Leaving the board always saves the game first, so continue can resume it.
			case BOARD:				
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						saveGame();
						showHomeScreen();
					}
				});
				break;
			default:
				break;
			}
 
			// The back key is consumed on every scene, including home, where it does nothing.
			return true;
		}
		else
			super.onKeyDown(keyCode, event);
		
		return false;
	}

	private void showHomeScreen(){
		// Music is paused on the home screen; continueGame and startNewGame start it again.
		if(this.mMusic!=null) this.mMusic.pause();
		
		mCurrentScene = GameScene.HOME;
		showHighScores();
		mEngine.setScene(mSceneMain);
	}
	
	/**
	 * Stores score, previous score and undo state. Board.save stores the cells.
	 */
	private void saveGame() {
		mPreferences.edit().putLong("score", mScore).commit();
		mPreferences.edit().putLong("prevscore", mPrevScore).commit();
		mPreferences.edit().putInt("back", mIsBack).commit();
		// Shows the continue button, which the game-over path in putBallToBoard hides again.
		mPreferences.edit().putBoolean("saved", true).commit();
		mSceneMain.mButton[mSceneMain.CONTINUE].setVisible(true);
		mBoard.save(mPreferences);
	}
}
