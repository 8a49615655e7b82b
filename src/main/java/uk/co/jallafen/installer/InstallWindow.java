package uk.co.jallafen.installer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Displays a simple window with a progress bar
 * 
 */
final class InstallWindow {
	/**
	 * Main frame window
	 */
	JFrame frame = new JFrame("Brightleaf Installer");
	
	/**
	 * Title label
	 */
	private JLabel titleLabel;
	
	/**
	 * Status label
	 */
	private JLabel statusLabel;
	
	/**
	 * Progress bar shows the number of entries processed
	 */
	private JProgressBar progressBar;
	
	/**
	 * Default Constructor
	 */
	InstallWindow() {
		
	}
	
	/**
	 * Create the Window showing the progress of the installation
	 * 
	 * @param name
	 */
	InstallWindow(String name) {
		// Create the title label with simple text
		this.titleLabel = new JLabel(name);
	}
	
	/**
	 * Show the Window
	 */
	final void show() {
		// Get the System Look and Feel
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
		catch (ClassNotFoundException|InstantiationException|IllegalAccessException|UnsupportedLookAndFeelException ignored) {}
		// Get the content pane of the main frame
		Container contentPane = this.frame.getContentPane(); 
		// Create the panel that holds the various objects for the main frame
		JPanel      mainPanel      = new JPanel();
		// The look and feel is set above before any component is built, so they all take it; if
		// that fails the default stays.
		JPanel      buttonPanel    = new JPanel();
		JButton     closeButton    = new JButton("Close");
		// The status label and progress bar exist only after show(), so setStatus, setProgress and
		// the other setters must not be called before it.
		this.statusLabel      = new JLabel("");
		// The bar runs from 0 to 100 until setMaxProgress changes the maximum.
		this.progressBar      = new JProgressBar();
		// Create a grid layout with 1 row and 3 columns, the button in the middle
		buttonPanel.setLayout(new GridLayout(1,3));
		// Empty panels on either side keep the button to the middle third of the row.
		buttonPanel.add(new JPanel());
		buttonPanel.add(closeButton);
		buttonPanel.add(new JPanel());
		// Create a grid layout that has 6 rows
		mainPanel.setLayout(new GridLayout(6, 1));
		// Add the various elements to the main panel
		// Add the title label
		mainPanel.add(this.titleLabel);
		// Add the status label
		mainPanel.add(this.statusLabel);
		// Empty panels act as spacers; the six rows are title, status, spacer, progress bar,
		// spacer, buttons.
		mainPanel.add(new JPanel());
		// Add the progress bar
		mainPanel.add(this.progressBar);
		mainPanel.add(new JPanel());
		// Add the panel holding the close button
		mainPanel.add(buttonPanel);

		// Add a button listener so we can process the button clicks
		closeButton.addActionListener(new CloseButtonListener(this));
		// Add a window listener so we can process the window close click
		this.frame.addWindowListener(new WindowCloseListener(this));
		// Add the main panel to the centre of the window
		contentPane.add(mainPanel, BorderLayout.CENTER);
		// Create empty panels for the outside of the frame for a border effect
		contentPane.add(new JPanel(), BorderLayout.NORTH);
		// Empty panels on every edge give the border effect around the centre panel.
		contentPane.add(new JPanel(), BorderLayout.SOUTH);
		contentPane.add(new JPanel(), BorderLayout.EAST);
		contentPane.add(new JPanel(), BorderLayout.WEST);
		// Set the main frames attributes -  size and Visibility
		this.frame.setSize(300, 200);
		this.frame.setVisible(true); 
	}
	
	/**
	 * Set the current progress to the passed value
	 * 
	 * @param i
	 */
	final void setProgress(int i) {
		// Set the value of the progress bar
		this.progressBar.setValue(i);
	}
	
	/**
	 * Get the current progress
	 * 
	 * @return
	 */
	final int getProgress() {
		// Get the value of the progress bar
		return this.progressBar.getValue();
	}
	
	/**
	 * @param i
	 */
	final void setMaxProgress(int i) {
		// Set the Maximum value of the progress bar
		this.progressBar.setMaximum(i);
	}
	
	/**
	 * @param s
	 */
	final void setStatus(String s) {
		// Set the text in the status label
		this.statusLabel.setText(s);
	}

}
