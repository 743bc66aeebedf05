/*
 * Routes an action event to PromptDialog.onCancelOf together with the dialog this listener was
 * made for.
 */
package com.valtarex.app.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {

  private final PromptDialog dialog;

  CancelListener(PromptDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent evt) {
    PromptDialog.onCancelOf(dialog, evt);
  }
}
