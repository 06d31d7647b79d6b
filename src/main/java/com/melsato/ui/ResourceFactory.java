package com.melsato.ui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out the {@link Resources} of a class.
 * <p>
 * The bundle of a class is the UTF-8 properties file named after its binary name
 * ({@code com/melsato/amplicons/Main.properties}, {@code Outer$Inner.properties}). A key is looked
 * up in the bundle of the class, then of each superclass, then of each enclosing class (and its
 * superclasses), and finally in the common bundle of {@link UIUtilities}. Classes without a bundle
 * file are simply skipped. Icons and images come by logical name from the one shared folder
 * {@code com/melsato/ui/images/}. Everything is cached, and nothing here needs a display, so it is
 * safe in static initialisers, enum constructors and headless programs.
 */
public final class ResourceFactory {

    private static final Log LOG = LogFactory.getLog(ResourceFactory.class);

    /** Folder of the shared icons and images. */
    private static final String IMAGE_FOLDER = "/com/melsato/ui/images/";
    private static final String IMAGE_SUFFIX = ".png";
    private static final int BLANK_SIZE = 16;

    private static final ResourceBundle.Control UTF8_PROPERTIES_CONTROL = new Utf8PropertiesControl();

    /** A bundle that was looked for and not found, so it is not looked for again. */
    private static final ResourceBundle NO_BUNDLE = new ResourceBundle() {
        @Override
        protected Object handleGetObject(final String key) {
            return null;
        }

        @Override
        public java.util.Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }
    };

    private static final Map<Class<?>, Resources> RESOURCES = new ConcurrentHashMap<Class<?>, Resources>();
    private static final Map<String, ResourceBundle> BUNDLES = new ConcurrentHashMap<String, ResourceBundle>();
    private static final Map<String, Image> IMAGES = new ConcurrentHashMap<String, Image>();
    private static final Map<String, ImageIcon> ICONS = new ConcurrentHashMap<String, ImageIcon>();

    private ResourceFactory() {
    }

    /**
     * @param owner class whose bundle chain is searched; null gives the common bundle only
     * @return the (cached) resources of the class, never null
     */
    public static Resources get(final Class<?> owner) {
        // A null owner is keyed as UIUtilities, so get(null) and get(UIUtilities.class) return the
        // same cached instance.
        final Class<?> key = owner == null ? UIUtilities.class : owner;
        Resources resources = RESOURCES.get(key);
        if (resources == null) {
            // Two threads may both build resources for one class. putIfAbsent keeps the first one
            // stored, so every caller gets the same instance and the other is dropped.
            resources = new ClassResources(key);
            final Resources previous = RESOURCES.putIfAbsent(key, resources);
            if (previous != null) {
                resources = previous;
            }
        }
        return resources;
    }

    /**
     * The classes searched for a key of {@code owner}, in order: the class and its superclasses,
     * then each enclosing class with its superclasses, then the common class.
     */
    static List<Class<?>> lookupChain(final Class<?> owner) {
        // LinkedHashSet keeps first-seen order and drops repeats. A class reached both as a
        // superclass and as an enclosing class, or UIUtilities itself, is searched once, at its
        // earliest position.
        final Set<Class<?>> chain = new LinkedHashSet<Class<?>>();
        Class<?> current = owner;
        while (current != null) {
            addWithSuperclasses(chain, current);
            // For Outer$Inner the order is Inner, Inner's superclasses, then Outer and Outer's
            // superclasses.
            current = enclosingClass(current);
        }
        chain.add(UIUtilities.class);
        return new ArrayList<Class<?>>(chain);
    }

    private static void addWithSuperclasses(final Set<Class<?>> chain, final Class<?> c) {
        // Object is never added. Platform classes are left out, but the walk still goes on past
        // them.
        for (Class<?> s = c; s != null && s != Object.class; s = s.getSuperclass()) {
            if (!isPlatformClass(s)) {
                chain.add(s);
            }
        }
    }

    /** JDK classes (JPanel, AbstractAction ...) never carry project bundles. */
    private static boolean isPlatformClass(final Class<?> c) {
        final String name = c.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.")
                || name.startsWith("com.sun.") || name.startsWith("jdk.");
    }

    private static Class<?> enclosingClass(final Class<?> c) {
        try {
            // getEnclosingClass can fail when a class it refers to cannot be loaded. Such a
            // failure ends the climb instead of breaking the lookup.
            return c.getEnclosingClass();
        } catch (RuntimeException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    private static ResourceBundle bundleOf(final Class<?> c) {
        final String name = c.getName();
        // The cache is keyed by name only, so same-named classes from different class loaders
        // share the first bundle found. Two threads may both load a bundle, and either result ends
        // up cached.
        ResourceBundle bundle = BUNDLES.get(name);
        if (bundle == null) {
            bundle = loadBundle(c);
            // A miss is cached as NO_BUNDLE because ConcurrentHashMap rejects null values. It is
            // turned back into null for callers.
            BUNDLES.put(name, bundle);
        }
        return bundle == NO_BUNDLE ? null : bundle;
    }

    private static ResourceBundle loadBundle(final Class<?> c) {
        if (c.isArray() || c.isPrimitive()) {
            return NO_BUNDLE;
        }
        // Bootstrap classes report a null loader, so ResourceFactory's own loader is used for
        // them.
        ClassLoader loader = c.getClassLoader();
        if (loader == null) {
            loader = ResourceFactory.class.getClassLoader();
        }
        try {
            // The default locale is read only on the first load of each name. A later change of
            // the default locale does not reach cached bundles.
            return ResourceBundle.getBundle(c.getName(), Locale.getDefault(), loader, UTF8_PROPERTIES_CONTROL);
        } catch (MissingResourceException e) {
            return NO_BUNDLE;
        }
    }

    static Image image(final String name) {
        // A null name is never cached, because ConcurrentHashMap rejects null keys. Each such call
        // logs again and builds a new blank image.
        if (name == null) {
            LOG.warn("Image requested without a name; using a blank image");
            return blankImage();
        }
        Image image = IMAGES.get(name);
        // A missing image is cached as its blank, so the warning is logged once per name and the
        // file is not searched for again.
        if (image == null) {
            image = loadImage(name);
            IMAGES.put(name, image);
        }
        return image;
    }

    static ImageIcon icon(final String name) {
        // String.valueOf turns null into "null" so it can be a map key. icon(null) is therefore
        // cached under the same key as an image named "null".
        final String key = String.valueOf(name);
        ImageIcon icon = ICONS.get(key);
        if (icon == null) {
            icon = new ImageIcon(image(name));
            ICONS.put(key, icon);
        }
        return icon;
    }

    private static Image loadImage(final String name) {
        // The leading slash makes the path absolute: "open" resolves to
        // /com/melsato/ui/images/open.png.
        final URL url = ResourceFactory.class.getResource(IMAGE_FOLDER + name + IMAGE_SUFFIX);
        if (url != null) {
            try {
                // ImageIO.read returns null when no registered reader can decode the data, hence
                // the separate check.
                final Image image = ImageIO.read(url);
                if (image != null) {
                    return image;
                }
                LOG.warn("Image '" + name + "' at " + url + " cannot be decoded; using a blank image");
            } catch (IOException e) {
                LOG.warn("Image '" + name + "' at " + url + " cannot be read; using a blank image", e);
            }
        } else {
            LOG.warn("Missing image '" + name + "'; using a blank image");
        }
        return blankImage();
    }

    private static Image blankImage() {
        // This makes a new transparent 16x16 image on every call.
        return new BufferedImage(BLANK_SIZE, BLANK_SIZE, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Resources of one class: its bundle chain plus the shared images.
     */
    private static final class ClassResources implements Resources {

        private final Class<?> owner;
        private final List<Class<?>> chain;
        private final List<ResourceBundle> bundles;
        private final Set<String> warnedKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

        ClassResources(final Class<?> owner) {
            this.owner = owner;
            this.chain = lookupChain(owner);
            // Bundles are resolved once, in chain order, and classes without one are skipped.
            // Because instances are cached, a bundle that appears later is not seen.
            final List<ResourceBundle> found = new ArrayList<ResourceBundle>(this.chain.size());
            for (final Class<?> c : this.chain) {
                final ResourceBundle bundle = bundleOf(c);
                if (bundle != null) {
                    found.add(bundle);
                }
            }
            this.bundles = found;
        }

        public String getString(final String key) {
            if (key == null) {
                LOG.warn("Resource text requested without a key for " + this.owner.getName());
                return "";
            }
            for (final ResourceBundle bundle : this.bundles) {
                // containsKey also checks parent bundles, so a key only in Main.properties is
                // still found through Main_de. The first bundle in chain order wins, even with an
                // empty value.
                if (bundle.containsKey(key)) {
                    final Object value = bundle.getObject(key);
                    return value == null ? "" : value.toString();
                }
            }
            // Each missing key is logged once per owner. The key itself is returned so the gap
            // shows in the UI.
            if (this.warnedKeys.add(key)) {
                LOG.warn("Missing resource key '" + key + "' for " + this.owner.getName());
            }
            return key;
        }

        public Icon getIcon(final String name) {
            return icon(name);
        }

        public Image getImage(final String name) {
            return image(name);
        }

        public URL getResource(final String fileName) {
            if (fileName == null) {
                return null;
            }
            // Names are relative to each class's package unless they start with "/". The first
            // class in the chain that has the file wins, including enclosing classes and
            // UIUtilities.
            for (final Class<?> c : this.chain) {
                final URL url = c.getResource(fileName);
                if (url != null) {
                    return url;
                }
            }
            LOG.warn("Missing resource file '" + fileName + "' for " + this.owner.getName());
            return null;
        }

        @Override
        public String toString() {
            return "Resources[" + this.owner.getName() + "]";
        }
    }

    /**
     * Loads properties bundles only (never a class of the same name), read as UTF-8.
     */
    private static final class Utf8PropertiesControl extends ResourceBundle.Control {

        @Override
        public List<String> getFormats(final String baseName) {
            // The bundle base name equals the owner's class name. With properties only, the owner
            // class itself is never tried as a bundle class.
            return ResourceBundle.Control.FORMAT_PROPERTIES;
        }

        @Override
        public ResourceBundle newBundle(final String baseName, final Locale locale, final String format,
                                        final ClassLoader loader, final boolean reload)
                throws IllegalAccessException, InstantiationException, IOException {
            // Base name "com.melsato.amplicons.Main" with locale de gives
            // "com/melsato/amplicons/Main_de.properties".
            final String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
            final InputStream stream = loader.getResourceAsStream(resourceName);
            if (stream == null) {
                return null;
            }
            try {
                // This reads UTF-8 rather than the ISO-8859-1 of Properties.load(InputStream). The
                // constructor reads the whole file, so closing the stream afterwards is fine.
                return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } finally {
                stream.close();
            }
        }
    }
}
