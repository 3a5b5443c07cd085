/*
 * Receives note positions that NotesHandler reports as changed or removed.
 */
package com.caldavex.safenote.base;

public interface UpdateListener {
    public void updated(int no);
    public void deleted(int no);
}
