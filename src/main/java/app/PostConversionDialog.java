/*
 * Builds the dialog shown after a conversion, with five post-conversion checkboxes and an OK
 * button. The first three boxes start from b1–b3 and are enabled according to enable1–enable3; the
 * last two always start unchecked and enabled. Pressing OK passes the five states to
 * SaveOptionsListener, which writes them into the caller's selections array and hides the dialog.
 * Because the dialog is modal, setVisible(true) blocks until then, after which the array holds the
 * choices.
 */
package app;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class PostConversionDialog extends JDialog {

private JPanel contentPanel;
JButton okButton;

public PostConversionDialog(boolean b1, boolean b2, boolean b3, boolean enable1, boolean enable2, boolean enable3, boolean[] selections)
{
    this.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
    // Sends focus to OK whenever the dialog window gains focus, so the keyboard lands on it at
    // once.
    this.addWindowFocusListener(new OkFocusListener(this));
    // While modal, showing the dialog blocks the calling code until the dialog is hidden or
    // disposed.
    this.setModal(true);
    this.setResizable(false);
    this.setTitle("Completed");
    // Closing the window disposes it without running the OK listener, so selections keeps whatever
    // values it held before.
    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // Size is fixed at 450×300; the 100,100 position is replaced by the centering step below.
    this.setBounds(100, 100, 450, 300);
    this.contentPanel = new JPanel();
    this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    this.contentPanel.setLayout(new BorderLayout(0, 0));
    // contentPanel becomes the content pane, and its 5-pixel empty border insets everything
    // inside.
    this.setContentPane(this.contentPanel);
        JPanel jPanel1 = new JPanel();
        this.contentPanel.add(jPanel1, BorderLayout.CENTER);
            JLabel jLabel1 = new JLabel("Post-conversion actions:");
            jLabel1.setFont(new Font("Tahoma", Font.PLAIN, 13));
            JCheckBox jCheckBox1 = new JCheckBox("Save HAM map");
            jCheckBox1.setFont(new Font("Tahoma", Font.PLAIN, 13));
            JCheckBox jCheckBox2 = new JCheckBox("Save as IFF");
            jCheckBox2.setFont(new Font("Tahoma", Font.PLAIN, 13));
            JCheckBox jCheckBox3 = new JCheckBox("Save palette");
            jCheckBox3.setFont(new Font("Tahoma", Font.PLAIN, 13));
            JCheckBox jCheckBox4 = new JCheckBox("Open output image");
            jCheckBox4.setFont(new Font("Tahoma", Font.PLAIN, 13));
            JCheckBox jCheckBox5 = new JCheckBox("Open source directory");
            jCheckBox5.setFont(new Font("Tahoma", Font.PLAIN, 13));
            this.okButton = new JButton("OK");
            this.okButton.setFont(new Font("Tahoma", Font.PLAIN, 13));
            // The listener receives the boxes in this order, which fixes their slots in
            // selections: map 0, IFF 1, palette 2, open image 3, open directory 4.
            this.okButton.addActionListener(new SaveOptionsListener(this, selections, jCheckBox1, jCheckBox2, jCheckBox3, jCheckBox4, jCheckBox5));
            GroupLayout groupLayout1;
            groupLayout1 = new GroupLayout(jPanel1);
            // Horizontally every component shares one leading-aligned column with preferred width
            // 398 that may grow, set between container gaps.
            groupLayout1.setHorizontalGroup(groupLayout1.createParallelGroup(Alignment.LEADING)
                                               .addGroup(groupLayout1.createSequentialGroup().addContainerGap()
                                                             .addGroup(groupLayout1.createParallelGroup(Alignment.LEADING)
								.addComponent(jLabel1,
								GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
								.addComponent(jCheckBox1,
								GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE).addComponent(jCheckBox2,
								GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE).addComponent(jCheckBox3,
								GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE).addComponent(jCheckBox4,
								GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE).addComponent(jCheckBox5,
								GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE).addComponent(this.okButton,
								GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE))
                                                             .addContainerGap()));
            // Vertically the label and boxes stack with unrelated-size gaps, and a stretchable gap
            // (preferred 225) before OK pushes the button to the bottom.
            groupLayout1.setVerticalGroup(groupLayout1.createParallelGroup(Alignment.LEADING)
                                              .addGroup(groupLayout1.createSequentialGroup().addContainerGap().addComponent(jLabel1)
                                                            .addPreferredGap(ComponentPlacement.UNRELATED)
                                                            .addComponent(jCheckBox1).addPreferredGap(ComponentPlacement.UNRELATED)
                                                            .addComponent(jCheckBox2).addPreferredGap(ComponentPlacement.UNRELATED)
                                                            .addComponent(jCheckBox3).addPreferredGap(ComponentPlacement.UNRELATED)
                                                            .addComponent(jCheckBox4).addPreferredGap(ComponentPlacement.UNRELATED)
                                                            .addComponent(jCheckBox5)
                                                            .addPreferredGap(ComponentPlacement.RELATED, 225, Short.MAX_VALUE)
                                                            .addComponent(this.okButton).addContainerGap()));
            jPanel1.setLayout(groupLayout1);

    // Center the dialog on the screen
    Dimension dim = this.getSize();
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    // Clamping to the screen keeps the origin from going negative; on a 1920-wide screen x = (1920
    // - 450) / 2 = 735.
    if(dim.height > screensize.height) dim.height = screensize.height;
    if(dim.width > screensize.width) dim.width = screensize.width;
    this.setLocation((screensize.width - dim.width)/2, (screensize.height - dim.height)/2);

    // Only the first three boxes take caller-given state; a disabled box still reports its
    // selected value to the OK listener.
    jCheckBox1.setSelected(b1);
    jCheckBox1.setEnabled(enable1);
    jCheckBox2.setSelected(b2);
    jCheckBox2.setEnabled(enable2);
    jCheckBox3.setSelected(b3);
    jCheckBox3.setEnabled(enable3);
}
}
