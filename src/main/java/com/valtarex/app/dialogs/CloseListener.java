/*
 * Acts only while PromptDialog.getResult is still 0, meaning no button has answered; it then hides
 * the dialog and ends the session through PromptDialog's static helpers.
 */
package com.valtarex.app.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Closing the prompt without an answer ends the own session, as Cancel does.
class CloseListener extends WindowAdapter {

  private final PromptDialog dialog;

  CloseListener(PromptDialog dialog) {
    this.dialog = dialog;
  }

  public void windowClosing(WindowEvent evt) {
    if (PromptDialog.getResult(dialog) == 0) {
      PromptDialog.setDialogVisibleOf(dialog, false);
      PromptDialog.endSessionOf(dialog);
    }
  }
}
