/*
 * Runs a single-activity light app built on a ViewFlipper. Child 0 is a main page with a wheel of
 * icons, and the other children hold torch, camouflage, changing colour, night light, blinking,
 * Morse, SOS, clock, settings and info pages. Taps and menu items store a code in myShiftNextView,
 * and animButton plays a press animation. flipPage then slides to the page and starts its mode:
 * the screen modes set window brightness and keep the screen on, while the flash modes drive the
 * camera torch under a partial wake lock. Periodic effects are Runnables that repost themselves on
 * per-mode Handlers, and doResetWindow cancels them all, restores brightness and releases the wake
 * lock; cmdReturnToMain runs it before sliding back. Settings are read from SharedPreferences at
 * start and copied into the settings controls, then read back and saved when the settings page is
 * left.
 */
package de.ixtavik.android.lightmynightlight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Also acts as the colour picker's listener and as the preview surface's callback, so chosen
 * colours and surface changes come back into this same instance.
 */
public class MainActivity extends Activity implements ColorPicker.OnColorChangedListener, SurfaceHolder.Callback {
	/**
	 * Open only while a flash mode runs. openCamera creates it, and turnOffTorch and onDestroy
	 * release it and set it back to null; cmdDisplayTouched uses non-null to tell a flash mode
	 * from a screen mode.
	 */
	private Camera myCamera;
	private SurfaceHolder mySurfaceHolder;
	/**
	 * The page view whose push-again message is showing; set by flashPushAgainMessage and cleared
	 * by hidePushAgainMessage.
	 */
	private View myDisplayTouchedView;
	/**
	 * 0 before the first touch on a light page and 1 after it; a touch while it is 1 ends the
	 * mode, and the end of the message animation sets it back to 0.
	 */
	private int myDisplayTouchedCounter;
	private PowerManager myPowerManager;
	/**
	 * Taken only for torch, blinking, Morse and SOS in flipPage, and released by doResetWindow.
	 */
	private PowerManager.WakeLock myWakeLock;  

	/**
	 * Name of the SharedPreferences file that loadPreferences reads and storePreferences writes.
	 */
	private String myPreferenceFile = "lightmynight";  
	private String myURLDonate = "http://www.donate.example/donate.html";
	private String myURLFullVersion = "https://play.google.com/store/apps/details?id=com.example.nightlightfull";
	/**
	 * When true, initLiteVersion forces the sleep timers, the Morse text and disabled colour
	 * buttons; setSettings then leaves the timer fields disabled, and initLeadBolt loads its web
	 * view.
	 */
	private boolean myLeadBoltShow = true;
	private String myLeadBoltID = "YOUR_LEADBOLT_SECTION_ID";

	/**
	 * All brightness fields are percent from 1 to 100. The seek bars hold value minus one, and the
	 * window gets value / 100, so 50 becomes a screenBrightness of 0.5.
	 */
	private int myCamouflageBrightness;
	private int myCamouflageColor;
	/**
	 * 1 when the slow radio button is checked and 5 for the fast one; RunnableChangingLight moves
	 * the colour components by this step every 100 ms.
	 */
	private int myChangingLightSpeed;
	private int myChangingLightBrightness;
	private boolean myChangingLightSleepTimer;
	/**
	 * Sleep timer lengths are minutes, kept within 1 to 240 by getValueIntegerOfEditText and
	 * multiplied by 60000 when posted.
	 */
	private int myChangingLightSleepTimerLenght;
	private int myNightLightBrightness;
	private int myNightLightColor;
	private boolean myNightLightSleepTimer;
	private int myNightLightSleepTimerLenght;
	/**
	 * Seek bar progress from 0 to 4, stored without the offset used for brightness;
	 * startBlinkingLightBlinking turns it into a half period in milliseconds.
	 */
	private int myBlinkingLightSpeed;
	/**
	 * When true, the back key ends a light page; when false, back is not handled there and a
	 * double touch on the display ends the mode instead.
	 */
	private boolean myCheckBackKey;
	/**
	 * Text sent on the Morse page; loadPreferences replaces an empty stored value with the app
	 * name.
	 */
	private String myMorseText;
	private int myClockColorBrightness;
	private int myClockColor;

	// Morsecode
	private ArrayList<String> myMorseLetters2Morse;	// Es wird der Buchstaben mit Leerraumen in separiete Charaters aufgesplittet.
	private String myMorseText4TextViewShift;		// Der 'Text' für den Shift, um die Morsezeichen vor, nachher und in der Mitte darzustellen	
	private Hashtable<String, String> myMorseCode;	// hier werden Buchstaben und die Ercheinungsfolge der Signale abgelegt
	/**
	 * Index of the character being sent in myMorseText4TextViewShift; doMorsing raises it at each
	 * letter-end marker and resets it on wrap-around.
	 */
	private int myMorseTextIndex;
	/**
	 * Index of the current symbol in myMorseLetters2Morse; startMorsing sets it to -1 because
	 * doMorsing increments before reading.
	 */
	private int myMorseIndex;

	// Blinking
	private int myHandlerBlinkingLightPeriod;
	private boolean myBlinkingLightBlinkState;

	// Shift von Page zu Page 
	private int myShiftDirection;
	/**
	 * Values 1 to 10 are ViewFlipper child indices of the page to open. 11 turns the torch off, 12
	 * returns to the main page, 13 returns from settings and saves them, and 0 means the main page
	 * is showing.
	 */
	private int myShiftNextView;

	// Animation in Change Light 
	private int myColorCyclerIndex = 0;
	private int myColorCyclerR = 255;
	private int myColorCyclerG = 0;
	private int myColorCyclerB = 0;

	// Controls
	private TextView myMorseTextViewMorseCode;
	/**
	 * The left, right and middle views show the sent part, the rest and the current character of
	 * the text; startMorsing looks them up in the shown page.
	 */
	private TextView myMorseTextViewTextL;
	private TextView myMorseTextViewTextR;
	private TextView myMorseTextViewTextM;
	private TextView myClockTextView;
	// Handler
	private Handler myHandlerClock;
	private Handler myHandlerChangingLight;
	private Handler myHandlerBlinkingLight;
	private Handler myHandlerMorse;
	private Handler myHandlerSleepTimer;
	// Handler - Standart Periode
	private int myMorseLengthDit = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Needs the content view set first, since initialize looks up views from the layout.
		initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu shows on the main page (0), on camouflage, changing light and night light (2 to
		// 4) and on the clock (8), and while returning (12, 13). It stays hidden for torch,
		// blinking, Morse, SOS, settings, info and torch-off, and returning false keeps it closed.
		boolean curShowMenu = true;
		if (myShiftNextView != 0 
				&& myShiftNextView != 12
				&& myShiftNextView != 13
				&& (myShiftNextView < 2
				||  myShiftNextView > 4)
				&& myShiftNextView != 8) {
			curShowMenu = false;
		}

		if (curShowMenu) {
			return super.onPrepareOptionsMenu(menu);
		} else
			return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
		case R.id.menuSettings:
			// On a light page, the running mode is stopped and the window restored before
			// switching. The null view makes animButton flip at once, without a press animation.
			if (myShiftNextView != 0) {
				doResetWindow();
			}
			openSettings(null);
			break;
		case R.id.menuInfo:
			if (myShiftNextView != 0) {
				doResetWindow();
			}
			openInfo(null);
			break;
		case R.id.menuDonate:
			if (myShiftNextView != 0) {
				doResetWindow();
			}
			cmdDonate(null);
			break;
		}

