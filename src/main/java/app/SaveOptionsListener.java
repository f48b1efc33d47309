/*
 * On OK, copies the five checkbox states of a PostConversionDialog into a shared boolean array,
 * then hides the dialog.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class SaveOptionsListener implements ActionListener {

final PostConversionDialog owner;
/**
 * The caller's array is written in place and never replaced; it needs at least five entries, or
 * the write to slot 4 throws.
 */
private final boolean[] selections;
private final JCheckBox saveMapBox;
private final JCheckBox iffBox;
private final JCheckBox paletteBox;
private final JCheckBox openImageBox;
private final JCheckBox openDirBox;

SaveOptionsListener(PostConversionDialog thePopup, boolean[] selectionArray, JCheckBox jCheckBox1, JCheckBox jCheckBox2,
		    JCheckBox jCheckBox3, JCheckBox jCheckBox4, JCheckBox jCheckBox5)
{
	this.owner = thePopup;
	this.selections = selectionArray;
	this.saveMapBox = jCheckBox1;
	this.iffBox = jCheckBox2;
	this.paletteBox = jCheckBox3;
	this.openImageBox = jCheckBox4;
	this.openDirBox = jCheckBox5;
}

public void actionPerformed(ActionEvent event)
{
	this.selections[0] = this.saveMapBox.isSelected();
	this.selections[1] = this.iffBox.isSelected();
	this.selections[2] = this.paletteBox.isSelected();
	this.selections[3] = this.openImageBox.isSelected();
	this.selections[4] = this.openDirBox.isSelected();
	// Hiding the dialog ends a blocking modal setVisible(true) call and returns control to the
	// code that showed it.
	this.owner.setVisible(false);
}
}
