/*
 * Each time the dialog's window gains focus, keyboard focus moves to its OK button; losing focus
 * does nothing.
 */
package app;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class OkFocusListener implements WindowFocusListener {

final PostConversionDialog dialog;

OkFocusListener(PostConversionDialog post)
{
    this.dialog = post;
}

public void windowGainedFocus(WindowEvent windowEvent)
{
    this.dialog.okButton.requestFocusInWindow();
}

public void windowLostFocus(WindowEvent windowEvent)
{
}
}
