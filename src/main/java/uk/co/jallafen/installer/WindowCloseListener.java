package uk.co.jallafen.installer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window Close Listener for InstallWindow
 * 
 */
final class WindowCloseListener extends WindowAdapter {
	/**
	 * @param w
	 */
	WindowCloseListener(InstallWindow w) {
	}

	/**
	 * The window passed in is not kept; closing the frame ends the program at once, as the Close
	 * button does.
	 */
	@Override
	public final void windowClosing(WindowEvent event) {
		// Exit the application
		System.exit(0);
	}
}
