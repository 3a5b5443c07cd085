/*
 * Builds a small About frame that shows the application name above a short text, both read from
 * the shared resource bundle, and centres it on screen. Each label's text comes from a bundle key.
 */
package com.caldavex.safenote.segui;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutWindow extends JFrame {

    /**
     * Loaded once for the class, and every window shares it; a missing bundle or key throws
     * MissingResourceException rather than showing blank text.
     */
    private static ResourceBundle rb = ResourceBundle.getBundle("com.caldavex.safenote.segui.bundle");

    public AboutWindow() {
        setTitle(rb.getString("menuAbout"));
        // Hidden, not disposed, so Help > About can show it again
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // Two rows in one column, with 10 pixels between the name and the text.
        JPanel panel = new JPanel(new GridLayout(2, 1, 0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        panel.add(new JLabel(rb.getString("appName"), SwingConstants.CENTER));
        panel.add(new JLabel(rb.getString("aboutText"), SwingConstants.CENTER));
        add(panel);
        pack();
        // Comes after pack() so the frame already has its final size when it is centred; a null
        // parent centres it on the screen.
        setLocationRelativeTo(null);
    }
}
