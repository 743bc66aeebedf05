/*
 * Builds and shows a Swing prompt that shows details of an incoming session and records whether
 * the user accepts or refuses it. A static initializer fills a 30-entry string table, and every
 * font name, label text, localization key and map key below is read from it by index. The
 * constructor lays out three stacked panels, then replaces most label texts with localized ones;
 * showDetails later fills the value rows from a map. OK writes the chosen result into the owner's
 * session and hides the dialog, while Cancel hides it and disconnects and closes that session.
 * Listener classes reach the private handlers through the static bridge methods at the end.
 */
package com.valtarex.app.dialogs;

import com.valtarex.app.Localizer;
import com.valtarex.session.core.util.StateFlags;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Modality and parent frame both come from the constructor arguments, so whether callers block on
 * setVisible(true) depends on the flag they pass.
 */
public class PromptDialog extends JDialog {

  private JButton cancelButton;
  private JSeparator headerSeparator;
  private JLabel captionLabel;
  private JLabel valueRow2Label;
  private JLabel headingLabel;
  private JLabel footerLabel;
  private JLabel valueRow6Label;
  private JLabel iconLabel;
  private JLabel promptLabel;
  private JLabel detailLabel;
  private JLabel valueRow5Label;
  private JLabel hintLabel;
  private JLabel detailTitleLabel;
  private JLabel valueRow4Label;
  private JLabel valueRow3Label;
  private JLabel subtitleLabel;
  private JLabel titleLabel;
  private JPanel buttonPanel;
  private JPanel infoPanel;
  private JPanel headerPanel;
  private JCheckBox suppressCheck;
  private JSeparator buttonSeparator;
  private JButton okButton;
  /**
   * Supplies both the parent frame used for placement and the session that onOk writes to and
   * endSession shuts down.
   */
  protected Owner owner;
  
  /**
   * Holds 30 entries, filled once in the static initializer and read only by index afterwards; a
   * slot index changed here must match its uses in buildLayout, applyLocalizedText, showDetails
   * and onOk.
   */
  private static final String[] lookupStrings;

