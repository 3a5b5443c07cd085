/*
 * Starts the application: applies the look and feel whose class name is stored in the resource
 * bundle, then builds the main frame around a NotesDb, which creates the note directory under the
 * user's home if it is missing.
 */
package com.caldavex.safenote.segui;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class SafenoteMain {
    
    private static ResourceBundle rb = ResourceBundle.getBundle("com.caldavex.safenote.segui.bundle");
    private static SafenoteMainFrame guiFrame;
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {        
          
        //Use the look and feel named in the resource bundle
        try
          {
            // A failure to load the named look and feel is only logged, and startup goes on with
            // the current default.
            UIManager.setLookAndFeel(rb.getString("LAF"));
          } catch (ClassNotFoundException ex) {
              Logger.getLogger(SafenoteMain.class.getName()).log(Level.SEVERE, null, ex);
          } catch (InstantiationException ex) {
              Logger.getLogger(SafenoteMain.class.getName()).log(Level.SEVERE, null, ex);
          } catch (IllegalAccessException ex) {
              Logger.getLogger(SafenoteMain.class.getName()).log(Level.SEVERE, null, ex);
          } catch (UnsupportedLookAndFeelException ex) {
              Logger.getLogger(SafenoteMain.class.getName()).log(Level.SEVERE, null, ex);
          }   
        
        // Nothing here calls setVisible on the frame, so whether it appears depends on
        // SafenoteMainFrame itself.
        guiFrame = new SafenoteMainFrame(new NotesDb());
    }

}
