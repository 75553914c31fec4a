package com.norvoza.sxcalc;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.SheetCanvas;

public class SxCalc extends MIDlet
{
	public SxCalc()
	{
	}

	public void startApp()
		throws MIDletStateChangeException
	{
        // A new canvas is built on every call, and the MIDlet lifecycle calls startApp again when
        // the application resumes after pauseApp.
        new SheetCanvas(this).showMainMenu();
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{
	}
}
