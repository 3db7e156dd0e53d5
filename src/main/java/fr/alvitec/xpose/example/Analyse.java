/*
 * Shows a window with one button that asks for a folder and then scans it away from the event
 * thread. On approval the click handler sets a ProgressWait as the frame's glass pane and runs
 * Scan on a new thread. An IOException is reported in a dialog, then the pane is hidden and the
 * user is asked whether to quit.
 */
package fr.alvitec.xpose.example;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Analyse {

	public static void main(String[] args) {
		
		final JFrame frame = new JFrame("XPosé");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(400, 400);
				
		final JButton b = new JButton("Analyse");
        b.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				
				jfc.setDialogTitle("Racine à analyser");
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int res = jfc.showOpenDialog(null);
				// Cancelling or closing the chooser skips the scan entirely.
				if (res == JFileChooser.APPROVE_OPTION) {
					final File root = jfc.getSelectedFile();
					final ProgressWait oWaitingPane = new ProgressWait(false);
					frame.setGlassPane(oWaitingPane);
					oWaitingPane.setVisible(true);
					
					// Scan does all its work in its constructor, so running it here keeps the
					// event thread free while the folder is walked.
					final Thread oThread = new Thread() {
						@Override
						public void run() {
							synchronized (this) {
								try {
									new Scan(root);
								} catch (IOException e) {
									e.printStackTrace();
									JOptionPane.showMessageDialog(frame, e);
								}
								
								oWaitingPane.setVisible(false);
								confirmExit(frame);
							}
							oWaitingPane.setVisible(false);
						}
					};
					oThread.start();
				}
			}
		});
		
		frame.getContentPane().add(b);
		
        // Ready, GO !
        try {
        	// A failure here only prints a message and keeps the default look and feel, for
        	// example on a platform without this one.
        	UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    	}
        catch (Exception e) {
            System.err.println("Error changing look and feel");
        }
        frame.setLocationRelativeTo(frame.getParent());
        frame.setVisible(true);
	}
	
	/**
	 * Only a Yes answer ends the process. Any other answer returns and leaves the frame open for
	 * another scan.
	 */
	static void confirmExit(JFrame frame) {
	     int response = JOptionPane.showConfirmDialog(null,
	               "Voulez vous vraiment quitter ?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

	     if (response == JOptionPane.YES_OPTION) {
	    	 	frame.removeAll();
		        frame.dispose();
		        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);	        
   	    	System.exit(0);	 	    	
	     }	     
	 }

}
