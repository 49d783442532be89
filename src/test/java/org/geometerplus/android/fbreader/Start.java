/*
 * Drives the app in a Robolectric test from system properties. It sets the book, chapters,
 * continuous mode and password, then runs each step of the steps property in turn. Every known
 * step is followed by a numbered screenshot and a line of the screen's text.
 */
package org.geometerplus.android.fbreader;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import org.geometerplus.zlibrary.ui.android.view.ReaderDriver;

/**
 * Starts the app on a book and takes the steps given (see README): after each, a picture of the
 * screen in target/screen-N.png and a line of what the screen says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		final Intent intent = ReaderDriver.intent(System.getProperty("book", ReaderDriver.BOOK));
		// The chapters property is a comma-separated list passed to the app as a string array.
		if (System.getProperty("chapters") != null) intent.putExtra("chapters", System.getProperty("chapters").split(","));
		// Boolean.getBoolean is true only when the system property continuous is the text true.
		intent.putExtra("continuous", Boolean.getBoolean("continuous"));
		if (System.getProperty("password") != null) intent.putExtra("password", System.getProperty("password"));
		final ReaderDriver driver = new ReaderDriver(intent);
		int n = 0;
		report(driver, n++, "open");
		// Steps are separated by whitespace. An unset or blank property yields one empty step,
		// which the next line skips.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.isEmpty()) continue;
			// Both colon and comma separate a step's arguments, so tap:120,300 gives tap, 120 and
			// 300.
			final String[] args = (step + ":").split("[:,]");
			final int width = driver.reader.gViewWidth;
			switch (args[0]) {
				case "next":
					driver.reader.myView.nextPage();
					driver.settle();
					break;
				case "prev":
					driver.reader.myView.prevPage();
					driver.settle();
					break;
				case "tap":
					driver.tap(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
					break;
				case "swipe":
					final int height = driver.reader.gViewHeight;
					// Right and left run across 1/8 to 7/8 of the width at y 200; up and down run
					// between a quarter and three quarters of the height, and any other word
					// swipes down.
					if ("right".equals(args[1])) driver.swipe(width / 8, 200, width * 7 / 8, 200, 4);
					else if ("left".equals(args[1])) driver.swipe(width * 7 / 8, 200, width / 8, 200, 4);
					else if ("up".equals(args[1])) driver.swipe(width / 2, height * 3 / 4, width / 2, height / 4, 4);
					else driver.swipe(width / 2, height / 4, width / 2, height * 3 / 4, 4);
					break;
				case "reopen":
					driver.reopen();
					break;
				case "menu":
					driver.menu(driver.activity.getResources().getIdentifier(args[1], "id", driver.activity.getPackageName()));
					break;
				default:
					// An unknown step is printed and not reported, so the screenshot numbers stay
					// consecutive.
					System.out.println("unknown step " + step);
					continue;
			}
			report(driver, n++, step);
		}
	}

	private static void report(ReaderDriver driver, int n, String step) throws Exception {
		driver.shot("screen-" + n);
		System.out.println(n + " " + step + ": " + driver.says());
	}
}
