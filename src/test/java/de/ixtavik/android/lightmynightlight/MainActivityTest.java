/*
 * Drives MainActivity under Robolectric through every page of its view flipper. The tests check
 * page indices, background colours, window brightness, the keep-screen-on flag, the wake lock, the
 * camera flash mode and the stored preferences. Each test starts from the fresh activity built in
 * setUp. The helpers advance the main looper in small steps, so each chained timer runs at its own
 * scheduled time, and click waits for the flipper to change page before any checks run. Camera
 * pages need withFlash first, because without it the activity stays on page 0 and shows a toast.
 */
package de.ixtavik.android.lightmynightlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The controller is kept so a test can drive the later lifecycle steps, such as pause, stop
	 * and destroy.
	 */
	private ActivityController<MainActivity> myController;
	private MainActivity myActivity;

	@Before
	public void setUp() {
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		myActivity = myController.get();
		// Lets the tasks posted during startup run before any test looks at the views.
		idle(100);
	}

	// Helpers

	/** Runs each task at its own time, so a chain of timers keeps its lengths. */
	private void idle(long inMillis) {
		long curEnd = SystemClock.uptimeMillis() + inMillis;
		ShadowLooper curLooper = shadowOf(Looper.getMainLooper());
		// An empty queue reports a zero duration, and its 0 ms value ends the loop.
		long curNext = curLooper.getNextScheduledTaskTime().toMillis();
		while (curNext > 0 && curNext <= curEnd) {
			// This moves the clock to the task's own time before running it, so tasks it posts are
			// scheduled from that time and are checked on the next pass.
			curLooper.runToNextTask();
			curNext = curLooper.getNextScheduledTaskTime().toMillis();
		}
		// Idles whatever remains, so the clock always ends exactly at curEnd. For example, with
		// tasks at +100 and +300, idle(250) runs the first, leaves the second and stops at +250.
		curLooper.idleFor(curEnd - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
	}

	private void click(int inId) {
		click(myActivity.findViewById(inId));
	}

	/** Clicks and idles until the page flips, then 50 ms more, so that checks fall between the timer steps. */
	private void click(View inView) {
		int curPage = page();
		inView.performClick();
		// Waits at most 60 × 10 = 600 ms for the page to change; a click that never flips still
		// returns after about 650 ms.
		for (int i = 0; i < 60 && page() == curPage; i++) {
			idle(10);
		}
		idle(50);
	}

	private int page() {
		return ((ViewFlipper) myActivity.findViewById(R.id.vfMainContent)).getDisplayedChild();
	}

	private ViewGroup pageView() {
		return (ViewGroup) ((ViewFlipper) myActivity.findViewById(R.id.vfMainContent)).getCurrentView();
	}

	private View offControl() {
		// Expects the off control to be the last child of the page on show.
		return pageView().getChildAt(pageView().getChildCount() - 1);
	}

	private String text(int inId) {
		return ((TextView) pageView().findViewById(inId)).getText().toString();
	}

	private int background(int inId) {
		// Throws ClassCastException if the background is not a plain ColorDrawable.
		return ((ColorDrawable) myActivity.findViewById(inId).getBackground()).getColor();
	}

	private float brightness() {
		// The value -1 is the window's "no override" value, and the tests expect it after leaving
		// a light page.
		return myActivity.getWindow().getAttributes().screenBrightness;
	}

	private boolean keptOn() {
		return (myActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private void withFlash() {
		shadowOf(myActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Both the camera feature and the flash feature must be present, or the camera pages are
		// refused.
		shadowOf(myActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	private Camera camera() {
		// Reads the private field by name, so renaming it in MainActivity breaks these tests at
		// run time, not at compile time.
		return ReflectionHelpers.getField(myActivity, "myCamera");
	}

	private String flash(Camera inCamera) {
		return inCamera.getParameters().getFlashMode();
	}

	/** Idles until the flash mode changes and returns how long that took. */
	private long untilFlashChanges(Camera inCamera) {
		String curMode = flash(inCamera);
		long curStart = SystemClock.uptimeMillis();
		// Polls every 5 ms, so the measured lengths are exact to about 5 ms. Without a change it
		// gives up and returns about 5000.
		while (flash(inCamera).equals(curMode) && SystemClock.uptimeMillis() - curStart < 5000) {
			idle(5);
		}
		return SystemClock.uptimeMillis() - curStart;
	}

	private boolean back() {
		// A true result means the activity consumed the key.
		return myActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private SharedPreferences preferences() {
		// The file name and mode 0 must match those the activity writes with.
		return myActivity.getSharedPreferences("lightmynight", 0);
	}

	private boolean menuShown() {
		// The boolean returned by onPrepareOptionsMenu decides whether the menu is shown.
		return myActivity.onPrepareOptionsMenu(shadowOf(myActivity).getOptionsMenu());
	}

	// Jobs

	@Test
	public void startShowsTheWheelWithItsIconsOnTheCircleAndHandsTheBannerItsPage() {
		assertEquals(0, page());
		View curWheel = myActivity.findViewById(R.id.ivMainWheel);
		float curCX = curWheel.getLeft() + curWheel.getWidth() / 2f;
		float curCY = curWheel.getTop() + curWheel.getHeight() / 2f;
		// The icons' centres are checked against fractions of the wheel's radius: camouflage 0.8
		// above, morse 0.8 below, torch 0.18 above and SOS 0.4 below, each within 1 px.
		float curR = Math.min(curWheel.getWidth(), curWheel.getHeight()) / 2f;
		View curTop = myActivity.findViewById(R.id.ivMainCamouflage);
		assertEquals(curCX, (curTop.getLeft() + curTop.getRight()) / 2f, 1);
		assertEquals(curCY - 0.8 * curR, (curTop.getTop() + curTop.getBottom()) / 2f, 1);
		View curBottom = myActivity.findViewById(R.id.ivMainMorse);
		assertEquals(curCY + 0.8 * curR, (curBottom.getTop() + curBottom.getBottom()) / 2f, 1);
		View curTorch = myActivity.findViewById(R.id.ivMainTorch);
		assertEquals(curCY - 0.18 * curR, (curTorch.getTop() + curTorch.getBottom()) / 2f, 1);
		View curSOS = myActivity.findViewById(R.id.ivMainSOS);
		assertEquals(curCY + 0.4 * curR, (curSOS.getTop() + curSOS.getBottom()) / 2f, 1);

		WebView curBanner = myActivity.findViewById(R.id.wvLeadBolt);
		// Only checks that the loaded banner markup carries that query parameter.
		assertTrue(shadowOf(curBanner).getLastLoadData().data.contains("section_id="));
	}

	@Test
	public void torchLightsTheFlashAndTheOffControlFreesTheCamera() {
		withFlash();
		click(R.id.ivMainTorch);
		assertEquals(1, page());
		Camera curCamera = camera();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(curCamera));
		// The wake lock is held for as long as the torch is on.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		click(offControl());
		assertEquals(0, page());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(curCamera));
		assertTrue(shadowOf(curCamera).isReleased());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void cameraPagesWithoutFlashShowTheMessageAndStayOnMain() {
		for (int curIcon : new int[] { R.id.ivMainTorch, R.id.ivMainBlinkingLight, R.id.ivMainMorse, R.id.ivMainSOS }) {
			// Uses a plain performClick and a full second of idling, since no page change is
			// expected for the click helper to wait for.
			myActivity.findViewById(curIcon).performClick();
			idle(1000);
			assertEquals(0, page());
			assertEquals(myActivity.getString(R.string.msgNoFlashLight), ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
	}

	@Test
	public void camouflageShowsItsColourAndTheSecondTouchWhileTheHintShowsLeaves() {
		click(R.id.ivMainCamouflage);
		assertEquals(2, page());
		assertEquals(Color.RED, background(R.id.rlMainContentCamouflage));
		// The default camouflage colour is red at half brightness.
		assertEquals(0.5f, brightness(), 0.001);
		assertTrue(keptOn());

		View curPage = pageView();
		View curHint = curPage.findViewById(R.id.tvMessagePushAgain);
		// The hint starts hidden, so the first touch only shows it.
		assertEquals(0f, curHint.getAlpha(), 0);
		curPage.performClick();
		assertEquals(1f, curHint.getAlpha(), 0);
		// Once the hint is gone, a touch only shows it again.
		idle(3000);
		assertEquals(0f, curHint.getAlpha(), 0);
		curPage.performClick();
		assertEquals(2, page());
		// A second touch while the hint is visible leaves the page and hands the window back, with
		// brightness at -1 and keep-screen-on cleared.
		click(curPage);
		assertEquals(0, page());
		assertEquals(-1f, brightness(), 0);
		assertFalse(keptOn());
	}

	@Test
	public void changingLightStepsTheColourAndTheSleepTimerReturnsToMain() {
		click(R.id.ivMainChangingLight);
		assertEquals(3, page());
		idle(1000);
		int curBefore = background(R.id.rlMainContentChangingLight);
		idle(100);
		int curAfter = background(R.id.rlMainContentChangingLight);
		// Over 100 ms the colour moves one step: red down by one and green up by one, with blue
		// held at zero.
		assertEquals(Color.red(curBefore) - 1, Color.red(curAfter));
		assertEquals(Color.green(curBefore) + 1, Color.green(curAfter));
		assertEquals(0, Color.blue(curAfter));
		assertEquals(0.5f, brightness(), 0.001);

		// The default sleep timer of one minute returns to the main page and restores the
		// brightness.
		idle(60000);
		assertEquals(0, page());
		assertEquals(-1f, brightness(), 0);
	}

	@Test
	public void nightLightShowsItsColourUntilTheSleepTimerEnds() {
		click(R.id.ivMainNightLight);
		assertEquals(4, page());
		assertEquals(Color.RED, background(R.id.rlMainContentNightLight));
		assertEquals(0.5f, brightness(), 0.001);
		assertTrue(keptOn());
		// The page is still shown at about 59 s after the flip and gone by about 61 s, which
		// brackets a one-minute timer.
		idle(59000);
		assertEquals(4, page());
		idle(2000);
		assertEquals(0, page());
		assertFalse(keptOn());
	}

	@Test
	public void blinkingLightTogglesTheFlashAtTheSpeedPeriod() {
		withFlash();
		click(R.id.ivMainBlinkingLight);
		assertEquals(5, page());
		Camera curCamera = camera();
		// At the default speed each flash state lasts about a second. It is still lit about 1200
		// ms after the flip (50 + 250 + 900), dark 100 ms later, and lit again a second after
		// that.
		idle(250);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(curCamera));
		idle(900);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(curCamera));
		idle(100);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(curCamera));
		idle(1000);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(curCamera));

		// Destroying the activity frees the wake lock and stops the blinking.
		myController.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		idle(5000);
		// Destroying the activity also removed every pending callback, so the looper queue is
		// empty.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void morseFlashesTheAppNameWithDitsDahsAndPauses() {
		withFlash();
		click(R.id.ivMainMorse);
		assertEquals(6, page());
		Camera curCamera = camera();
		// "L" is .-..
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(curCamera));
		// The code line shows the symbols sent so far of the current letter, while the three text
		// fields split the message into sent, current and still-to-send parts.
		assertEquals(".", text(R.id.tvMorseMorseCode));
		assertEquals("", text(R.id.tvMorseTextL));
		assertEquals("L", text(R.id.tvMorseTextM));
		assertEquals("ight-My-Night", text(R.id.tvMorseTextR));
		// The first wait only uses up the rest of the opening dit. Each later wait measures a full
		// length: dit or gap 300 ms, dah 900 ms, letter gap 1200 ms.
		untilFlashChanges(curCamera);
		assertEquals(300, untilFlashChanges(curCamera), 30);
		assertEquals(".-", text(R.id.tvMorseMorseCode));
		assertEquals(900, untilFlashChanges(curCamera), 30);
		for (int i = 0; i < 4; i++) {
			assertEquals(300, untilFlashChanges(curCamera), 30);
		}
		// the pause between letters
		assertEquals(1200, untilFlashChanges(curCamera), 50);
		assertEquals(".", text(R.id.tvMorseMorseCode));
		assertEquals("L", text(R.id.tvMorseTextL));
		assertEquals("i", text(R.id.tvMorseTextM));
		assertEquals(300, untilFlashChanges(curCamera), 30);
	}

	@Test
	public void sosSendsSosAndTheOffControlStopsIt() {
		withFlash();
		click(R.id.ivMainSOS);
		assertEquals(7, page());
		Camera curCamera = camera();
		assertEquals("S", text(R.id.tvMorseTextM));
		assertEquals("OS", text(R.id.tvMorseTextR));
		for (int i = 0; i < 6; i++) {
			// S is three dits, which gives five changes plus the letter gap, so the sixth change
			// lights the first dah of O.
			untilFlashChanges(curCamera);
		}
		assertEquals("-", text(R.id.tvMorseMorseCode));
		assertEquals("S", text(R.id.tvMorseTextL));
		assertEquals("O", text(R.id.tvMorseTextM));
		assertEquals(900, untilFlashChanges(curCamera), 30);

		click(offControl());
		assertEquals(0, page());
		assertTrue(shadowOf(curCamera).isReleased());
		idle(5000);
		// Five more seconds pass with the flash still off, which shows that no pending step lights
		// it again.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(curCamera));
	}

	@Test
	public void clockShowsTheTimeInTheAssetFontAndRenewsItEverySecond() {
		click(R.id.ivMainClock);
		assertEquals(8, page());
		TextView curClock = myActivity.findViewById(R.id.tvClockTime);
		idle(200);
		assertTrue(curClock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(Color.RED, curClock.getCurrentTextColor());
		// Only checks for a typeface other than the default one.
		assertNotEquals(Typeface.DEFAULT, curClock.getTypeface());
		assertEquals(0.5f, brightness(), 0.001);
		curClock.setText("");
		// The clock is cleared and then refilled within a second, which proves that the timer
		// rewrites it.
		idle(1000);
		assertTrue(curClock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void settingsFoldTheirSectionsStoreEveryValueAndTheNextStartReadsThem() {
		click(R.id.ivMainSettings);
		assertEquals(9, page());
		View curSection = myActivity.findViewById(R.id.llSettingsCamouflage);
		assertEquals(View.GONE, curSection.getVisibility());
		myActivity.findViewById(R.id.trSettingsCamouflageHeader).performClick();
		assertEquals(View.VISIBLE, curSection.getVisibility());
		TableRow curNextHeader = myActivity.findViewById(R.id.trSettingsNightLightHeader);
		// The margin of the next header follows the section: 60 while it is open and 2 once it is
		// closed.
		assertEquals(60, ((ViewGroup.MarginLayoutParams) curNextHeader.getLayoutParams()).topMargin);
		myActivity.findViewById(R.id.trSettingsCamouflageHeader).performClick();
		assertEquals(View.GONE, curSection.getVisibility());
		assertEquals(2, ((ViewGroup.MarginLayoutParams) curNextHeader.getLayoutParams()).topMargin);

		// The lite locks hold.
		for (int curId : new int[] { R.id.cmdSettingsCamouflageFarbe, R.id.cmdSettingsClockFarbe,
				R.id.cbSettingsNightLightSleeptimer, R.id.etSettingsNightLightTimerLenght,
				R.id.cbSettingsChangingLightSleeptimer, R.id.etSettingsChangingLightTimerLenght, R.id.etSettingsMorseText }) {
			// These controls start disabled, and the morse text starts as the app name.
			assertFalse(myActivity.findViewById(curId).isEnabled());
		}
		assertEquals(myActivity.getString(R.string.app_name),
				((TextView) myActivity.findViewById(R.id.etSettingsMorseText)).getText().toString());

		((SeekBar) myActivity.findViewById(R.id.sbSettingsCamouflageIntensitaet)).setProgress(500);
		((SeekBar) myActivity.findViewById(R.id.sbSettingsNightLightIntensitaet)).setProgress(19);
		((SeekBar) myActivity.findViewById(R.id.sbSettingsBlinkingLightSpeed)).setProgress(3);
		myActivity.findViewById(R.id.rbSettingsChangingLightSchnell).performClick();
		click(R.id.ivSettingsBack);
		assertEquals(0, page());
		// The test expects 500 to be stored as 100, while a progress of 19 is stored as 20.
		assertEquals(100, preferences().getInt("CamouflageBrightness", 0));
		assertEquals(20, preferences().getInt("NightLightBrightness", 0));
		assertEquals(3, preferences().getInt("BlinkingLightSpeed", 0));
		assertEquals(5, preferences().getInt("ChangingLightSpeed", 0));

		// A fresh activity reads the stored values back, so night-light brightness 20 gives a
		// window brightness of 0.2.
		myActivity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(19, ((SeekBar) myActivity.findViewById(R.id.sbSettingsNightLightIntensitaet)).getProgress());
		assertEquals(3, ((SeekBar) myActivity.findViewById(R.id.sbSettingsBlinkingLightSpeed)).getProgress());
		assertTrue(((RadioButton) myActivity.findViewById(R.id.rbSettingsChangingLightSchnell)).isChecked());
		click(R.id.ivMainNightLight);
		assertEquals(0.2f, brightness(), 0.001);
	}

	@Test
	public void colourPickerHandsThePickedColourToTheNightLight() {
		click(R.id.ivMainSettings);
		myActivity.findViewById(R.id.trSettingsNightLightHeader).performClick();
		myActivity.findViewById(R.id.cmdSettingsNightLightFarbe).performClick();
		AlertDialog curDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(curDialog instanceof ColorPicker);
		ViewGroup curView = (ViewGroup) shadowOf(curDialog).getView();
		// The swatch is child 0, so red is child 1. Its progress of 255 comes from the default red
		// night-light colour.
		SeekBar curRed = (SeekBar) curView.getChildAt(1);
		assertEquals(255, curRed.getProgress());
		curRed.setProgress(0);
		((SeekBar) curView.getChildAt(3)).setProgress(255);
		curDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(curDialog.isShowing());
		assertEquals(Color.BLUE, background(R.id.ivSettingsNightLightFarbe));

		click(R.id.ivSettingsBack);
		// The picked colour is only stored when leaving settings.
		assertEquals(Color.BLUE, preferences().getInt("NightLightColor", 0));
		click(R.id.ivMainNightLight);
		assertEquals(Color.BLUE, background(R.id.rlMainContentNightLight));
	}

	@Test
	public void infoShowsTheVersionOffersTheFullVersionAndGoesBack() {
		click(R.id.ivMainInfo);
		assertEquals(10, page());
		assertEquals("1.0", text(R.id.lblInfoAppVersion));
		View curFullVersion = myActivity.findViewById(R.id.cmdInfoFullVersion);
		assertEquals(View.VISIBLE, curFullVersion.getVisibility());
		curFullVersion.performClick();
		Intent curIntent = shadowOf(myActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, curIntent.getAction());
		// Expects a view intent for the store's details page.
		assertTrue(curIntent.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
		click(R.id.ivInfoBack);
		assertEquals(0, page());
	}

	@Test
	public void menuOpensSettingsInfoAndDonateAndHidesOnCameraSettingsAndInfoPages() {
		assertTrue(menuShown());
		shadowOf(myActivity).clickMenuItem(R.id.menuDonate);
		Intent curIntent = shadowOf(myActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, curIntent.getAction());
		assertTrue(curIntent.getDataString().contains("donate"));

		// From a light page the menu first hands the window back.
		click(R.id.ivMainCamouflage);
		assertTrue(menuShown());
		shadowOf(myActivity).clickMenuItem(R.id.menuSettings);
		// Opening settings from a light page also resets the window brightness to -1.
		idle(500);
		assertEquals(9, page());
		assertEquals(-1f, brightness(), 0);
		assertFalse(menuShown());
		click(R.id.ivSettingsBack);

		shadowOf(myActivity).clickMenuItem(R.id.menuInfo);
		idle(500);
		assertEquals(10, page());
		assertFalse(menuShown());
		click(R.id.ivInfoBack);

		withFlash();
		click(R.id.ivMainTorch);
		// The menu is hidden while the torch page is shown and is offered again once the test is
		// back on the main page.
		assertFalse(menuShown());
		click(offControl());
		assertTrue(menuShown());
	}

	@Test
	public void backKeyLeavesEveryPageWhenItIsOn() {
		click(R.id.ivMainSettings);
		((CheckBox) myActivity.findViewById(R.id.cbSettingsBackKey)).setChecked(true);
		// Once the box is checked, back is consumed and stored as CheckBackKey.
		assertTrue(back());
		idle(500);
		assertEquals(0, page());
		assertTrue(preferences().getBoolean("CheckBackKey", false));

		click(R.id.ivMainCamouflage);
		assertTrue(back());
		idle(500);
		assertEquals(0, page());
		assertEquals(-1f, brightness(), 0);

		withFlash();
		click(R.id.ivMainTorch);
		Camera curCamera = camera();
		assertTrue(back());
		idle(500);
		assertEquals(0, page());
		// Leaving the torch page with back turns the flash off and releases the camera.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(curCamera));
		assertTrue(shadowOf(curCamera).isReleased());

		click(R.id.ivMainInfo);
		assertTrue(back());
		idle(500);
		assertEquals(0, page());
	}

	@Test
	public void backKeyOffLeavesLightPagesToTheDoubleTouch() {
		click(R.id.ivMainNightLight);
		// With the back key setting off by default, back is not consumed and the page stays.
		assertFalse(back());
		idle(500);
		assertEquals(4, page());
		// The first touch only shows the hint, and the second touch, through the click helper,
		// leaves the page.
		pageView().performClick();
		click(pageView());
		assertEquals(0, page());

		withFlash();
		click(R.id.ivMainTorch);
		assertFalse(back());
		idle(500);
		assertEquals(1, page());
		Camera curCamera = camera();
		pageView().performClick();
		click(pageView());
		assertEquals(0, page());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(curCamera));
		assertTrue(shadowOf(curCamera).isReleased());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