		return true;
	}

	private void initialize() {
		// das geht erst, wenn das ganze Layout fertig aufgebaut wurde.
		RelativeLayout curLayout = (RelativeLayout) findViewById(R.id.rlMainContent);
		// The listener is never removed, so initializeImageViewPositions runs after every global
		// layout pass and places the icons again after each new pass.
		ViewTreeObserver vto = curLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout() {
				initializeImageViewPositions();
			}
		});

		// Starts with forward slides, no push-again message pending and no remembered page view.
		myShiftDirection = 0;
		myDisplayTouchedCounter  = 0;
		myDisplayTouchedView = null;

		createMorseCodeTable();

		ViewFlipper curViewFlipper = (ViewFlipper) findViewById(R.id.vfMainContent);
		// Same forward animations that setViewFlipperNext sets for direction 0; child 0 is the
		// main page.
		curViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.animator.slide_in_right));
		curViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.animator.slide_out_left));
		curViewFlipper.setDisplayedChild(0);

		// Font für die Uhr !
		Typeface curTypeface = Typeface.createFromAsset(getAssets(), "fonts/newdigitalfont.ttf");
		myClockTextView = (TextView) findViewById(R.id.tvClockTime);
		myClockTextView.setTypeface(curTypeface);
		// Drehwinkel des Textes für die Uhr
		myClockTextView.setRotation(90);

		// Einstellungen in den Speicher
		loadPreferences();
		initLiteVersion();
		setSettings();
		initColorCycle();

		// Versionsnummer auslesen
		try{
			// Fills the info page label from the installed package's versionName; a lookup failure
			// only prints the stack trace.
			PackageInfo curPackageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			TextView curTextView = (TextView) findViewById(R.id.lblInfoAppVersion);
			curTextView.setText(curPackageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// LeadBolt initialisieren
		initLeadBolt();
	}

	/**
	 * Keys are single lower-case characters, because cleanMorseText lowercases each character
	 * before lookup. The space maps to a single space, which doMorsing treats as the word pause.
	 * Any character without a key is turned into "_", which has an entry, so getMorseCode4Char
	 * finds a code for every character of a cleaned text.
	 */
	private void createMorseCodeTable() {
		myMorseCode = new Hashtable<String, String>();
		myMorseCode.put(" ", " ");
		myMorseCode.put(".", ".-.-.-");
		myMorseCode.put(",", "--..--");
		myMorseCode.put(":", "---...");
		myMorseCode.put(";", "-.-.-.");
		myMorseCode.put("?", "..--..");
		myMorseCode.put("-", "-....-");  
		myMorseCode.put("_", "..--.-");
		myMorseCode.put("(", "-.--.");
		myMorseCode.put(")", "-.--.-");
		myMorseCode.put("'", ".----.");
		myMorseCode.put("=", "-...-");
		myMorseCode.put("+", ".-.-.");
		myMorseCode.put("/", "-..-.");
		myMorseCode.put("@", ".--.-.");
		myMorseCode.put("a", ".-");
		myMorseCode.put("b", "-...");
		myMorseCode.put("c", "-.-.");
		myMorseCode.put("d", "-..");
		myMorseCode.put("e", ".");
		myMorseCode.put("f", "..-.");
		myMorseCode.put("g", "--.");
		myMorseCode.put("h", "....");
		myMorseCode.put("i", "..");
		myMorseCode.put("j", ".---");
		myMorseCode.put("k", "-.-");
		myMorseCode.put("l", ".-..");
		myMorseCode.put("m", "--");
		myMorseCode.put("n", "-.");
		myMorseCode.put("o", "---");
		myMorseCode.put("p", ".--.");
		myMorseCode.put("q", "--.-");
		myMorseCode.put("r", ".-.");
		myMorseCode.put("s", "...");
		myMorseCode.put("t", "-");
		myMorseCode.put("u", "..-");
		myMorseCode.put("v", "...-");
		myMorseCode.put("w", ".--");
		myMorseCode.put("x", "-..-");
		myMorseCode.put("y", "-.--");
		myMorseCode.put("z", "--..");
		myMorseCode.put("0", "-----");
		myMorseCode.put("1", ".----");
		myMorseCode.put("2", "..---");
		myMorseCode.put("3", "...--");
		myMorseCode.put("4", "....-");
		myMorseCode.put("5", ".....");
		myMorseCode.put("6", "-....");
		myMorseCode.put("7", "--...");
		myMorseCode.put("8", "---..");
		myMorseCode.put("9", "----.");
	}

	/**
	 * Places the six mode icons evenly on a circle inside the wheel image, and puts the torch and
	 * SOS icons on the wheel's vertical centre line above and below its centre.
	 */
	private void initializeImageViewPositions() {
		int[] curImagesResIDs = { R.id.ivMainCamouflage, 
				R.id.ivMainNightLight, 
				R.id.ivMainChangingLight, 
				R.id.ivMainMorse, 
				R.id.ivMainBlinkingLight, 
				R.id.ivMainClock };

		// Each value is applied as curR / 50 * value, a fraction of twice the radius: 10 moves the
		// icon circle 0.2·R inward, 9 lifts the torch 0.18·R and 20 lowers SOS 0.4·R.
		float curProzentRadius = 10;
		float curProzentTorchShift = 9;
		float curProzentSOSShift = 20;

		// Radius des Rads auslesen
		ImageView curImageView = (ImageView) findViewById(R.id.ivMainWheel);
		float curX = curImageView.getLeft();
		float curY = curImageView.getTop();
		float curW = curImageView.getWidth();
		float curH = curImageView.getHeight();
		float curRX = curW / 2;
		float curRY = curH / 2;
		// The smaller half side is the radius. For example, a 500 by 400 wheel gives curR 200 and
		// an icon circle radius of 200 - 40 = 160.
		double curR = Math.min(curRX, curRY);
		double curRIcons = curR - (curR / 50 * curProzentRadius);

		// Center des Kreises errechnen
		float curCX = curX + curRX;
		float curCY = curY + curRY;

		// alle Komponenten im Kreis ausrichten
		double curIncrementPW = (2 * Math.PI) / curImagesResIDs.length;
		for (int i = 0; i < curImagesResIDs.length; i++) {
			double curAlpha = (i * curIncrementPW) - (Math.PI / 2);  // Pi/2 verschiebt alles um 90 Grad
			curImageView = (ImageView) findViewById(curImagesResIDs[i]);
			// Centres the icon on its circle point by subtracting half its width and height from
			// the point's coordinates.
			int newLeft = (int) Math.round(curCX + Math.cos(curAlpha) * curRIcons)
					- Math.round(curImageView.getWidth() / 2f);
			int newTop = (int) Math.round(curCY + Math.sin(curAlpha) * curRIcons)
					- Math.round(curImageView.getHeight() / 2f);
			// Lays the view out directly at the computed spot, keeping its measured size.
			curImageView.layout(newLeft,
					newTop,
					newLeft + curImageView.getMeasuredWidth(),
					newTop + curImageView.getMeasuredHeight());
		}

		// Torch verschieben
		curImageView = (ImageView) findViewById(R.id.ivMainTorch);
		// Horizontally centred on the wheel, and shifted up from the centre by 0.18·R.
		int newLeft = Math.round(curCX - curImageView.getMeasuredWidth() / 2f);
		int newTop = (int) Math.round((curCY - curImageView.getMeasuredHeight() / 2f) - (curR / 50 * curProzentTorchShift));
		curImageView.layout(newLeft,
				newTop,
				newLeft + curImageView.getMeasuredWidth(),
				newTop + curImageView.getMeasuredHeight());

		// SOS verschieben
		curImageView = (ImageView) findViewById(R.id.ivMainSOS);
		newLeft = Math.round(curCX - curImageView.getMeasuredWidth() / 2f);
		newTop = (int) Math.round((curCY - curImageView.getMeasuredHeight() / 2f) + (curR / 50 * curProzentSOSShift));
		curImageView.layout(newLeft,
				newTop,
				newLeft + curImageView.getMeasuredWidth(),
				newTop + curImageView.getMeasuredHeight());
	}

	/**
	 * Back to pure red at index 0. This keeps index and components in step, so each 255-wide phase
	 * starts at a full or empty channel.
	 */
	private void initColorCycle(){
		myColorCyclerIndex = 0;
		myColorCyclerR = 255;
		myColorCyclerG = 0;
		myColorCyclerB = 0;
	}

	/**
	 * Defaults when a key is missing: brightness 50, red colours, slow changing light, sleep
	 * timers on for 1 minute, blinking speed 1, back key off, and the app name as Morse text.
	 */
	private void loadPreferences() {
		SharedPreferences curSharedPreferences = getSharedPreferences(myPreferenceFile, MODE_PRIVATE);

		myCheckBackKey = curSharedPreferences.getBoolean("CheckBackKey", false);

		myCamouflageBrightness = curSharedPreferences.getInt("CamouflageBrightness", 50);
		myCamouflageColor =  curSharedPreferences.getInt("CamouflageColor", Color.RED);

		myChangingLightSpeed = curSharedPreferences.getInt("ChangingLightSpeed", 1);
		myChangingLightBrightness = curSharedPreferences.getInt("ChangingLightBrightness", 50);
		myChangingLightSleepTimer =  curSharedPreferences.getBoolean("ChangingLightSleepTimer", true);
		myChangingLightSleepTimerLenght = curSharedPreferences.getInt("ChangingLightSleepTimerLength", 1);

		myNightLightBrightness =  curSharedPreferences.getInt("NightLightBrightness", 50);
		myNightLightColor =  curSharedPreferences.getInt("NightLightColor", Color.RED);
		myNightLightSleepTimer =  curSharedPreferences.getBoolean("NightLightSleepTimer", true);
		myNightLightSleepTimerLenght = curSharedPreferences.getInt("NightLightSleepTimerLength", 1);

		myBlinkingLightSpeed = curSharedPreferences.getInt("BlinkingLightSpeed", 1);

		myMorseText = curSharedPreferences.getString("MorseText", getString(R.string.app_name));

		myClockColor =  curSharedPreferences.getInt("ClockColor", Color.RED);
		myClockColorBrightness = curSharedPreferences.getInt("ClockBrightness", 50);

		// An empty stored text falls back to the app name, so the Morse page does not start with
		// nothing to send.
		if (myMorseText.length() == 0) {
			myMorseText = getString(R.string.app_name);
		}
	}

	/**
	 * Copies the field values into the settings controls; cmdReturnToMainFromSettings does the
	 * reverse.
	 */
	private void setSettings() {
		// Einstellungen
		CheckBox curCheckBox;
		curCheckBox = (CheckBox)findViewById(R.id.cbSettingsBackKey);
		curCheckBox.setChecked(myCheckBackKey);
		SeekBar curSeekBar;
		curSeekBar = (SeekBar)findViewById(R.id.sbSettingsCamouflageIntensitaet);
		// The seek bar holds value minus one, so brightness 50 shows as progress 49;
		// cmdReturnToMainFromSettings adds the one back.
		curSeekBar.setProgress(myCamouflageBrightness - 1);
		setImageViewBackgroundColor(R.id.ivSettingsCamouflageFarbe, myCamouflageColor);

		curSeekBar = (SeekBar)findViewById(R.id.sbSettingsChangingLightIntensitaet);
		curSeekBar.setProgress(myChangingLightBrightness - 1);
		curCheckBox = (CheckBox)findViewById(R.id.cbSettingsChangingLightSleeptimer);
		curCheckBox.setChecked(myChangingLightSleepTimer);
		EditText curEditText = (EditText) findViewById(R.id.etSettingsChangingLightTimerLenght);
		curEditText.setText(String.valueOf(myChangingLightSleepTimerLenght));
		// In lite mode initLiteVersion has disabled the field and it must stay disabled; otherwise
		// the field follows the checkbox.
		if (!myLeadBoltShow) {
			curEditText.setEnabled(curCheckBox.isChecked());
		}

		curSeekBar = (SeekBar)findViewById(R.id.sbSettingsNightLightIntensitaet);
		curSeekBar.setProgress(myNightLightBrightness - 1);
		curCheckBox = (CheckBox)findViewById(R.id.cbSettingsNightLightSleeptimer);
		curCheckBox.setChecked(myNightLightSleepTimer);
		curEditText = (EditText) findViewById(R.id.etSettingsNightLightTimerLenght);
		curEditText.setText(String.valueOf(myNightLightSleepTimerLenght));
		if (!myLeadBoltShow) {
			curEditText.setEnabled(curCheckBox.isChecked());
		}
		setImageViewBackgroundColor(R.id.ivSettingsNightLightFarbe, myNightLightColor);

		// Only 1 counts as slow; any other stored value checks the fast button.
		if (myChangingLightSpeed == 1) {
			setChangingLightSpeedSlow(true);
		} else {
			setChangingLightSpeedSlow(false);
		}

		curSeekBar = (SeekBar)findViewById(R.id.sbSettingsBlinkingLightSpeed);
		// Blinking speed is stored as raw progress, so no offset is applied.
		curSeekBar.setProgress(myBlinkingLightSpeed);

		curEditText = (EditText) findViewById(R.id.etSettingsMorseText);
		curEditText.setText(myMorseText);

		setImageViewBackgroundColor(R.id.ivSettingsClockColor, myClockColor);
		curSeekBar = (SeekBar)findViewById(R.id.sbSettingsClockIntensitaet);
		curSeekBar.setProgress(myClockColorBrightness - 1);
	}

	private void setImageViewBackgroundColor(int inImageViewResID, int inColor) {
		ImageView curImageView = (ImageView) findViewById(inImageViewResID);
		curImageView.setBackgroundColor(inColor);
	}

	/**
	 * Sets both buttons explicitly, so exactly one of the pair ends up checked.
	 */
	private void setChangingLightSpeedSlow(Boolean inIsSlow) {
		RadioButton curRadioButton;
		curRadioButton = (RadioButton) findViewById(R.id.rbSettingsChangingLightLangsam);
		curRadioButton.setChecked(inIsSlow);
		curRadioButton = (RadioButton) findViewById(R.id.rbSettingsChangingLightSchnell);
		curRadioButton.setChecked(!inIsSlow);
	}

	/**
	 * Writes every setting field under the same keys loadPreferences reads; commit writes them
	 * synchronously before returning.
	 */
	private void storePreferences() {
		SharedPreferences curSharedPreferences = getSharedPreferences(myPreferenceFile, MODE_PRIVATE);

		SharedPreferences.Editor curEditor = curSharedPreferences.edit();
		curEditor.putBoolean("CheckBackKey", myCheckBackKey);
		curEditor.putInt("CamouflageBrightness", myCamouflageBrightness);
		curEditor.putInt("CamouflageColor", myCamouflageColor);
		curEditor.putInt("ChangingLightSpeed", myChangingLightSpeed);
		curEditor.putInt("ChangingLightBrightness", myChangingLightBrightness);
		curEditor.putBoolean("ChangingLightSleepTimer", myChangingLightSleepTimer);
		curEditor.putInt("ChangingLightSleepTimerLength", myChangingLightSleepTimerLenght);
		curEditor.putInt("NightLightBrightness", myNightLightBrightness);
		curEditor.putInt("NightLightColor", myNightLightColor);
		curEditor.putBoolean("NightLightSleepTimer", myNightLightSleepTimer);
		curEditor.putInt("NightLightSleepTimerLength", myNightLightSleepTimerLenght);
		curEditor.putInt("BlinkingLightSpeed", myBlinkingLightSpeed);
		curEditor.putString("MorseText", myMorseText);
		curEditor.putInt("ClockColor", myClockColor);
		curEditor.putInt("ClockBrightness", myClockColorBrightness);


		curEditor.commit();
	}

	private void initLiteVersion() {
		// Lite mode disables the camouflage and clock colour buttons, fixes both sleep timers on
		// at 1 minute, locks the Morse text to the app name and shows the full-version button. The
		// field values are forced too, so setSettings and storePreferences see the same restricted
		// values.
		if (myLeadBoltShow) {
			Button curButton = (Button) findViewById(R.id.cmdSettingsCamouflageFarbe);
			curButton.setEnabled(false);
			CheckBox curCheckBox = (CheckBox) findViewById(R.id.cbSettingsChangingLightSleeptimer);
			curCheckBox.setChecked(true);
			curCheckBox.setEnabled(false);
			myChangingLightSleepTimer = true;
			EditText curEditText = (EditText) findViewById(R.id.etSettingsChangingLightTimerLenght);
			curEditText.setText("1");
			curEditText.setEnabled(false);
			myChangingLightSleepTimerLenght = 1;
			curCheckBox = (CheckBox) findViewById(R.id.cbSettingsNightLightSleeptimer);
			curCheckBox.setChecked(true);
			curCheckBox.setEnabled(false);
			myNightLightSleepTimer = true;
			curEditText = (EditText) findViewById(R.id.etSettingsNightLightTimerLenght);
			curEditText.setText("1");
			curEditText.setEnabled(false);
			myNightLightSleepTimerLenght = 1;
			curEditText = (EditText) findViewById(R.id.etSettingsMorseText);
			curEditText.setText(getString( R.string.app_name));
			curEditText.setEnabled(false);
			myMorseText = getString( R.string.app_name);
			Button curButton2 = (Button) findViewById(R.id.cmdInfoFullVersion);
			curButton2.setVisibility(View.VISIBLE);
			
			Button curButton3 = (Button) findViewById(R.id.cmdSettingsClockFarbe);
			curButton3.setEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		// Handlers and the wake lock go first, so pending blinking or Morse runnables are removed
		// before the camera they switch is released.
		doResetWindow();
		if (myCamera != null) {
			myCamera.stopPreview();
			if (mySurfaceHolder != null) {
				mySurfaceHolder = null;
			}
			myCamera.release();
			myCamera = null;
		}
		super.onDestroy();
	}

	/**
	 * Toggles a settings section between GONE and VISIBLE. It also sets the top margin of the
	 * header row below it: 60 when the section opens, so the header clears it, and 2 when it
	 * closes.
	 */
	private void doOpenSettingsFolder(int inLinearLayoutResID, int inTableRowResID) {
		LinearLayout curLinearLayout = (LinearLayout) findViewById(inLinearLayoutResID);
		int curVisibility;
		int curTableRowTop;

		if (curLinearLayout.getVisibility() == View.GONE) {
			curVisibility = View.VISIBLE;
			curTableRowTop = 60;
		} else {
			curVisibility = View.GONE;
			curTableRowTop = 2;
		}
		curLinearLayout.setVisibility(curVisibility);

		// 0 means the section has no header below it, as for the clock section.
		if (inTableRowResID != 0) {
			TableRow curTableRow = (TableRow) findViewById(inTableRowResID);

			android.widget.TableRow.LayoutParams params = new android.widget.TableRow.LayoutParams(android.widget.TableRow.LayoutParams.MATCH_PARENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT); 
			params.setMargins(0, curTableRowTop, 0, 0);
			curTableRow.setLayoutParams(params);
		}
	}

	/**
	 * Each header opens or closes its own section and passes the next header down, so that
	 * header's margin follows the new state.
	 */
	public void cmdSettingsClickHeader(View inView) {
		switch (inView.getId()) {
		case R.id.trSettingsSettingsHeader:
			doOpenSettingsFolder(R.id.llSettingsSettings, R.id.trSettingsCamouflageHeader);
			break;  
		case R.id.trSettingsCamouflageHeader:
			doOpenSettingsFolder(R.id.llSettingsCamouflage, R.id.trSettingsNightLightHeader);
			break;
		case R.id.trSettingsNightLightHeader:
			doOpenSettingsFolder(R.id.llSettingsNightLight, R.id.trSettingsChangingLightHeader);
			break;
		case R.id.trSettingsChangingLightHeader:
			doOpenSettingsFolder(R.id.llSettingsChangingLight, R.id.trSettingsMorseHeader);
			break;
		case R.id.trSettingsMorseHeader:
			doOpenSettingsFolder(R.id.llSettingsMorse, R.id.trSettingsBlinkingLightHeader);
			break;
		case R.id.trSettingsBlinkingLightHeader:
			doOpenSettingsFolder(R.id.llSettingsBlinkingLight, R.id.trSettingsClockHeader);
			break;
		case R.id.trSettingsClockHeader:
			doOpenSettingsFolder(R.id.llSettingsClock, 0);
			break;

		}
	}

	/**
	 * The public cmd methods are the layout's click handlers. Each forwards to a private open
	 * method, which stores the target code in myShiftNextView and starts the press animation.
	 */
	public void cmdOpenTorch(View inView){
		openTorch(inView);
	}

	public void cmdOpenCamouflage(View inView){
		openCamouflage(inView);
	}

	public void cmdOpenNightLight(View inView){
		openNightLight(inView);
	}

	public void cmdOpenChangingLight(View inView){
		openChangingLight(inView);
	}

	public void cmdOpenBlinkingLight(View inView){
		openBlinkingLight(inView);
	}

	public void cmdOpenMorse(View inView){
		openMorse(inView);
	}

	public void cmdOpenSOS(View inView){
		openSOS(inView);
	}

	public void cmdOpenClock(View inView){
		openClock(inView);
	}

	public void cmdOpenSettings(View inView) {
		openSettings(inView);
	}

	public void cmdOpenInfo(View inView) {
		openInfo(inView);
	}

	/**
	 * The button id is passed as the tag, and colorChanged hands it back to setColorFromPicker to
	 * pick the setting; the current colour is passed as the initial one.
	 */
	public void cmdOpenColorPicker(View inView) {
		switch (inView.getId()) {
		case R.id.cmdSettingsCamouflageFarbe:
			new ColorPicker(this, this, myCamouflageColor, inView.getId()).show();
			break;
		case R.id.cmdSettingsNightLightFarbe:
			new ColorPicker(this, this, myNightLightColor, inView.getId()).show();
			break;		
		case R.id.cmdSettingsClockFarbe:
			new ColorPicker(this, this, myClockColor, inView.getId()).show();
			break;
		}
	}

	/**
	 * Opens the donation page through an ACTION_VIEW intent, which the system resolves to an
	 * installed viewer.
	 */
	public void cmdDonate(View inView) {
		Uri curUri = Uri.parse(myURLDonate);
		Intent curIntent = new Intent(Intent.ACTION_VIEW, curUri);
		startActivity(curIntent);
	}

	public void cmdFullVersion(View inView) {
		Uri curUri = Uri.parse(myURLFullVersion);
		Intent curIntent = new Intent(Intent.ACTION_VIEW, curUri);
		startActivity(curIntent);
	}

	public void cmdBack2Main(View inView) { 
		// 12 is a command, not a page, so flipPage goes back without resetting the window.
		myShiftNextView = 12;
		animButton(inView);
	}

	public void cmdBack2MainFromSettings(View inView) {
		// 13 makes flipPage read and save the settings before returning.
		myShiftNextView = 13;
		animButton(inView);
	}

	private void openTorch(View inView){
		myShiftNextView = 1;
		animButton(inView);
	}

	private void openCamouflage(View inView){
		myShiftNextView = 2;
		animButton(inView);
	}

	private void openChangingLight(View inView){
		myShiftNextView = 3;
		animButton(inView);
	}

	private void openNightLight(View inView){
		myShiftNextView = 4;
		animButton(inView);
	}

	private void openBlinkingLight(View inView){
		myShiftNextView = 5;
		animButton(inView);
	}

	private void openMorse(View inView){
		myShiftNextView = 6;
		animButton(inView);
	}

	private void openSOS(View inView){
		myShiftNextView = 7;
		animButton(inView);
	}

	private void openClock(View inView){
		myShiftNextView = 8;
		animButton(inView);
	}

	private void openSettings(View inView) {
		myShiftNextView = 9;
		animButton(inView);
	}

	private void openInfo(View inView) {
		myShiftNextView = 10;
		animButton(inView);
	}

	public void cmdTurnOffTorch(View inView) {
		// 11 turns the torch off and returns to the main page through doTurnOffTorch.
		myShiftNextView = 11;
		animButton(inView);
	}

	/**
	 * The page switch waits for the press animation to end, since flipPage runs in onAnimationEnd;
	 * a null view flips at once.
	 */
	private void animButton(View inView) {
		Animation curAnimation;

		if (inView != null) {
			if (inView.getId() == R.id.ivMainInfo
					|| inView.getId() == R.id.ivMainSettings
					|| inView.getId() == R.id.ivSettingsBack
					|| inView.getId() == R.id.ivInfoBack) {
				// The settings, info and back icons use a different press animation from the mode
				// icons.
				curAnimation = AnimationUtils.loadAnimation( MainActivity.this, R.animator.anim_bloink2);
			} else {
				curAnimation = AnimationUtils.loadAnimation(this, R.animator.anim_bloink);
				// Applies the animation's start state before it runs, so the icon does not show a
				// frame in its old state first.
				curAnimation.setFillBefore(true);
				curAnimation.setFillEnabled(true);
			}

			curAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					flipPage();
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
			inView.startAnimation(curAnimation);
		} else {
			flipPage();
		}
	}	

	private void flipPage() {
		int curFlipDirection = 0;

		switch (myShiftNextView) {
		// Only settings (9) slides in from the left; every other page slides in from the right.
		case 9:
			curFlipDirection = 1;
			break;
		}

		// 11, 12 and 13 are commands rather than pages, so they must not be shown as flipper
		// children.
		if (myShiftNextView != 11
				&& myShiftNextView != 12
				&& myShiftNextView != 13) {
			setViewFlipperNext(myShiftNextView, curFlipDirection);
		}

		switch (myShiftNextView) {
		case 1:
			// The flash modes take the wake lock before starting, so their handler timing keeps
			// running with the screen off.
			doWakeLockAcquire();
			turnOnTorch();
			break;
		case 2:
			turnOnCamouflage();
			break;
		case 3:
			turnOnChangingLight();
			break;
		case 4:
			turnOnNightLight();
			break;
		case 5:
			doWakeLockAcquire();
			turnOnBlinkingLight();
			break;
		case 6:
			doWakeLockAcquire();
			turnOnMorsing();
			break;
		case 7: 
			doWakeLockAcquire();
			turnOnSOS();
			break;
		case 8:
			turnOnClock();
			break;
		case 11:
			doTurnOffTorch();
			break;
		case 12:
			setViewFlipperBack();
			break;
		case 13:
			cmdReturnToMainFromSettings(null);
			break;
		}
	}

	/**
	 * Turns the flash off and releases the camera, then resets the window and slides back to the
	 * main page.
	 */
	private void doTurnOffTorch() {
		turnOffTorch();
		cmdReturnToMain(null);
	}

	public void cmdReturnToMain(View inView) {
		// Reset comes first, so timers and the wake lock stop before the slide back starts.
		doResetWindow();
		setViewFlipperBack();
	}

	private void doResetWindow() {
		android.view.WindowManager.LayoutParams curLayoutParams = getWindow().getAttributes();
		// Brightness goes back to the system setting. All timers, the wake lock and the touch
		// message are cleared too, so nothing from a light page keeps running after leaving it.
		curLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(curLayoutParams);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		killHandlerClock();
		killHandlerChangingLight();
		killHandlerBlinkingLight();
		killHandlerMorse();
		killHandlerSleepTimer();
		hidePushAgainMessage();
		doWakeLockRelease();
	}

	/**
	 * removeCallbacks drops any pending post, and setting the field to null marks the mode as
	 * stopped; the next start creates a fresh Handler.
	 */
	private void killHandlerClock() {
		if (myHandlerClock != null) {
			myHandlerClock.removeCallbacks(RunnableClockTick);
			myHandlerClock = null;
		}
	}

	private void killHandlerChangingLight() {
		if (myHandlerChangingLight != null) {
			myHandlerChangingLight.removeCallbacks(RunnableChangingLight);
			myHandlerChangingLight = null;
		}
	}

	/**
	 * Both runnables are removed, because the Morse cycle alternates between them and either one
	 * may be pending.
	 */
	private void killHandlerMorse() {
		if (myHandlerMorse != null) {
			myHandlerMorse.removeCallbacks(RunnableMorseTick);
			myHandlerMorse.removeCallbacks(RunnableMorseWait);
			myHandlerMorse = null;
		}
	}

	private void killHandlerBlinkingLight() {
		if (myHandlerBlinkingLight != null) {
			myHandlerBlinkingLight.removeCallbacks(RunnableBlinkingLightTick);
			myHandlerBlinkingLight = null;
		}
	}

	private void killHandlerSleepTimer() {
		if (myHandlerSleepTimer != null) {
			myHandlerSleepTimer.removeCallbacks(RunnableSleepTimer);
			myHandlerSleepTimer = null;
		}
	}

	/**
	 * Picks the slide pair for the direction and then shows the child with this index; the index
	 * must be a valid flipper child.
	 */
	private void setViewFlipperNext(int inIndexNextView, int inDirection) {
		myShiftDirection = inDirection;
		ViewFlipper curViewFlipper = (ViewFlipper) findViewById(R.id.vfMainContent);
		if (myShiftDirection == 0) {
			curViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.animator.slide_in_right));
			curViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.animator.slide_out_left));
		} else {
			curViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.animator.slide_in_left));
			curViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.animator.slide_out_right));
		}
		curViewFlipper.setDisplayedChild(inIndexNextView);
	}

	private void setViewFlipperBack() {
		// Reverses the last slide direction and marks the main page as showing (0).
		setViewFlipperNext(0, 1 - myShiftDirection);
		myShiftNextView = 0;
	}

	/**
	 * Reads every settings control back into its field, saves them all and returns to the main
	 * page; colours were already stored by setColorFromPicker.
	 */
	public void cmdReturnToMainFromSettings(View inView) {
		CheckBox curCheckBox;
		curCheckBox = (CheckBox) findViewById(R.id.cbSettingsBackKey);
		myCheckBackKey = curCheckBox.isChecked();

		SeekBar curSeekBar;
		curSeekBar = (SeekBar)findViewById(R.id.sbSettingsCamouflageIntensitaet);
		myCamouflageBrightness = curSeekBar.getProgress() + 1;
		RadioButton curRadioButton;
		curRadioButton = (RadioButton) findViewById(R.id.rbSettingsChangingLightLangsam);
		if (curRadioButton.isChecked()) {
			myChangingLightSpeed = 1;
		} else {
			// Fast speed is 5, which divides 255 evenly, so each colour phase ends exactly at a
			// channel's limit.
			myChangingLightSpeed = 5;
		}
		// Restarts the colour cycle, so a changed step begins from pure red with a matching index.
		initColorCycle();
		curSeekBar = (SeekBar) findViewById(R.id.sbSettingsChangingLightIntensitaet);
		myChangingLightBrightness = curSeekBar.getProgress() + 1;
		curCheckBox = (CheckBox)findViewById(R.id.cbSettingsChangingLightSleeptimer);
		myChangingLightSleepTimer = curCheckBox.isChecked();
		EditText curEditText = (EditText) findViewById(R.id.etSettingsChangingLightTimerLenght);
		// Rejects values outside 1 to 240, and then shows a message and writes 1 back into the
		// field.
		myChangingLightSleepTimerLenght = getValueIntegerOfEditText(curEditText);
		curSeekBar = (SeekBar)findViewById(R.id.sbSettingsNightLightIntensitaet);
		myNightLightBrightness = curSeekBar.getProgress() + 1;
		curCheckBox = (CheckBox)findViewById(R.id.cbSettingsNightLightSleeptimer);
		myNightLightSleepTimer = curCheckBox.isChecked();
		curEditText = (EditText) findViewById(R.id.etSettingsNightLightTimerLenght);
		myNightLightSleepTimerLenght = getValueIntegerOfEditText(curEditText);
		curSeekBar = (SeekBar) findViewById(R.id.sbSettingsBlinkingLightSpeed);
		// Raw progress with no offset, matching setSettings.
		myBlinkingLightSpeed = curSeekBar.getProgress();
		curEditText = (EditText) findViewById(R.id.etSettingsMorseText);
		// An empty text is kept as it is here; loadPreferences substitutes the app name only at
		// the next start.
		myMorseText = curEditText.getText().toString();
		curSeekBar = (SeekBar)findViewById(R.id.sbSettingsClockIntensitaet);
		myClockColorBrightness = curSeekBar.getProgress() + 1;
		storePreferences();
		cmdReturnToMain(inView);
	}

	/**
	 * Builds the lookup text and, as a side effect, the display text. Whitespace is trimmed and
	 * turned into spaces, a double space becomes one, and a trailing space is appended. Characters
	 * with no code become "_" in both strings. For example, "Hi!" gives "hi_ " to send and "Hi_ "
	 * to display, which keeps the original case.
	 */
	private String cleanMorseText(String inText) {
		String result = "";
		String curText = inText.trim()
				.replaceAll("\\s", " ")
				.replaceAll("  ", " ");
		// The trailing space adds a word pause at the end, so a repeated text is separated from
		// its next round.
		curText = curText.concat(" ");

		int l = curText.length();
		myMorseText4TextViewShift = "";
		for (int i = 0; i < l; i++) {
			String curChar = curText.substring(i, i + 1);
			// Lowercasing uses the default locale, and only the lower-case form is looked up in
			// the table.
			String curLowCase = curChar.toLowerCase(Locale.getDefault());
			if (myMorseCode.containsKey(curLowCase)) {
				result += curLowCase;
				myMorseText4TextViewShift += curChar;
			} else {
				result += "_";
				myMorseText4TextViewShift += "_";
			}
		}

		return result;
	}

	/**
	 * Flattens the cleaned text into one symbol per list entry, with an empty string after each
	 * character. For "sos " this gives . . . "" - - - "" . . . "" " " "".
	 */
	private void computeMorseCodeFromText(String inText) {
		String curText = cleanMorseText(inText);

		int l = curText.length();
		if (myMorseLetters2Morse == null) {
			myMorseLetters2Morse = new ArrayList<String>();
		} else {
			myMorseLetters2Morse.clear();
		}
		for (int i = 0; i < l; i++) {
			String curChar = curText.substring(i, i + 1);
			String curMorseCode = getMorseCode4Char(curChar);

			int ll = curMorseCode.length();
			for (int ii = 0; ii < ll; ii++) {
				String curPart = curMorseCode.substring(ii, ii + 1);
				myMorseLetters2Morse.add(curPart);
			}
			// The empty entry marks the end of a character; doMorsing uses it for the letter pause
			// and to move the display to the next character.
			myMorseLetters2Morse.add("");
		}
	}

	private String getMorseCode4Char(String inChar) {
		String curChar = inChar.toLowerCase(Locale.getDefault());
		String result = myMorseCode.get(curChar);
		return result;
	}

	/**
	 * Returns a value from 1 to 240. Empty, non-numeric or out-of-range input gives 1, writes 1
	 * back into the field and shows a message; "300" and "abc" both end as 1.
	 */
	private int getValueIntegerOfEditText(EditText inEditText) {
		int result = 1;
		boolean curError = true;
		try {
			if (inEditText.getText().toString() != null) {
				result = Integer.parseInt(inEditText.getText().toString());
				if (result > 0 && result < 241) {
					curError = false;
				} else {
					result = 1;
				}
			}
		} catch (Exception e) {
		}


		if (curError) {
			inEditText.setText(String.valueOf(result));
			Toast.makeText(MainActivity.this, getString(R.string.msgIntervallError), Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	private void turnOnTorch() {
		// If no camera with flash can be opened, openCamera has already shown a message, and this
		// goes back to the main page.
		if (openCamera()) {
			switchTorchOn(true, true);
		} else
			cmdReturnToMain(null);
	}

	private void turnOffTorch() {
		// Opens the camera if none is held, so the flash can be switched off even then, and
		// releases it afterwards.
		if (openCamera()) {
			switchTorchOn(false, true);
			myCamera.release();
			myCamera = null;
		}
	}

	/**
	 * Sets the flash mode and, only when inHandlePreview is true, starts or stops the preview as
	 * well. Blinking and Morse pass false and change only the flash mode while their preview keeps
	 * running. Does nothing without a camera.
	 */
	private void switchTorchOn(Boolean inValue, Boolean inHandlePreview) {
		if (myCamera != null) {
			Camera.Parameters curParameters = myCamera.getParameters();
			if (inValue) {
				curParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				curParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			myCamera.setParameters(curParameters);
			myCamera.setPreviewCallback(null);

			if (inHandlePreview) {
				if (inValue) {
					myCamera.startPreview();
				} else {
					myCamera.stopPreview();
				}
			}
		}
	}

	/**
	 * Returns true when a camera is already held. Otherwise it needs both the camera and the
	 * camera-flash features, opens the camera and attaches the preview surface. Any exception,
	 * such as an open or surface failure, leaves the result false.
	 */
	private boolean openCamera() {
		boolean result = false;
		try {
			if (myCamera == null) {
				PackageManager curPackageManager = getPackageManager();
				if (curPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
						&& curPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
						) { 
					// Preview darstellen
					SurfaceView curSurfaceView = (SurfaceView) findViewById(R.id.svMainPreview);
					mySurfaceHolder = curSurfaceView.getHolder();
					// Registers this activity, so surfaceChanged and surfaceDestroyed reach it for
					// this preview.
					mySurfaceHolder.addCallback(this);	

					myCamera = Camera.open();
					myCamera.setPreviewDisplay(mySurfaceHolder);
					result = true;
				}
			} else {
				result = true;
			}
		} catch (Exception e) {
		}

		// Every failed path shows the same no-flashlight message before returning false.
		if (!result) {
			Toast.makeText(MainActivity.this, getString(R.string.msgNoFlashLight), Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	private void turnOnCamouflage() {
		RelativeLayout curRelativeLayout = (RelativeLayout) findViewById(R.id.rlMainContentCamouflage);
		curRelativeLayout.setBackgroundColor(myCamouflageColor);

		android.view.WindowManager.LayoutParams curLayoutParams = getWindow().getAttributes();
		// Brightness percent becomes the window's 0 to 1 scale, so 50 gives 0.5;
		// FLAG_KEEP_SCREEN_ON keeps the screen from timing out.
		curLayoutParams.screenBrightness =  ((float) this.myCamouflageBrightness) / 100;
		getWindow().setAttributes(curLayoutParams);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void turnOnChangingLight() {
		android.view.WindowManager.LayoutParams curLayoutParams = getWindow().getAttributes();
		curLayoutParams.screenBrightness = ((float) this.myChangingLightBrightness) / 100;
		getWindow().setAttributes(curLayoutParams);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		myHandlerChangingLight = new Handler();
		// The first colour step comes after 100 ms; RunnableChangingLight then reposts itself at
		// the same interval.
		myHandlerChangingLight.postDelayed(RunnableChangingLight, 100);

		if (myChangingLightSleepTimer) {
			myHandlerSleepTimer = new Handler();
			// Minutes to milliseconds: 1 minute is 60000 ms and 240 minutes is 14,400,000 ms. When
			// the timer fires, it returns to the main page, which stops everything.
			myHandlerSleepTimer.postDelayed(RunnableSleepTimer, (myChangingLightSleepTimerLenght * 60000));
		}
	}

	private void turnOnNightLight() {
		// The background takes the chosen colour directly, and the window brightness scales how
		// bright it looks.
		RelativeLayout curRelativeLayout = (RelativeLayout) findViewById(R.id.rlMainContentNightLight);
		curRelativeLayout.setBackgroundColor(myNightLightColor);

		android.view.WindowManager.LayoutParams curLayoutParams = getWindow().getAttributes();
		curLayoutParams.screenBrightness =  ((float) this.myNightLightBrightness) / 100;
		getWindow().setAttributes(curLayoutParams);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (myNightLightSleepTimer) {
			myHandlerSleepTimer = new Handler();
			myHandlerSleepTimer.postDelayed(RunnableSleepTimer, (myNightLightSleepTimerLenght * 60000));
		}
	}

	private void turnOnBlinkingLight() {
		if (openCamera()) {
			if (myCamera != null) {
				// The preview starts once here; the blink ticks then change only the flash mode.
				myCamera.startPreview();
			}
			startBlinkingLightBlinking();
		} else
			cmdReturnToMain(null);
	}

	private void startBlinkingLightBlinking() {
		int curPeriod;
		int curDelay;

		curDelay = 250;
		// Speeds 0 to 4 give half periods of 2000, 1000, 500, 100 and 50 ms; any other value uses
		// 1000. For example, speed 2 gives 500 ms on and 500 ms off.
		switch (myBlinkingLightSpeed) {
		case 0:
			curPeriod = 2000;
			break;
		case 1:
			curPeriod = 1000;
			break;
		case 2:
			curPeriod = 500;
			break;
		case 3:
			curPeriod = 100;
			break;
		case 4:
			curPeriod = 50;
			break;
		default:
			curPeriod = 1000;
			break;
		}

		// The state starts false, so the first tick, after 250 ms, turns the torch on.
		myBlinkingLightBlinkState = false;
		myHandlerBlinkingLightPeriod = curPeriod;
		myHandlerBlinkingLight = new Handler();
		myHandlerBlinkingLight.postDelayed(RunnableBlinkingLightTick, curDelay);
	}

	private void turnOnMorsing() { 
		if (openCamera()) {
			computeMorseCodeFromText(myMorseText);
			startMorsing();
		} else
			cmdReturnToMain(null);

	}

	private void turnOnSOS() {
		if (openCamera()) {
			// "SOS" is cleaned to "sos ", so the signal repeats endlessly with a word pause
			// between rounds.
			computeMorseCodeFromText("SOS");
			startMorsing();
		} else
			cmdReturnToMain(null);

	}

	/**
	 * Looks up the text views within the page now shown, so that page's views are used. It then
	 * resets the indices, starts the preview and sends the first symbol right away.
	 */
	private void startMorsing() {
		ViewFlipper curViewFlipper = (ViewFlipper) findViewById(R.id.vfMainContent);
		View curView = curViewFlipper.getCurrentView();

		myMorseTextViewMorseCode = (TextView) curView.findViewById(R.id.tvMorseMorseCode);
		myMorseTextViewTextL = (TextView) curView.findViewById(R.id.tvMorseTextL);
		myMorseTextViewTextM = (TextView) curView.findViewById(R.id.tvMorseTextM);
		myMorseTextViewTextR = (TextView) curView.findViewById(R.id.tvMorseTextR);
		myMorseIndex = -1;
		myMorseTextIndex = 0;
		myMorseTextViewMorseCode.setText("");
		myHandlerMorse = new Handler();
		if (myCamera != null) {
			myCamera.startPreview();
		}
		doMorsing();
	}

	/**
	 * Sends the next symbol and schedules RunnableMorseTick, which adds one more dit of darkness
	 * before the next step. At 300 ms a dit is 300 ms on and 300 off, and a dah is 900 on and 300
	 * off. A letter end is 600 + 300 = 900 ms dark, and a word space is 1800 + 300 = 2100 ms dark.
	 */
	private void doMorsing() {
		int curLengthDIT = myMorseLengthDit;
		int curLengthDAH = myMorseLengthDit * 3;

		int curLengthPauseBetweenLetters = myMorseLengthDit * 2;
		int curLengthPauseBetweenWords = myMorseLengthDit * 6;

		int curPeriod = 0;
		boolean curStopMorsing = false;

		myMorseIndex++;
		// Past the last symbol, sending starts over from the beginning, so the text repeats until
		// the mode is stopped.
		if (myMorseIndex >= myMorseLetters2Morse.size()) {
			myMorseIndex = 0;
			myMorseTextIndex = 0;
			curStopMorsing = false;
		}

		if (!curStopMorsing) {
			String curValue = myMorseLetters2Morse.get(myMorseIndex);
			// A letter-end marker clears the shown code of the finished character and moves the
			// display to the next character.
			if (curValue.length() == 0) {
				switchTorchOn(false, false);
				curPeriod = curLengthPauseBetweenLetters;
				myMorseTextViewMorseCode.setText("");
				myMorseTextIndex++;
			} else if (curValue.equals(" ")) {
				switchTorchOn(false, false);
				curPeriod = curLengthPauseBetweenWords;
			} else {
				if (curValue.equals(".")) {
					switchTorchOn(true, false);
					curPeriod = curLengthDIT;
				} else if (curValue.equals("-")) {
					switchTorchOn(true, false);
					curPeriod = curLengthDAH;
				}
			} 
			// Every symbol the table can produce sets a positive period, so each step shows its
			// symbol, refreshes the three text parts and schedules the next tick.
			if (curPeriod > 0) {
				myMorseTextViewMorseCode.append(curValue);
				myMorseTextViewTextL.setText(getMorseTextL());
				myMorseTextViewTextM.setText(getMorseTextM());
				myMorseTextViewTextR.setText(getMorseTextR());
				myHandlerMorse.postDelayed(RunnableMorseTick, curPeriod);
			}
		}
	}

	/**
	 * Splits the display text around myMorseTextIndex: L is the part already sent, M is the
	 * current character, and R is the rest. For "sos " at index 1 this gives "s", "o" and "s".
	 */
	private String getMorseTextL() {
		String result = "";
		if (myMorseTextIndex > 0) {
			result = myMorseText4TextViewShift.substring(0, myMorseTextIndex);
		}
		return result;
	}

	private String getMorseTextM() {
		String result = "";
		if (myMorseTextIndex >= 0 && myMorseTextIndex < myMorseText4TextViewShift.length()) {
			result = myMorseText4TextViewShift.substring(myMorseTextIndex, myMorseTextIndex + 1);
		}
		return result;
	}

	private String getMorseTextR() {
		String result = "";
		if ((myMorseTextIndex + 1) < myMorseText4TextViewShift.length()) {
			// The end bound drops the last character, which is the space cleanMorseText appended.
			result = myMorseText4TextViewShift.substring(myMorseTextIndex + 1, myMorseText4TextViewShift.length() - 1);
		}
		return result;
	}

	// Handler  

	private Runnable RunnableClockTick = new Runnable() {
		@Override
		public void run() {
			// Removing its own post first keeps at most one tick queued, even if run is invoked
			// while another post is pending; the same pattern is used by the other runnables.
			myHandlerClock.removeCallbacks(RunnableClockTick);
			refreshClock();
			myHandlerClock.postDelayed(RunnableClockTick, 1000);
		}
	};

	private Runnable RunnableChangingLight = new Runnable() {
		@Override
		public void run() {
			myHandlerChangingLight.removeCallbacks(RunnableChangingLight);

			int curStep = myChangingLightSpeed;

			// 765 is three phases of 255, so the index wraps back to the red phase.
			if (myColorCyclerIndex >= 765) {
				myColorCyclerIndex = 0;
			}

			// Phase 1 fades red into green, phase 2 green into blue and phase 3 blue back into
			// red. With step 1, after 255 ticks R is 0, G is 255 and the index is 255; a full
			// cycle takes 765 ticks, or 76.5 s, and with step 5 it takes 153 ticks, or 15.3 s.
			if (myColorCyclerIndex >= 0 && myColorCyclerIndex < 255) {
				myColorCyclerR = myColorCyclerR - curStep;
				myColorCyclerG = myColorCyclerG + curStep;
			}
			if (myColorCyclerIndex >= 255 && myColorCyclerIndex < 510) {
				myColorCyclerG = myColorCyclerG - curStep;
				myColorCyclerB = myColorCyclerB + curStep;
			}
			if (myColorCyclerIndex >= 510 && myColorCyclerIndex < 765) {
				myColorCyclerB = myColorCyclerB - curStep;
				myColorCyclerR = myColorCyclerR + curStep;
			}

			myColorCyclerIndex += curStep;

			RelativeLayout curRelativeLayout = (RelativeLayout) findViewById(R.id.rlMainContentChangingLight);
			curRelativeLayout.setBackgroundColor(Color.rgb(myColorCyclerR, myColorCyclerG, myColorCyclerB));
			myHandlerChangingLight.postDelayed(RunnableChangingLight, 100);
		}
	};

	private Runnable RunnableSleepTimer = new Runnable() { 
		@Override
		public void run() {
			// Returning to the main page resets the window, which removes every handler, including
			// this one.
			myHandlerSleepTimer.removeCallbacks(RunnableSleepTimer);
			cmdReturnToMain(null);
		}
	};

	private Runnable RunnableBlinkingLightTick = new Runnable() {
		@Override
		public void run() {
			myHandlerBlinkingLight.removeCallbacks(RunnableBlinkingLightTick);

			myBlinkingLightBlinkState = !myBlinkingLightBlinkState;

			// Passes false for the preview flag, so only the flash mode changes and the running
			// preview is left alone.
			switchTorchOn(myBlinkingLightBlinkState, false);

			myHandlerBlinkingLight.postDelayed(RunnableBlinkingLightTick, myHandlerBlinkingLightPeriod);
		}
	};


	private Runnable RunnableMorseTick = new Runnable() {
		@Override
		public void run() {
			myHandlerMorse.removeCallbacks(RunnableMorseTick);
			// After each symbol the torch is turned off for one dit; this gap follows every
			// symbol, letter end and word space alike.
			switchTorchOn(false, false);
			myHandlerMorse.postDelayed(RunnableMorseWait, myMorseLengthDit);
		}
	};

	private Runnable RunnableMorseWait = new Runnable() { 
		@Override
		public void run() {
			myHandlerMorse.removeCallbacks(RunnableMorseWait);
			// Sends the next symbol; this and RunnableMorseTick alternate until killHandlerMorse
			// removes both.
			doMorsing();
		}
	};


	@Override
	public void colorChanged(int inColor, int inTag) {
		// The tag is the button id that cmdOpenColorPicker passed to the picker.
		setColorFromPicker(inColor, inTag);
	}


	private void doWakeLockAcquire() {
		myPowerManager  = (PowerManager) getSystemService(POWER_SERVICE);


		// A partial wake lock keeps the CPU running with the screen off, so the flash handlers
		// keep their timing.
		myWakeLock = myPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Light-My-Night");  

		myWakeLock.acquire();
	}

	private void doWakeLockRelease() {
		if (myWakeLock != null) {
			// The null check makes a release without an earlier acquire do nothing.
			myWakeLock.release();
			myWakeLock = null;
			myPowerManager = null;
		}
	}


	/**
	 * Updates the field and the settings colour swatch at once; storePreferences saves the value
	 * when the settings page is left.
	 */
	private void setColorFromPicker(int inColor, int inTag) {
		switch (inTag) {
		case R.id.cmdSettingsCamouflageFarbe:
			myCamouflageColor = inColor;
			setImageViewBackgroundColor(R.id.ivSettingsCamouflageFarbe, myCamouflageColor);
			break;
		case R.id.cmdSettingsNightLightFarbe:
			myNightLightColor = inColor;
			setImageViewBackgroundColor(R.id.ivSettingsNightLightFarbe, myNightLightColor);
			break;
		case R.id.cmdSettingsClockFarbe:
			myClockColor = inColor;
			setImageViewBackgroundColor(R.id.ivSettingsClockColor, myClockColor);
			break;	  
		}
	}


	/**
	 * The child index uses the same numbering as the page codes 1 to 10 in myShiftNextView.
	 */
	private int getViewFlipperPage() {
		ViewFlipper curViewFlipper = (ViewFlipper) findViewById(R.id.vfMainContent);
		int result = curViewFlipper.getDisplayedChild();
		return result;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
			switch (getViewFlipperPage()) {
			case 0:
				// On the main page, back is passed to the superclass.
				result = super.onKeyDown(keyCode, event);
				break;
			case 9:
				// Back from settings saves the settings just like the back icon does.
				cmdReturnToMainFromSettings(null);
				break;
			case 10:
				// Back from info slides back without saving or resetting anything.
				setViewFlipperBack();
				break;
			// The flash pages go through cmdTurnOffTorch, so the torch is switched off and the
			// camera released.
			case 1:
			case 5:
			case 6:
			case 7:
				if (myCheckBackKey) {
					cmdTurnOffTorch(null);
				} else
					result = false;
				break;
			default:
				// Screen light pages and the clock reset the window and return to the main page.
				if (myCheckBackKey) {
					cmdReturnToMain(null);
				} else
					result = false;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Works only when the back key is off. The first touch shows the push-again message, and a
	 * second touch before that message's animation ends stops the mode.
	 */
	public void cmdDisplayTouched(View inView) {
		if (!myCheckBackKey){
			if (myDisplayTouchedCounter == 0) {
				flashPushAgainMessage(inView);
				++myDisplayTouchedCounter;
			} else if (myCamera != null) {
				doTurnOffTorch();
			} else {
				cmdReturnToMain(null);
			}
		}
	}

	private void flashPushAgainMessage(View inView) {
		Animation curAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.animator.anim_bubble);

		curAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				hidePushAgainMessage();
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});

		// Keeps the touched page so hidePushAgainMessage can find the same message view later.
		myDisplayTouchedView = inView;
		TextView curTextView = (TextView) myDisplayTouchedView.findViewById(R.id.tvMessagePushAgain);
		curTextView.setAlpha(1);
		curTextView.startAnimation(curAnimation);
	}

	private void hidePushAgainMessage() {
		// Only acts when a message was shown; doResetWindow calls it on every reset.
		if (myDisplayTouchedCounter > 0) {
			myDisplayTouchedCounter = 0;
			if (myDisplayTouchedView != null) {
				TextView curTextView = (TextView) myDisplayTouchedView.findViewById(R.id.tvMessagePushAgain);
				curTextView.getAnimation().cancel();
				curTextView.setAlpha(0);
				myDisplayTouchedView = null;
			}
		}
	}

	/**
	 * The timer length field is editable only while its sleep timer checkbox is checked.
	 */
	public void onSettingsChangingLightSleeptimerChanged(View inView) {
		CheckBox curCheckBox = (CheckBox) inView;
		EditText curEditText = (EditText) findViewById(R.id.etSettingsChangingLightTimerLenght);
		curEditText.setEnabled(curCheckBox.isChecked());
	}

	public void onSettingsNightLightSleeptimerChanged(View inView) {
		CheckBox curCheckBox = (CheckBox) inView;
		EditText curEditText = (EditText) findViewById(R.id.etSettingsNightLightTimerLenght);
		curEditText.setEnabled(curCheckBox.isChecked());
	}


	// Resizing TextView
	private float myClockTextSize = 400;
	private ViewTreeObserver.OnGlobalLayoutListener myClockLayoutListener;

	/**
	 * Sets the start size and then fits the text to the view's width on each layout pass.
	 */
	private void resizeClockTextViewTextSize() {
		myClockTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, myClockTextSize);
		final ViewTreeObserver curViewTreeObserver = myClockTextView.getViewTreeObserver();
		// Removes the previous listener first, so opening the clock again does not stack
		// listeners.
		curViewTreeObserver.removeGlobalOnLayoutListener(myClockLayoutListener);
		myClockLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				float curSizeMaxF = myClockTextView.getWidth();
				float curSizeF = myClockTextSize;
				Paint textPaint = new Paint();
				textPaint.set(myClockTextView.getPaint());
				textPaint.setTextSize(curSizeF);
				// Shrinks one pixel at a time until the text is narrower than the view width minus
				// 10 px; it never goes below 10 px.
				while (textPaint.measureText(myClockTextView.getText().toString()) >= (curSizeMaxF - 10) && curSizeF > 10) {
					curSizeF--;
					textPaint.setTextSize(curSizeF);
				}
				myClockTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, curSizeF);
			}
		};
		curViewTreeObserver.addOnGlobalLayoutListener(myClockLayoutListener);
		// Runs the fitting once right away, instead of waiting for the next layout pass.
		curViewTreeObserver.dispatchOnGlobalLayout();
	}

	private void turnOnClock() {
		myClockTextView.setTextColor(myClockColor);

		resizeClockTextViewTextSize();

		android.view.WindowManager.LayoutParams curLayoutParams = getWindow().getAttributes();
		curLayoutParams.screenBrightness = ((float) this.myClockColorBrightness) / 100;
		getWindow().setAttributes(curLayoutParams);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		myHandlerClock = new Handler();
		// The first tick comes after 100 ms, and then the time refreshes every second.
		myHandlerClock.postDelayed(RunnableClockTick, 100);
	}


	private void refreshClock() {
		// 24-hour time with seconds, so the text keeps the same eight-character shape.
		String curClockFormat = "HH:mm:ss";
		SimpleDateFormat curFormat = new SimpleDateFormat(curClockFormat, Locale.getDefault());
		myClockTextView.setText(curFormat.format(Calendar.getInstance().getTime()));        
	}

	// LeadBolt Start
	private void initLeadBolt() {
		// Only with myLeadBoltShow set: JavaScript is enabled and a small HTML page is loaded into
		// the web view with a transparent background; the page's script is loaded with the section
		// id inserted into its query string.
		if (myLeadBoltShow) {
			WebView curWebView = (WebView)findViewById(R.id.wvLeadBolt);
			curWebView.getSettings().setJavaScriptEnabled(true);
			curWebView.setBackgroundColor(Color.TRANSPARENT);
			String html = "<html><body style='margin:0;padding:0;'>" + "<center><script type='text/javascript' src='https://ad.leadboltads.net/show_app_ad.js?section_id=" + myLeadBoltID + "'></script></center>" + "</body></html>";
			curWebView.loadData(html, "text/html", "utf-8");
		}
	}
	// LeadBolt End

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	/**
	 * Each surface change attaches the camera to the current holder and restarts the preview; a
	 * failure prints the stack trace and shows the no-flashlight message.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		SurfaceView curSurfaceView = (SurfaceView) findViewById(R.id.svMainPreview);
		mySurfaceHolder = curSurfaceView.getHolder();
		mySurfaceHolder.addCallback(this);

		if (myCamera != null) {
			try {
				myCamera.setPreviewDisplay(mySurfaceHolder);
				myCamera.startPreview();
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(MainActivity.this, getString(R.string.msgNoFlashLight), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview is stopped here; releasing the camera is left to turnOffTorch and
		// onDestroy.
		if (myCamera != null) {
			myCamera.stopPreview();
		}
	}
}