  // Decodes the obfuscated string table, one entry per pass.
  static {
    // Each outer pass turns one encoded string into one slot of strings, and target and index
    // select where the finished string goes.
    String[] strings = new String[30];
    String[] target = strings;
    int index = 0;
    String encoded = "";
    int nextCase = -1;

    // nextCase starts at -1, so the first pass lands in the default branch and writes slot 0; case
    // k then writes slot k + 1, which gives a strict order 0, 1, ..., 29 over 30 passes.
    decode:
    while (true) {
      int currentCase = nextCase;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int state;
      // A one-character input goes straight to the transform state, and a longer one starts at the
      // end-of-string check, which then switches to state 0 one character at a time.
      if (length == 1) {
        state = 0;
      } else {
        state = 1;
      }

      while (true) {
        if (state == 0) {
          char[] work = buffer;
          int slot = pos;
          // Each character is XORed with one of five keys chosen by its position modulo 5; for
          // example, positions 0 and 5 use the same key, and positions 1 and 6 share the next one.
          while (true) {
            char current = work[slot];
            int key;
            switch (pos % 5) {
              case 0:
                key = 112;
                break;
              case 1:
                key = 87;
                break;
              case 2:
                key = 122;
                break;
              case 3:
                key = 27;
                break;
              default:
                key = 113;
                break;
            }
            work[slot] = (char) (current ^ key);
            pos++;
            // With a non-empty buffer this exits after transforming exactly one character, and
            // control returns to the end-of-string check through state 1.
            if (end != 0) {
              break;
            }
            work = buffer;
            slot = end;
          }
          state = 1;
          continue;
        }

        // Once pos reaches the buffer length every character has been transformed, and the result
        // is interned before it is stored.
        if (end <= pos) {
          String decoded = new String(buffer).intern();

          // currentCase comes from the previous pass, so each branch stores the string it just
          // built and then sets up the slot and case number for the next pass.
          switch (currentCase) {
            case 0: {
              target[index] = decoded;
              target = strings;
              index = 2;
              encoded = "";
              nextCase = 1;
              continue decode;
            }

            case 1: {
              target[index] = decoded;
              target = strings;
              index = 3;
              encoded = "";
              nextCase = 2;
              continue decode;
            }

            case 2: {
              target[index] = decoded;
              target = strings;
              index = 4;
              encoded = "";
              nextCase = 3;
              continue decode;
            }

            case 3: {
              target[index] = decoded;
              target = strings;
              index = 5;
              encoded = "";
              nextCase = 4;
              continue decode;
            }
            case 4: {
              target[index] = decoded;
              target = strings;
              index = 6;
              encoded = "";
              nextCase = 5;
              continue decode;
            }
            case 5: {
              target[index] = decoded;
              target = strings;
              index = 7;
              encoded = "";
              nextCase = 6;
              continue decode;
            }
            case 6: {
              target[index] = decoded;
              target = strings;
              index = 8;
              encoded = "";
              nextCase = 7;
              continue decode;
            }
            case 7: {
              target[index] = decoded;
              target = strings;
              index = 9;
              encoded = "";
              nextCase = 8;
              continue decode;
            }
            case 8: {
              target[index] = decoded;
              target = strings;
              index = 10;
              encoded = "";
              nextCase = 9;
              continue decode;
            }
            case 9: {
              target[index] = decoded;
              target = strings;
              index = 11;
              encoded = "";
              nextCase = 10;
              continue decode;
            }
            case 10: {
              target[index] = decoded;
              target = strings;
              index = 12;
              encoded = "";
              nextCase = 11;
              continue decode;
            }
            case 11: {
              target[index] = decoded;
              target = strings;
              index = 13;
              encoded = "";
              nextCase = 12;
              continue decode;
            }
            case 12: {
              target[index] = decoded;
              target = strings;
              index = 14;
              encoded = "";
              nextCase = 13;
              continue decode;
            }
            case 13: {
              target[index] = decoded;
              target = strings;
              index = 15;
              encoded = "";
              nextCase = 14;
              continue decode;
            }
            case 14: {
              target[index] = decoded;
              target = strings;
              index = 16;
              encoded = "";
              nextCase = 15;
              continue decode;
            }
            case 15: {
              target[index] = decoded;
              target = strings;
              index = 17;
              encoded = "";
              nextCase = 16;
              continue decode;
            }
            case 16: {
              target[index] = decoded;
              target = strings;
              index = 18;
              encoded = "";
              nextCase = 17;
              continue decode;
            }
            case 17: {
              target[index] = decoded;
              target = strings;
              index = 19;
              encoded = "";
              nextCase = 18;
              continue decode;
            }
            case 18: {
              target[index] = decoded;
              target = strings;
              index = 20;
              encoded = "";
              nextCase = 19;
              continue decode;
            }
            case 19: {
              target[index] = decoded;
              target = strings;
              index = 21;
              encoded = "";
              nextCase = 20;
              continue decode;
            }
            case 20: {
              target[index] = decoded;
              target = strings;
              index = 22;
              encoded = "";
              nextCase = 21;
              continue decode;
            }
            case 21: {
              target[index] = decoded;
              target = strings;
              index = 23;
              encoded = "";
              nextCase = 22;
              continue decode;
            }
            case 22: {
              target[index] = decoded;
              target = strings;
              index = 24;
              encoded = "";
              nextCase = 23;
              continue decode;
            }
            case 23: {
              target[index] = decoded;
              target = strings;
              index = 25;
              encoded = "";
              nextCase = 24;
              continue decode;
            }
            case 24: {
              target[index] = decoded;
              target = strings;
              index = 26;
              encoded = "";
              nextCase = 25;
              continue decode;
            }
            case 25: {
              target[index] = decoded;
              target = strings;
              index = 27;
              encoded = "";
              nextCase = 26;
              continue decode;
            }
            case 26: {
              target[index] = decoded;
              target = strings;
              index = 28;
              encoded = "";
              nextCase = 27;
              continue decode;
            }
            case 27: {
              target[index] = decoded;
              target = strings;
              index = 29;
              encoded = "";
              nextCase = 28;
              continue decode;
            }
            // The last branch writes slot 29 and is the only place that publishes the table, so
            // lookupStrings is assigned only after all 30 slots are filled.
            case 28: {
              target[index] = decoded;
              lookupStrings = strings;
              break decode;
            }

            // Reached only on the first pass, when nextCase is still -1; it stores slot 0 and
            // starts the numbered chain at case 0.
            default: {
              target[index] = decoded;
              target = strings;
              index = 1;
              encoded = "";
              nextCase = 0;
              continue decode;
            }
          }
        }
        state = 0;
      }
    }
  }

  /**
   * Stays 0 until a handler runs: onOk sets 2 or 3 and onCancel sets 1. getResult exposes it to
   * callers and listeners.
   */
  private int result = 0;

