package com.melsato.analysis;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory of the small icon buttons of the analysis views. A button can call a method of a target
 * object, found by name, when it is pressed.
 */
public final class Utilities {
    private static final Log LOG = LogFactory.getLog(Utilities.class);
    private static final Resources RESOURCES = ResourceFactory.get(Utilities.class);
    /**
     * Shared empty arrays used to look up and call no-argument methods.
     */
    private static final Class<?>[] NO_TYPES = new Class<?>[0];
    private static final Object[] NO_ARGS = new Object[0];

    private Utilities() {
    }

    /**
     * @return an icon button without action; the caller adds its listener
     */
    public static AbstractButton createButton(String tooltip, Icon icon) {
        JButton button = new JButton(icon);
        button.setToolTipText(tooltip);
        button.setMargin(new Insets(1, 1, 1, 1));
        // Not focusable, so pressing the button leaves keyboard focus on the view.
        button.setFocusable(false);
        return button;
    }

    /**
     * @param iconName name of the icon image
     * @return a button calling the public no-argument method methodName of target
     */
    public static AbstractButton createButton(String tooltip, String iconName, Object target, String methodName) {
        return createButton(tooltip, RESOURCES.getIcon(iconName), target, methodName, NO_TYPES, NO_ARGS);
    }

    /**
     * @return a button calling the no-argument method methodName of target
     */
    public static AbstractButton createButton(String tooltip, Icon icon, Object target, String methodName) {
        return createButton(tooltip, icon, target, methodName, NO_TYPES, NO_ARGS);
    }

    /**
     * @param iconName name of the icon image
     * @return a button calling methodName(paramTypes) of target with args
     */
    public static AbstractButton createButton(String tooltip, String iconName, Object target, String methodName,
            Class<?>[] paramTypes, Object[] args) {
        return createButton(tooltip, RESOURCES.getIcon(iconName), target, methodName, paramTypes, args);
    }

    private static AbstractButton createButton(String tooltip, Icon icon, final Object target, String methodName,
            Class<?>[] paramTypes, final Object[] args) {
        AbstractButton button = createButton(tooltip, icon);
        // The method is looked up once, when the button is built, not on each press.
        final Method method = findMethod(target.getClass(), methodName, paramTypes);
        // A missing method gives a disabled button and a log entry instead of an exception.
        if (method == null) {
            LOG.error("No method " + methodName + " in " + target.getClass().getName());
            button.setEnabled(false);
            return button;
        }
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The same args array is passed on every press.
                    method.invoke(target, args);
                } catch (InvocationTargetException ex) {
                    // Exceptions thrown by the called method are logged with the original cause
                    // and not passed on to the event thread.
                    LOG.error("Error in " + method, ex.getCause());
                } catch (IllegalAccessException ex) {
                    LOG.error("Cannot call " + method, ex);
                }
            }
        });
        return button;
    }

    private static Method findMethod(Class<?> type, String name, Class<?>[] paramTypes) {
        // getDeclaredMethod sees only one class, so the search walks up the superclasses to find
        // inherited methods, private ones included.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, paramTypes);
                // This allows calling non-public methods and methods of non-public classes, such
                // as anonymous listeners.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
