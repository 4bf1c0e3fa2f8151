/*
 * Builds a colour dialog with no stored colour of its own: the three bars are the only state. The
 * swatch and the OK callback both read the current colour back from the bars through getColor.
 * Everything, including the layout order of swatch then bars, is set up in the constructor before
 * the dialog is shown.
 */
package de.ixtavik.android.lightmynightlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Dialog with a red, a green and a blue seek bar set from the initial colour and a swatch that
 * shows the mix. OK hands the colour and the caller's tag back through colorChanged.
 */
public class ColorPicker extends AlertDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {

	/**
	 * The tag is handed back unchanged, so one listener can serve several pickers and tell them
	 * apart.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int inColor, int inTag);
	}

	private OnColorChangedListener myListener;
	private int myTag;
	/**
	 * Index 0 is red, 1 green and 2 blue, and getColor depends on that order.
	 */
	private SeekBar[] mySeekBars = new SeekBar[3];
	private View mySwatch;

	public ColorPicker(Context inContext, OnColorChangedListener inListener, int inColor, int inTag) {
		super(inContext);
		myListener = inListener;
		myTag = inTag;

		LinearLayout curLayout = new LinearLayout(inContext);
		curLayout.setOrientation(LinearLayout.VERTICAL);
		mySwatch = new View(inContext);
		// The swatch is added first and is 100 px high, so the bars become children 1 to 3 of the
		// layout.
		curLayout.addView(mySwatch, LinearLayout.LayoutParams.MATCH_PARENT, 100);
		int[] curChannels = { Color.red(inColor), Color.green(inColor), Color.blue(inColor) };
		for (int i = 0; i < mySeekBars.length; i++) {
			mySeekBars[i] = new SeekBar(inContext);
			// A maximum of 255 matches a colour channel, so the progress is the channel value
			// itself.
			mySeekBars[i].setMax(255);
			mySeekBars[i].setProgress(curChannels[i]);
			// The listener is attached only after the progress is set, because a change callback
			// for bar 0 would call getColor while bars 1 and 2 are still null.
			mySeekBars[i].setOnSeekBarChangeListener(this);
			curLayout.addView(mySeekBars[i]);
		}
		// No change callback ran during seeding, so the first swatch colour has to be set here.
		mySwatch.setBackgroundColor(getColor());

		setView(curLayout);
		setButton(BUTTON_POSITIVE, inContext.getString(android.R.string.ok), this);
	}

	private int getColor() {
		// For example, bars at 0, 0 and 255 give Color.BLUE.
		return Color.rgb(mySeekBars[0].getProgress(), mySeekBars[1].getProgress(), mySeekBars[2].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar inSeekBar, int inProgress, boolean inFromUser) {
		// Programmatic changes recolour the swatch as well, since inFromUser is ignored.
		mySwatch.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar inSeekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar inSeekBar) {
	}

	@Override
	public void onClick(DialogInterface inDialog, int inWhich) {
		// Only the positive button is registered with this listener, and the colour is read at the
		// moment of the click.
		myListener.colorChanged(getColor(), myTag);
	}
}
