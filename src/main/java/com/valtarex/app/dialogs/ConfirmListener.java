/*
 * Routes an action event to PromptDialog.onSuppressToggledOf together with the dialog this
 * listener was made for.
 */
package com.valtarex.app.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfirmListener implements ActionListener {

  private final PromptDialog dialog;

  ConfirmListener(PromptDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent evt) {
    PromptDialog.onSuppressToggledOf(dialog, evt);
  }
}
