/*
 * Builds a small modal dialog with an indeterminate progress bar that stays on top and ignores the
 * window close button, so it goes away only when the code that showed it hides or disposes it.
 */
package com.caldavex.safenote.segui;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog {
    
    private final JProgressBar progressBar = new JProgressBar();

    public ProgressDialog(Frame parent, String title) {
        super(parent);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setModalityType(DEFAULT_MODALITY_TYPE);
        setAlwaysOnTop(true);
        setPreferredSize(new Dimension(200,50));
        setResizable(false);
        setLocationRelativeTo(parent);
        setTitle(title);

        add(progressBar);
        progressBar.setIndeterminate(true);
        pack();
    }
}
