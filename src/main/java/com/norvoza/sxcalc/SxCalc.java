package com.norvoza.sxcalc;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.SheetCanvas;

public class SxCalc extends MIDlet
{
	private SheetCanvas canvas;

	public SxCalc()
	{
	}

	public void startApp()
		throws MIDletStateChangeException
	{
        // The MIDlet lifecycle calls startApp again when the application resumes after pauseApp;
        // the canvas is built on the first call only, so the open sheet stays on show.
        if (canvas == null) {
            canvas = new SheetCanvas(this);
            canvas.showMainMenu();
        }
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{
	}
}
