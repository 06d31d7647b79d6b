package com.melsato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Image;

import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * Keys resolve through the superclass chain (test bundles under src/test/resources); a missing
 * key or image never gives null.
 */
public class ResourceFactoryTest {

    static class Parent {
    }

    static class Child extends Parent {
    }

    @Test
    public void subclassReadsParentBundle() {
        final Resources child = ResourceFactory.get(Child.class);
        assertEquals("From the parent \u2013 \u00fc", child.getString("parent.only"));
        assertEquals("child value", child.getString("shared"));
        assertEquals("parent value", ResourceFactory.get(Parent.class).getString("shared"));
        // an anonymous subclass has no bundle of its own
        assertEquals("child value", ResourceFactory.get(new Child() { }.getClass()).getString("shared"));
        assertSame(child, ResourceFactory.get(Child.class));
    }

    @Test
    public void missingKeyReturnsKeyAndMissingImageIsBlank() {
        assertEquals("no.such.key", ResourceFactory.get(Child.class).getString("no.such.key"));
        assertEquals("no.such.key", ResourceFactory.get(ResourceFactoryTest.class).getString("no.such.key"));
        final Image image = ResourceFactory.get(Child.class).getImage("no_such_image");
        assertNotNull(image);
        assertEquals(16, image.getWidth(null));
        assertTrue(ResourceFactory.get(Child.class).getIcon("no_such_image") instanceof ImageIcon);
    }
}
