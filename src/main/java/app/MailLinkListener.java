/*
 * On mouse release, asks the desktop to open the default mail client with a fixed mailto address.
 * Where the Desktop API is unsupported it does nothing.
 */
package app;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

class MailLinkListener extends MouseAdapter { // Mail link listener

    final HAM_convert owner;

    MailLinkListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                URI mailto = new URI("mailto:devuser@mail.example");
                desktop.mail(mailto);

            } catch (IOException ioe) {
                if (owner.frame.isVisible()) {
                    System.out.println("Error: no mail client detected");
                }
            } catch (URISyntaxException urise) {
                if (owner.frame.isVisible()) {
                    System.out.println("Error: Bad adress");
                }
            }
        }
    }
}
