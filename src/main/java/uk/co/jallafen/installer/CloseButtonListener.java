package uk.co.jallafen.installer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for close button in InstallWindow
 * 
 */
final class CloseButtonListener implements ActionListener {
	/**
	 * InstallWindow Class variable
	 */
	private InstallWindow window;
	
	/**
	 * @param w
	 */
	CloseButtonListener(InstallWindow w) {
		// Keep the window so we can dispose of its frame
		this.window = w;
	}

	/**
	 * Exits the whole program right after disposing the frame, even while extraction is still
	 * running.
	 */
	@Override
	public final void actionPerformed(ActionEvent event) {
		// Get rid of the main frame
		this.window.frame.dispose();
		// Exit the application
		System.exit(0);
	}
}