  /**
   * Order matters here: the labels must exist from buildLayout before applyLocalizedText can set
   * their text, and the layout must exist before centering on the owner frame.
   */
  public PromptDialog(Owner newOwner, boolean modal) {
    super(newOwner.frame, modal);
    // The static flag is read once on entry, so the toggle at the end uses the value it had when
    // construction began.
    boolean flagSet = flag;
    owner = newOwner;
    // The minimum size is set before the layout is packed, so the dialog is kept at 723 by 330 or
    // larger whatever the preferred size of its contents.
    setMinimumSize(new Dimension(723, 330));
    buildLayout();
    setLocationRelativeTo(owner.frame);
    // Overwrites the texts that buildLayout read from the table for the window title, most labels
    // and the check box; the title label, the buttons and the value rows keep their earlier text.
    applyLocalizedText();
    addWindowListener(new CloseListener(this));

    // Each construction while flag is set flips the shared StateFlags.enabled, so two such dialogs
    // in a row return it to its earlier value.
    if (flagSet) {
      StateFlags.enabled = !StateFlags.enabled;
    }

  }

  private void setDialogVisible(boolean visible) {
    setVisible(visible);
  }

  /**
   * Shuts down the owner's session in two steps; an IOException is printed and swallowed, so a
   * failure in disconnect also skips close.
   */
  private void endSession() {
    try {
      owner.session.disconnect();
      owner.session.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates every component, then stacks three panels in the content pane in rows 0 to 2: a white
   * header, an info grid and a button bar.
   */
  private void buildLayout() {
    headerPanel = new JPanel();
    titleLabel = new JLabel();
    iconLabel = new JLabel();
    headingLabel = new JLabel();
    subtitleLabel = new JLabel();
    infoPanel = new JPanel();
    captionLabel = new JLabel();
    hintLabel = new JLabel();
    valueRow2Label = new JLabel();
    valueRow3Label = new JLabel();
    headerSeparator = new JSeparator();
    detailLabel = new JLabel();
    detailTitleLabel = new JLabel();
    footerLabel = new JLabel();
    valueRow4Label = new JLabel();
    valueRow5Label = new JLabel();
    valueRow6Label = new JLabel();
    promptLabel = new JLabel();
    buttonPanel = new JPanel();
    suppressCheck = new JCheckBox();
    okButton = new JButton();
    cancelButton = new JButton();
    buttonSeparator = new JSeparator();

    // Closing the window disposes the dialog, while the OK and Cancel handlers only hide it.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new GridBagLayout());

    // The header panel alone gets a white background, which sets it apart from the info and button
    // panels below it.
    headerPanel.setBackground(new Color(255, 255, 255));
    headerPanel.setLayout(new GridBagLayout());

    // Font style 1 is bold, and the family name comes from table slot 14; all bold labels in this
    // method share that family.
    titleLabel.setFont(new Font(lookupStrings[14], 1, 15));
    titleLabel.setText(lookupStrings[11]);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.insets = new Insets(10, 5, 5, 0);
    headerPanel.add(titleLabel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    // The icon spans header rows 0 and 1 in column 1. The heading in row 2 spans both columns, so
    // it runs under the icon as well.
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.insets = new Insets(0, 0, 0, 10);
    headerPanel.add(iconLabel, gridBagConstraints);

    headingLabel.setFont(new Font(lookupStrings[14], 1, 15));
    headingLabel.setText(lookupStrings[15]);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.insets = new Insets(5, 5, 5, 0);
    headerPanel.add(headingLabel, gridBagConstraints);

    subtitleLabel.setFont(new Font(lookupStrings[14], 1, 15));
    subtitleLabel.setText(lookupStrings[20]);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 0);
    headerPanel.add(subtitleLabel, gridBagConstraints);

    // weightx 1 with horizontal fill lets the header stretch across the full dialog width.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0D;
    getContentPane().add(headerPanel, gridBagConstraints);

    // In the info grid, row 0 is a separator and row 1 the prompt. Rows 2 to 6 pair a bold,
    // right-aligned caption spanning columns 0 and 1 with a value label in column 2.
    infoPanel.setLayout(new GridBagLayout());

    captionLabel.setFont(new Font(lookupStrings[14], 1, 11));
    captionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    captionLabel.setText(lookupStrings[22]);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(10, 0, 0, 10);
    infoPanel.add(captionLabel, gridBagConstraints);

    hintLabel.setFont(new Font(lookupStrings[14], 1, 11));
    hintLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    hintLabel.setText(lookupStrings[23]);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(10, 0, 0, 10);
    infoPanel.add(hintLabel, gridBagConstraints);

    // A single space gives each value row a line height before showDetails fills it, so the grid
    // keeps its shape while the row is empty.
    valueRow2Label.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.insets = new Insets(10, 5, 0, 0);
    infoPanel.add(valueRow2Label, gridBagConstraints);

    valueRow3Label.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.insets = new Insets(10, 5, 0, 0);
    infoPanel.add(valueRow3Label, gridBagConstraints);

    // Spans all three columns of row 0 and draws a line between the header and the info rows.
    headerSeparator.setAlignmentY(0.0F);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0D;
    infoPanel.add(headerSeparator, gridBagConstraints);

    detailLabel.setFont(new Font(lookupStrings[14], 1, 11));
    detailLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    detailLabel.setText(lookupStrings[13]);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(10, 0, 0, 10);
    infoPanel.add(detailLabel, gridBagConstraints);
    detailTitleLabel.setFont(new Font(lookupStrings[14], 1, 11));
    detailTitleLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    detailTitleLabel.setText(lookupStrings[21]);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(10, 0, 0, 10);
    infoPanel.add(detailTitleLabel, gridBagConstraints);

    footerLabel.setFont(new Font(lookupStrings[14], 1, 11));
    footerLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    footerLabel.setText(lookupStrings[17]);
    footerLabel.setHorizontalTextPosition(SwingConstants.LEADING);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
    // The row 6 caption and value both carry weighty 1, so any extra height in the info panel goes
    // to the last row rather than spreading the rows apart.
    gridBagConstraints.weighty = 1.0D;
    gridBagConstraints.insets = new Insets(10, 0, 10, 10);
    infoPanel.add(footerLabel, gridBagConstraints);

    valueRow4Label.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.insets = new Insets(10, 5, 0, 0);
    infoPanel.add(valueRow4Label, gridBagConstraints);

    valueRow5Label.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.insets = new Insets(10, 5, 0, 0);
    infoPanel.add(valueRow5Label, gridBagConstraints);

    valueRow6Label.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.weighty = 1.0D;
    gridBagConstraints.insets = new Insets(10, 5, 10, 0);
    infoPanel.add(valueRow6Label, gridBagConstraints);

    promptLabel.setFont(new Font(lookupStrings[14], 1, 11));
    promptLabel.setText(lookupStrings[16]);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    // ipadx widens the prompt by 42 pixels, and the 23-pixel left inset sets it in from the
    // captions below.
    gridBagConstraints.ipadx = 42;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(10, 23, 0, 0);
    infoPanel.add(promptLabel, gridBagConstraints);

    // Only the info panel gets vertical weight in the content pane, so resizing the dialog grows
    // this middle section while the header and the buttons keep their height.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.weighty = 1.0D;
    getContentPane().add(infoPanel, gridBagConstraints);

    buttonPanel.setLayout(new GridBagLayout());

    // The check box only changes the outcome through onOk, which reads its selected state; its own
    // action listener is registered separately below.
    suppressCheck.setText(lookupStrings[19]);
    suppressCheck.addActionListener(new ConfirmListener(this));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.insets = new Insets(15, 0, 10, 0);
    // weightx 1 on the check box takes up all spare width in row 1, which pushes the OK and Cancel
    // buttons to the right edge.
    buttonPanel.add(suppressCheck, gridBagConstraints);

    okButton.setText(lookupStrings[18]);
    okButton.addActionListener(new AcceptListener(this));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(15, 0, 10, 0);
    buttonPanel.add(okButton, gridBagConstraints);

    cancelButton.setText(lookupStrings[12]);
    // Button texts come straight from the table and are not passed through Localizer.
    cancelButton.addActionListener(new CancelListener(this));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(15, 20, 10, 10);
    buttonPanel.add(cancelButton, gridBagConstraints);

    // Spans all three button columns in row 0 and draws a line above the check box and the
    // buttons.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0D;
    buttonPanel.add(buttonSeparator, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0D;
    getContentPane().add(buttonPanel, gridBagConstraints);

    // pack sizes the dialog to its preferred size before the constructor centers it on the owner
    // frame.
    pack();
  }

  /**
   * Does nothing, so toggling the check box has no effect until OK is pressed.
   */
  private void onSuppressToggled(ActionEvent evt) {

  }

  /**
   * Maps the check box and the static flag to a result code, stores it in the session and hides
   * the dialog without disposing it.
   */
  private void onOk(ActionEvent evt) {
    // Selected gives 3 unless flag is set, which forces 2; unselected always gives 2. For example,
    // selected with flag false gives 3, and selected with flag true gives 2.
    if (suppressCheck.isSelected()) {
      this.result = 3;
      if (flag) {
        this.result = 2;
      }
    }
    else {
      this.result = 2;
    }

    // The code is boxed as an Integer under the key in table slot 0, so whatever reads that
    // session property sees 2 or 3 after OK.
    owner.session.setProperty(lookupStrings[0], Integer.valueOf(this.result));
    // Hiding the dialog lets a caller blocked in a modal setVisible(true) continue and read the
    // result through getResult.
    this.setVisible(false);
  }

  /**
   * Cancel writes no session property; it sets result to 1 and then tears the session down.
   */
  private void onCancel(ActionEvent evt) {
    this.result = 1;
    this.setVisible(false);

    // Runs after the dialog is hidden, so the dialog is already gone while disconnect and close
    // proceed on this thread.
    endSession();
  }

  /**
   * Shared by every instance: it is read once in each constructor to toggle StateFlags, and again
   * in every onOk call, where it turns the selected-box result of 3 into 2.
   */
  public static boolean flag;

  /**
   * Every text is a Localizer lookup keyed by table slots 1 to 10; this must run after
   * buildLayout, because it dereferences labels created there.
   */
  private void applyLocalizedText() {
    this.setTitle(Localizer.getString(lookupStrings[3]));
    captionLabel.setText(Localizer.getString(lookupStrings[5]));
    hintLabel.setText(Localizer.getString(lookupStrings[1]));
    detailTitleLabel.setText(Localizer.getString(lookupStrings[6]));
    detailLabel.setText(Localizer.getString(lookupStrings[4]));
    footerLabel.setText(Localizer.getString(lookupStrings[10]));
    headingLabel.setText(Localizer.getString(lookupStrings[2]));
    promptLabel.setText(Localizer.getString(lookupStrings[8]));
    suppressCheck.setText(Localizer.getString(lookupStrings[9]));
    subtitleLabel.setText(Localizer.getString(lookupStrings[7]));
  }

  /**
   * A null map leaves every label unchanged. Otherwise each value row is set from a map key, and a
   * missing key passes null to setText.
   */
  public void showDetails(HashMap details) {
    if (details != null) {
      valueRow2Label.setText((String) details.get(lookupStrings[25]));
      // Rows 3 and 5 read the same key, so they always show the same value.
      valueRow3Label.setText((String) details.get(""));
      valueRow4Label.setText((String) details.get(lookupStrings[28]));
      valueRow5Label.setText((String) details.get(""));
      valueRow6Label.setText((String) details.get(lookupStrings[29]));
      // Values are cast to String, so a map holding another type for any of these keys throws
      // ClassCastException, after the rows above it are already set.
      String userName = (String) details.get(lookupStrings[24]);
      // The localized pattern from slot 27 receives the user name as its only argument, {0}, and
      // the formatted result replaces the title text.
      String formattedText = MessageFormat.format(Localizer
          .getString(lookupStrings[27]), userName);
      titleLabel.setText(formattedText);
      String ip = (String) details.get(lookupStrings[26]);
      // The address is appended to the current subtitle, so each call appends again; for example,
      // a subtitle of "A" and an address of "B" give "A B", and a second call gives "A B B". A
      // missing address appends the text null.
      subtitleLabel.setText(subtitleLabel.getText() + " " + ip);
    }
  }

  /**
   * These static bridges let the listener classes call private members of a given instance; each
   * one forwards directly, with no checks of its own.
   */
  static int getResult(PromptDialog instance) {
    return instance.result;
  }

  /**
   * Forwards to setVisible through the private wrapper, so listeners can show or hide the dialog
   * without touching it directly.
   */
  static void setDialogVisibleOf(PromptDialog instance, boolean visible) {
    instance.setDialogVisible(visible);
  }

  /**
   * Gives listeners the same disconnect-then-close sequence that Cancel uses, including swallowing
   * any IOException.
   */
  static void endSessionOf(PromptDialog instance) {
    instance.endSession();
  }

  static void onSuppressToggledOf(PromptDialog instance, ActionEvent evt) {
    instance.onSuppressToggled(evt);
  }

  /**
   * Lets the OK button's listener run onOk, which records the result and hides the dialog.
   */
  static void onOkOf(PromptDialog instance, ActionEvent evt) {
    instance.onOk(evt);
  }

  static void onCancelOf(PromptDialog instance, ActionEvent evt) {
    instance.onCancel(evt);
  }

}
