/*
 * Drives the Analyse window end to end through Swing. It starts the app and clicks its first
 * button to open a folder chooser, cancels once, then opens the chooser again and approves a
 * generated tree. It then checks the confirm-quit dialog, the hidden ProgressWait glass pane and
 * the CSV line count. The helpers poll Window.getWindows for a showing dialog with a given title,
 * because these dialogs are modal.
 */
package fr.alvitec.xpose.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class AnalyseTest {

	/**
	 * Polls every 100 ms, up to 300 times (about 30 seconds), then fails with an AssertionError; a
	 * matching Dialog that is not a JDialog makes the cast throw.
	 */
	static JDialog dialog(String title) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (final Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	static JFileChooser chooser(JButton button) throws Exception {
		// invokeLater rather than invokeAndWait, since doClick does not return while the modal
		// chooser is open, and this thread must be free to look for the dialog.
		SwingUtilities.invokeLater(button::doClick);
		return (JFileChooser) dialog("Racine à analyser").getContentPane().getComponent(0);
	}

	@Test
	public void analyseScansTheChosenFolderThenAsksBeforeQuitting() throws Exception {
		final File root = ScanTest.tree();
		ScanTest.CSV.delete();
		Analyse.main(new String[0]);
		final JFrame frame = (JFrame) JFrame.getFrames()[0];
		final JButton button = (JButton) frame.getContentPane().getComponent(0);

		final JFileChooser cancelled = chooser(button);
		SwingUtilities.invokeAndWait(cancelled::cancelSelection);
		final JFileChooser approved = chooser(button);
		// The cancelled first chooser must not have produced a CSV.
		assertFalse(ScanTest.CSV.exists());
		SwingUtilities.invokeAndWait(() -> {
			approved.setSelectedFile(root);
			approved.approveSelection();
		});

		final JOptionPane pane = (JOptionPane) dialog("Confirm").getContentPane().getComponent(0);
		assertEquals("Voulez vous vraiment quitter ?", pane.getMessage());
		assertTrue(frame.getGlassPane() instanceof ProgressWait);
		assertFalse(frame.getGlassPane().isVisible());
		// Once the confirm dialog shows, the CSV must hold four lines while tree() holds three
		// files.
		assertEquals(4, ScanTest.csv().size());
		// Answering NO must leave the frame open; the 500 ms sleep gives any closing time to run
		// before the check.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.NO_OPTION));
		Thread.sleep(500);
		assertTrue(frame.isShowing());
		frame.dispose();
	}
}
