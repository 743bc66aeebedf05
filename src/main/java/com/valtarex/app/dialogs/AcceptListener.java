/*
 * Routes an action event to PromptDialog.onOkOf together with the dialog this listener was made
 * for.
 */
package com.valtarex.app.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AcceptListener implements ActionListener {

  private final PromptDialog dialog;

  AcceptListener(PromptDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent evt) {
    PromptDialog.onOkOf(dialog, evt);
  }
}
