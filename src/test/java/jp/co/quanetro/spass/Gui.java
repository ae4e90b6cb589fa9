/*
 * Every read runs through onEdt, which executes on the event thread and blocks until done. Clicks
 * are queued with invokeLater, so a modal dialog they open does not stall the test thread. waitFor
 * polls a condition every 100 ms until it holds or the time runs out, and window, answerOption and
 * answerDialog build on it. field reaches private components by reflection on their names.
 */
package jp.co.quanetro.spass;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the real windows: reads on the event thread, clicks later on it (a click may open a modal
 * dialog), and waits for what a click brings.
 */
public final class Gui {
    private Gui() {
    }

    public static <T> T onEdt(Supplier<T> supplier) {
        // invokeAndWait throws an Error when called from the event thread, so that case runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        } catch (Exception ex) {
            // An exception thrown by the supplier arrives wrapped in InvocationTargetException
            // inside this one.
            throw new IllegalStateException(ex);
        }
        return result.get();
    }

    public static void run(Runnable runnable) {
        onEdt(() -> {
            runnable.run();
            return null;
        });
    }

    /** Clicks without waiting: the click may open a modal dialog. */
    public static void click(AbstractButton button) {
        // doClick on a button that opens a modal dialog would not return until the dialog closes.
        // The 300 ms pause only gives the click time to start.
        SwingUtilities.invokeLater(button::doClick);
        StandIn.sleep(300);
    }

    public static void waitFor(Supplier<Boolean> condition, int seconds) {
        // The long multiply avoids int overflow; 20 seconds gives 20000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The check also accepts a condition that returns null, treating it as not yet true.
            if (Boolean.TRUE.equals(condition.get())) {
                return;
            }
            StandIn.sleep(100);
        }
        fail("timed out waiting");
    }

    /** Waits for a visible window of that type. */
    public static <T extends Window> T window(Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        // The condition stores the window it finds, so the method can return it after waiting. It
        // takes the first showing match in Window.getWindows order.
        waitFor(() -> {
            found.set(onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()) {
                        return type.cast(w);
                    }
                }
                return null;
            }));
            return null != found.get();
        }, 20);
        return found.get();
    }

    public static boolean showing(Window window) {
        return onEdt(window::isShowing);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass ends in IllegalStateException. A wrong T fails as a ClassCastException at
            // the caller.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void setText(JTextComponent text, String value) {
        run(() -> text.setText(value));
    }

    public static String text(Component component) {
        // Any component that is not a button, label or text component fails with
        // ClassCastException.
        return onEdt(() -> component instanceof AbstractButton ? ((AbstractButton) component).getText()
                : component instanceof JLabel ? ((JLabel) component).getText()
                : ((JTextComponent) component).getText());
    }

    /** Whether the component's whole preferred size lies inside its parent. */
    public static boolean inside(Component c) {
        // This compares the preferred size, not the laid-out size, against the parent's size; c
        // must have a parent.
        return onEdt(() -> c.getX() >= 0 && c.getY() >= 0 && c.getX() + c.getPreferredSize().width <= c.getParent().getWidth()
                && c.getY() + c.getPreferredSize().height <= c.getParent().getHeight());
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> match) {
        return onEdt(() -> {
            List<T> list = new ArrayList<>();
            collect(root, type, match, list);
            return list;
        });
    }

    private static <T extends Component> void collect(Container root, Class<T> type, Predicate<T> match, List<T> list) {
        // Depth-first in child order, so a match in an earlier branch comes before any later one.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                list.add(type.cast(c));
            }
            if (c instanceof Container) {
                collect((Container) c, type, match, list);
            }
        }
    }

    public static AbstractButton button(Container root, String text) {
        List<AbstractButton> list = all(root, AbstractButton.class, b -> text.equals(b.getText()));
        if (list.isEmpty()) {
            fail("no button " + text);
        }
        return list.get(0);
    }

    /** Waits for a JOptionPane dialog with that button, returns its message and closes it with the button named. */
    public static String answerOption(String buttonText) {
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        waitFor(() -> {
            dialog.set(onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    // A dialog must hold both an option pane and the named button, so other open
                    // dialogs are passed over.
                    if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JOptionPane.class, p -> true).isEmpty()
                            && !all((JDialog) w, AbstractButton.class, b -> buttonText.equals(b.getText())).isEmpty()) {
                        return (JDialog) w;
                    }
                }
                return null;
            }));
            return null != dialog.get();
        }, 20);
        JOptionPane pane = all(dialog.get(), JOptionPane.class, p -> true).get(0);
        // A message that is neither a label nor null is turned into text with String.valueOf; null
        // gives "null".
        String message = onEdt(() -> pane.getMessage() instanceof JLabel ? ((JLabel) pane.getMessage()).getText()
                : String.valueOf(pane.getMessage()));
        // The message is read before the click, while the dialog still shows.
        click(button(dialog.get(), buttonText));
        waitFor(() -> !showing(dialog.get()), 10);
        return message;
    }

    /** Waits for the modal dialog to show, returns the text of its label and closes it with its button. */
    public static String answerDialog(Dialog dialog, JLabel label, AbstractButton button) {
        // The dialog may open some time after the click that caused it, so the label is read only
        // once it shows.
        waitFor(() -> showing(dialog), 20);
        String message = text(label);
        click(button);
        waitFor(() -> !showing(dialog), 10);
        return message;
    }
}
