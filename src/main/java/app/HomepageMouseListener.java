package app;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

class HomepageMouseListener extends MouseAdapter { // Homepage link listener (Credits tab)

    final HAM_convert owner;
    final String address;

    /**
     * Without an address argument the listener opens the homepage address.
     */
    HomepageMouseListener(HAM_convert aThis) {
        this(aThis, "http://devuser.example");
    }

    /**
     * MirrorMouseListener reuses the click handling through this constructor with its own address.
     */
    HomepageMouseListener(HAM_convert aThis, String address) {
        this.owner = aThis;
        this.address = address;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Without desktop or browser support a click does nothing. Failures only print to stdout,
        // and only while the main frame is visible.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop desktop = Desktop.getDesktop();
            try {
                // A malformed address throws URISyntaxException from new URI, before browse is
                // reached.
                desktop.browse(new URI(address));

            } catch (IOException ioe) {
                if (owner.frame.isVisible()) {
                    System.out.println("Error: no web browser detected");
                }
            } catch (URISyntaxException urise) {
                if (owner.frame.isVisible()) {
                    System.out.println("Error: Bad adress");
                }
            }
        }
    }
}
