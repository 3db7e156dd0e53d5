package fr.alvitec.xpose.example;

import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Glass pane shown while a scan runs: an indeterminate progress bar, and a mouse listener that
 * swallows the clicks so nothing under it can be used until the pane is hidden.
 */
public class ProgressWait extends JPanel {

	public ProgressWait(boolean opaque) {
		super(new GridBagLayout());
		setOpaque(opaque);
		addMouseListener(new MouseAdapter() {});
		final JProgressBar oBar = new JProgressBar();
		oBar.setIndeterminate(true);
		add(oBar);
	}
}
