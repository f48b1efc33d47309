/*
 * Builds a standalone Swing window: an Exit menu entry, a central label reading Image, an empty
 * east panel, and a lowered bottom strip holding a toolbar with minus and plus buttons. main hands
 * construction to the event dispatch thread through a CustomizerLauncher instance, and the
 * constructor lays out every component in one pass.
 */
package app;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class Customizer extends JFrame {

    private JPanel contentPanel;

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // Queues startup on the event dispatch thread, where Swing components are meant to be
        // created and changed.
        EventQueue.invokeLater(new CustomizerLauncher());
    }

    /**
     * Create the frame.
     */
    public Customizer() {
        // Closing this window ends the whole JVM, not only the frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 450, 300);
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        JMenuItem mntmNewMenuItem = new JMenuItem("Exit");
        menuBar.add(mntmNewMenuItem);
        contentPanel = new JPanel();
        // Zero insets let the child panels reach the edges of the frame.
        contentPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        contentPanel.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPanel);

        JPanel panel = new JPanel();
        // The lowered bevel sets the bottom strip apart from the central label.
        panel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        contentPanel.add(panel, BorderLayout.SOUTH);
        // BoxLayout takes the panel it manages, so it can only be built once the panel exists;
        // X_AXIS places the toolbar's children side by side.
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JToolBar toolBar = new JToolBar();
        panel.add(toolBar);

        JButton btnNewButton = new JButton("-");
        toolBar.add(btnNewButton);

        JButton btnNewButton_1 = new JButton("+");
        toolBar.add(btnNewButton_1);

        JLabel label = new JLabel("Image");
        contentPanel.add(label, BorderLayout.CENTER);

        JPanel panel_1 = new JPanel();
        contentPanel.add(panel_1, BorderLayout.EAST);
    }

}
