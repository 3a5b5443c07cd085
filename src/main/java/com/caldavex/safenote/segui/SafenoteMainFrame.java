/*
 * Provides the main Swing window of a password-protected notes store. The window wraps the given
 * database in a NotesHandler, lists notes in a NotesTable on the left and edits the selected note
 * in a text area. Menus and buttons all route through actionPerformed to handler methods, which
 * call the NotesHandler and report failures in dialogs; the frame also listens to the handler so
 * that updates and deletions refresh the text area. Typed keys, table selections and actions stamp
 * lastInputTime, and a timer task polls that stamp, locks the handler after the idle limit and
 * repeats a login prompt on the event thread until unlock succeeds. File encryption and scrubbing
 * run on worker threads behind a progress dialog, and the constructor insists that a password be
 * set before it starts the timer.
 */
package com.caldavex.safenote.segui;

import com.caldavex.safenote.base.Eraser;
import com.caldavex.safenote.base.NotesDbInterface;
import com.caldavex.safenote.base.NotesHandler;
import com.caldavex.safenote.base.UpdateListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SafenoteMainFrame extends JFrame implements ActionListener, UpdateListener {

    /**
     * Loaded during class initialization, so a missing bundle or key makes the class itself fail
     * to load.
     */
    private static ResourceBundle rb = ResourceBundle.getBundle("com.caldavex.safenote.segui.bundle");
    //------------Frame Settings------------//
    private static final int FRAME_WIDTH = Integer.valueOf(rb.getString("FRAME_WIDTH"));
    private static final int FRAME_HEIGHT = Integer.valueOf(rb.getString("FRAME_HEIGHT"));
    /**
     * The idle limit in milliseconds, which is three minutes; LoginWatcherTask compares it against
     * the time elapsed since lastInputTime.
     */
    private static final int MAX_IDLE_TIME = 180000;
    //-----------NotesHandler----------//
    private final NotesHandler notesHandler;
    //-----------AboutWindow-----------//
    private static final AboutWindow aboutWindow = new AboutWindow();
    //-------------------Menu Items----------------//
    private final JMenuBar mainMenu = new JMenuBar();
    private final JMenu fileMenu = new JMenu(rb.getString("menuFile"));
    private final JMenuItem backupItem = new JMenuItem(rb.getString("menuBackup"));
    private final JMenuItem restoreItem = new JMenuItem(rb.getString("menuRestore"));
    private final JMenuItem synchronizeItem = new JMenuItem(rb.getString("menuSynchronize"));
    private final JMenuItem importItem = new JMenuItem(rb.getString("menuImport"));
    private final JMenuItem exportItem = new JMenuItem(rb.getString("menuExport"));
    private final JMenu helpMenu = new JMenu(rb.getString("menuHelp"));
    private final JMenuItem aboutItem = new JMenuItem(rb.getString("menuAbout"));
    private final JMenu toolsMenu = new JMenu(rb.getString("menuTools"));
    private final JMenuItem encryptFileItem = new JMenuItem(rb.getString("menuEncryptFile"));
    private final JMenuItem decryptFileItem = new JMenuItem(rb.getString("menuDecryptFile"));
    private final JMenuItem scrubItem = new JMenuItem(rb.getString("menuScrubFile"));
    private final JMenuItem changePwItem = new JMenuItem(rb.getString("menuChangePw"));
    //-----------------Note Area--------------//
    private final JTextArea noteArea = new JTextArea();
    private final JScrollPane notePanel = new JScrollPane();
    //-----------------Notes Table-------------//
    private final NotesTable notesTable;
    //-----------------Button Panel-------------//
    private final JPanel buttonPanel = new JPanel();
    private final JButton newButton = new JButton(rb.getString("newButton"));
    private final JButton deleteButton = new JButton(rb.getString("deleteButton"));
    private final JButton saveButton = new JButton(rb.getString("saveButton"));
    //-------------------Login Stuff---------------//
    private volatile boolean loginSuccess = true;
    /**
     * Starts at zero, so the first timer run, at delay 0, sees an idle time equal to the whole
     * current epoch time, far above 180000. The lock and login prompt therefore appear right at
     * startup.
     */
    private volatile long lastInputTime = 0;

    /**
     * Constructor to instantiate the main window, also registers event listeners
     * and sets default settings.
     */
    public SafenoteMainFrame(NotesDbInterface notesDb) {
        // Init notes handler
        notesHandler = new NotesHandler(notesDb);
        // The handler is built first because the table reads its notes from it; once registered
        // here, handler changes call back into updated and deleted.
        notesTable = new NotesTable(notesHandler);
        notesHandler.addListener(this);

        // Default settings
        Container cp = getContentPane();
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        cp.setPreferredSize(new Dimension(FRAME_WIDTH, FRAME_HEIGHT));
        this.setTitle(rb.getString("appName"));
        // Register listeners
        backupItem.addActionListener(this);
        restoreItem.addActionListener(this);
        synchronizeItem.addActionListener(this);
        importItem.addActionListener(this);
        exportItem.addActionListener(this);
        aboutItem.addActionListener(this);
        encryptFileItem.addActionListener(this);
        decryptFileItem.addActionListener(this);
        scrubItem.addActionListener(this);
        changePwItem.addActionListener(this);
        newButton.addActionListener(this);
        deleteButton.addActionListener(this);
        saveButton.addActionListener(this);

        // The File and Tools menus stay disabled until the first successful login in
        // LoginWatcherTask, which is the only place that enables them. Export, Delete, Save and
        // the text area follow the table selection.
        toolsMenu.setEnabled(false);
        fileMenu.setEnabled(false);
        exportItem.setEnabled(false);
        deleteButton.setEnabled(false);
        saveButton.setEnabled(false);
        noteArea.setEnabled(false);

        // Arrange menu arrangement
        fileMenu.add(backupItem);
        fileMenu.add(restoreItem);
        fileMenu.add(synchronizeItem);
        fileMenu.add(importItem);
        fileMenu.add(exportItem);
        helpMenu.add(aboutItem);
        toolsMenu.add(encryptFileItem);
        toolsMenu.add(decryptFileItem);
        toolsMenu.add(scrubItem);
        toolsMenu.add(changePwItem);
        mainMenu.add(fileMenu);
        mainMenu.add(toolsMenu);
        mainMenu.add(helpMenu);
        this.setJMenuBar(mainMenu);

        // Prepare GUI
        noteArea.setEditable(true);
        notePanel.setViewportView(noteArea);
        buttonPanel.add(newButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(saveButton);

        // Arrange layout
        cp.setLayout(new BorderLayout());
        cp.add(notePanel, BorderLayout.CENTER);
        cp.add(notesTable, BorderLayout.WEST);
        cp.add(buttonPanel, BorderLayout.SOUTH);

        // Register listeners
        noteArea.addKeyListener(new KeyAdapter() {
            // Only typed keys count as activity here; mouse movement over the window does not
            // reset the idle clock.
            public void keyTyped(KeyEvent e) {
                inputEvent();
            }
        });
        // Only the preferred width matters in practice, half the frame width plus 10, since
        // BorderLayout.WEST stretches the table to the full height.
        notesTable.setPreferredSize(new Dimension(FRAME_WIDTH / 2 + 10, 20));
        // Every selection change re-reads isAnySelected for the four controls and reloads the text
        // area; a null note, for example with nothing selected, clears the area.
        notesTable.addSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                inputEvent();
                exportItem.setEnabled(notesTable.isAnySelected());
                deleteButton.setEnabled(notesTable.isAnySelected());
                saveButton.setEnabled(notesTable.isAnySelected());
                noteArea.setEnabled(notesTable.isAnySelected());

                char[] note = notesHandler.getPlainTextNote(notesTable.getSelectedRow());
                if (note != null) {
                    noteArea.setText(new String(note));
                } else {
                    noteArea.setText(null);
                }
            }
        });

        this.setVisible(true);
        this.pack();

        // Does a password exist?
        while (!notesHandler.isPasswordSet()) {
            handleChangePassword();
        }

        // Schedule timer task
        Timer timer = new Timer();
        timer.schedule(new LoginWatcherTask(), 0, 5000);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Input is stamped both before and after dispatch. The idle count therefore restarts when
        // a handler returns, even if its dialogs stayed open a long time.
        inputEvent();

        if (e.getSource() == backupItem) {
            handleBackup();
        } else if (e.getSource() == restoreItem) {
            handleRestore();
        } else if (e.getSource() == synchronizeItem) {
            handleSynchronize();
        } else if (e.getSource() == exportItem) {
            handleExport();
        } else if (e.getSource() == importItem) {
            handleImport();
        } else if (e.getSource() == aboutItem) {
            aboutWindow.setVisible(true);
        } else if (e.getSource() == encryptFileItem || e.getSource() == decryptFileItem) {
            // One method serves both items; the boolean picks encryption when the source is the
            // encrypt item.
            handleEncryptDecryptFile(e.getSource() == encryptFileItem);
        } else if (e.getSource() == scrubItem) {
            handleScrubFile();
        } else if (e.getSource() == changePwItem) {
            handleChangePassword();
        } else if (e.getSource() == newButton) {
            handleNew();
        } else if (e.getSource() == deleteButton) {
            handleDelete();
        } else if (e.getSource() == saveButton) {
            handleSave();
        }
        inputEvent();
    }

    /**
     * Handles the Backup menu item.
     */
    private void handleBackup() {
        JFileChooser chooser = new JFileChooser();
        // An open dialog is used to pick the backup target path; a false result from backup shows
        // the error message.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            if (!notesHandler.backup(chooser.getSelectedFile().getPath())) {
                JOptionPane.showMessageDialog(this, rb.getString("backupError"),
                        rb.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Handles the Restore menu item.
     */
    private void handleRestore() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            if (!notesHandler.restore(chooser.getSelectedFile().getPath())) {
                JOptionPane.showMessageDialog(this, rb.getString("restoreError"),
                        rb.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Handles the Synchronize menu item.
     */
    private void handleSynchronize() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // OK_OPTION and YES_OPTION share the value 0, so OK passes true. Cancel or closing the
            // dialog still runs synchronize, only with false.
            int result = JOptionPane.showConfirmDialog(this, rb.getString("synchRemoveText"),
                    rb.getString("confirmTitle"), JOptionPane.OK_CANCEL_OPTION);
            boolean success = false;
            if (result == JOptionPane.YES_OPTION) {
                success = notesHandler.synchronize(chooser.getSelectedFile().getPath(), true);
            } else {
                success = notesHandler.synchronize(chooser.getSelectedFile().getPath(), false);
            }

            if (!success) {
                JOptionPane.showMessageDialog(this, rb.getString("synchronizeError"),
                        rb.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Handles the Export menu item.
     */
    private void handleExport() {
        int selRow = notesTable.getSelectedRow();
        if (selRow >= 0) {
            // Column 0 of the selected row is cast to String, and the chooser is shown only when
            // that value is non-null.
            String note = (String) notesTable.getRow(selRow)[0];
            if (note != null) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    notesHandler.exportItem(selRow, chooser.getSelectedFile().getPath());
                }
            }
        }
    }

    /**
     * Handles the Import menu item.
     */
    private void handleImport() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            if (!notesHandler.importItem(chooser.getSelectedFile().getPath())) {
                JOptionPane.showMessageDialog(this, rb.getString("importError"),
                        rb.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Handles the Encrypt and Decrypt menu item.
     */
    private void handleEncryptDecryptFile(final boolean encrypt) {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {

            final String file = chooser.getSelectedFile().getPath();
            // The result is written beside the source under the same path plus "tmp", so notes.txt
            // is written to notes.txttmp.
            final String tmpFile = file + "tmp";
            final ProgressDialog progress = new ProgressDialog(this, rb.getString("encdecTitle"));

            new Thread(new Runnable() {
                public void run() {
                    boolean success = false;
                    // Both crypto methods return a boolean; only a true result leads to the
                    // erase-and-rename step.
                    if (encrypt ? notesHandler.getCrypto().EncryptFile(file, tmpFile) : notesHandler.getCrypto().DecryptFile(file, tmpFile)) {
                        File f = new File(tmpFile);
                        // The original is erased before the rename, so the result can take its
                        // name on platforms where renameTo does not replace an existing file.
                        // A failed rename keeps the result under the temporary name, the only
                        // copy left.
                        Eraser.eraseFile(file);
                        if (f.renameTo(new File(file))) {
                            success = true;
                        }
                    } else {
                        // A failed crypto step removes its partial output.
                        new File(tmpFile).delete();
                    }

                    // Hidden through the event thread, like the result dialogs, so never before
                    // setVisible(true) below has shown it.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            progress.setVisible(false);
                        }
                    });

                    if (success) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(SafenoteMainFrame.this, rb.getString("operationSuccess"),
                                        rb.getString("successTitle"),
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(SafenoteMainFrame.this, rb.getString("encryptError"),
                                        rb.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            }).start();

            progress.setVisible(true);
        }
    }

    /**
     * Handles the Scrub File menu item.
     */
    private void handleScrubFile() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The confirmation is titled with the chosen file's name; OK maps to YES_OPTION as in
            // handleSynchronize.
            int choice = JOptionPane.showConfirmDialog(this, rb.getString("deleteText"), chooser.getSelectedFile().getName(),
                    JOptionPane.OK_CANCEL_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                final ProgressDialog progress = new ProgressDialog(this, rb.getString("scrubTitle"));
                new Thread(new Runnable() {
                    public void run() {
                        // The chooser is read from the worker thread, while erasing runs off the
                        // event thread so the progress dialog can be drawn.
                        final boolean success = Eraser.eraseFile(chooser.getSelectedFile().getPath());
                        // Hidden through the event thread, so never before it is shown
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                progress.setVisible(false);
                            }
                        });
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (success) {
                                    JOptionPane.showMessageDialog(SafenoteMainFrame.this, rb.getString("operationSuccess"),
                                            rb.getString("successTitle"), JOptionPane.INFORMATION_MESSAGE);
                                } else {
                                    JOptionPane.showMessageDialog(SafenoteMainFrame.this, rb.getString("deleteError"),
                                            rb.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        });
                    }
                }).start();
                progress.setVisible(true);
            }
        }
    }

    /**
     * Handles the Change Password menu item.
     */
    private void handleChangePassword() {
        // Two fields are used so the new password has to be typed twice; the dialog reuses the
        // login title.
        JLabel pwLabel = new JLabel(rb.getString("passwordLabel"));
        JPasswordField jpf = new JPasswordField();
        JLabel confirmLabel = new JLabel(rb.getString("confirmLabel"));
        JPasswordField jpf2 = new JPasswordField();
        int result = JOptionPane.showConfirmDialog(this, new Object[]{ pwLabel, jpf, confirmLabel, jpf2},
                rb.getString("loginDialogTitle"), JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            char[] pw1 = jpf.getPassword();
            char[] pw2 = jpf2.getPassword();
            boolean success = true;
            // Lengths are compared first, then each char in turn. Two empty fields have equal
            // length and no chars to differ, so an empty array reaches changePassword.
            if (pw1.length == pw2.length) {
                for (int i = 0; success && i < pw1.length; i++) {
                    if (pw1[i] != pw2[i]) {
                        success = false;
                        break;
                    }
                }
            } else {
                success = false;
            }
            if (success) {
                notesHandler.changePassword(pw1);

                // Clear arrays
                for (int i = 0; i < pw1.length; i++) {
                    pw1[i] = '\0';
                    pw2[i] = '\0';
                }
            } else {
                // The arrays may differ in length here, so each is wiped with its own bound.
                for (int i = 0; i < pw1.length; i++) {
                    pw1[i] = '\0';
                }
                for (int i = 0; i < pw2.length; i++) {
                    pw2[i] = '\0';
                }
                JOptionPane.showMessageDialog(this, rb.getString("passwordError"),
                        rb.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Handles the New button.
     */
    private void handleNew() {
        JLabel titleLabel = new JLabel(rb.getString("titleLabel"));
        final JTextField title = new JTextField();
        int result = JOptionPane.showConfirmDialog(this, new Object[]{ titleLabel, title},
                rb.getString("newTitle"), JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            // The new note gets the typed title and an empty body; the text area fills in the body
            // later through Save.
            if (!notesHandler.newNote(title.getText().toCharArray(), new char[0])) {
                JOptionPane.showMessageDialog(this, rb.getString("newError"),
                        rb.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Handles the Delete button.
     */
    private void handleDelete() {
        // This relies on the selection listener enabling Delete only while a row is selected.
        int row = notesTable.getSelectedRow();
        String title = (String) notesTable.getRow(row)[0];
        int result = JOptionPane.showConfirmDialog(this, rb.getString("deleteText"), title,
                JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            notesHandler.deleteNote(row);
        }
    }

    /**
     * Handles the Save button.
     */
    private void handleSave() {
        int row = notesTable.getSelectedRow();
        if (row >= 0) {
            // The whole text area replaces the stored body of the selected row; a false result
            // shows the save error.
            if (!notesHandler.updateNote(row, noteArea.getText().toCharArray())) {
                JOptionPane.showMessageDialog(this, rb.getString("saveError"),
                        rb.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Simple method to handle any input event.
     */
    private void inputEvent() {
        // The timer thread reads this stamp, which is why lastInputTime is volatile.
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Prompts the user for password.
     */
    private boolean login() {
        JLabel pwLabel = new JLabel(rb.getString("passwordLabel"));
        JPasswordField jpf = new JPasswordField();
        int result = JOptionPane.showConfirmDialog(this, new Object[]{ pwLabel, jpf},
                rb.getString("loginDialogTitle"), JOptionPane.OK_CANCEL_OPTION);

        if (result == JOptionPane.YES_OPTION) {
            char[] pw = jpf.getPassword();
            boolean success = notesHandler.unlock(pw);
            // The password chars are wiped after unlock whatever the result.
            for (int i = 0; i < pw.length; i++) {
                pw[i] = '\0';
            }
            return success;
        }
        System.exit(-1);
        return false;
    }

    @Override
    public void updated(int no) {
        // Only an update to the currently selected row replaces the text area, so edits to other
        // rows leave it alone.
        if (notesTable.getSelectedRow() == no) {
            noteArea.setText(new String(notesHandler.getPlainTextNote(no)));
        }
    }

    @Override
    public void deleted(int no) {
        // Any deletion clears the text area, whichever row was removed.
        noteArea.setText(null);
    }

    /**
     * Checks lastInputTime and compares with the MAX_IDLE_TIME. If timed out,
     * System will be locked and password will be needed.
     */
    private class LoginWatcherTask extends TimerTask {

        @Override
        public void run() {
            // This check runs on the timer thread. Setting loginSuccess to false before posting
            // the work keeps later 5-second ticks from queuing another lock while the prompt is
            // pending.
            if (loginSuccess && System.currentTimeMillis() - lastInputTime > MAX_IDLE_TIME) {
                loginSuccess = false;

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The handler is locked on the event thread before any prompt, so notes
                        // cannot be read while the dialog is open.
                        notesHandler.lock();
                        // The loop runs on the event thread. Each failed attempt sleeps one second
                        // there before prompting again, so the window does not respond during that
                        // pause.
                        while (!loginSuccess) {
                            loginSuccess = login();
                            if (loginSuccess) {
                                // Restarting the idle clock on success stops the next tick from
                                // locking again at once.
                                lastInputTime = System.currentTimeMillis();
                                toolsMenu.setEnabled(true);
                                fileMenu.setEnabled(true);
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(SafenoteMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
