import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/* -------------------------------------------------------------------------
   Test driver for a child JVM: starts the launcher as the program does
   (Main.main), presses "Select" on World 1 once the world window shows, and
   on an "Error" dialog prints its message and presses OK.
   ------------------------------------------------------------------------- */
public class LaunchDriver {

    public static void main(String[] args) throws Exception {
        Thread clicker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        for (Window w : Window.getWindows()) {
                            if (w.isShowing()) {
                                press(w);
                            }
                        }
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        clicker.setDaemon(true);
        clicker.start();
        Main.main(args);
    }

    private static void press(Window w) throws Exception {
        List<JButton> select = buttons(w, "Select");
        if (w instanceof JDialog && "Error".equals(((JDialog) w).getTitle())) {
            JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            System.out.println("Error dialog: " + pane.getMessage());
            click(buttons(w, "OK").get(0));
        } else if (!select.isEmpty()) {
            click(select.get(0));
        }
    }

    private static void click(final JButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                button.doClick();
            }
        });
    }

    /** The buttons under root that read text, in the order they are laid out. */
    static List<JButton> buttons(Container root, String text) {
        List<JButton> found = new ArrayList<JButton>();
        for (Component c : root.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                found.add((JButton) c);
            } else if (c instanceof Container) {
                found.addAll(buttons((Container) c, text));
            }
        }
        return found;
    }
}
