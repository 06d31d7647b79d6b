package com.melsato.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.melsato.BaseException;

/**
 * XML and HTML helpers: escaping text for HTML, and making an HTML page from a set of properties
 * with an XSL stylesheet.
 */
public final class XMLUtilities {

    /** Root element of the document made from properties. */
    public static final String PROPERTIES_ELEMENT = "properties";
    /** Element of one property; its key is in the {@value #KEY_ATTRIBUTE} attribute. */
    public static final String ENTRY_ELEMENT = "entry";
    /** Attribute holding the key of a property. */
    public static final String KEY_ATTRIBUTE = "key";

    /**
     * Matches only at the very start of the text, along with the whitespace around the
     * declaration.
     */
    private static final Pattern XML_DECLARATION = Pattern.compile("^\\s*<\\?xml[^>]*\\?>\\s*");
    /**
     * Case does not matter, the quotes are optional, and the whitespace after the element goes
     * with it.
     */
    private static final Pattern CONTENT_TYPE_META =
            Pattern.compile("<meta\\s+http-equiv\\s*=\\s*\"?content-type\"?[^>]*>\\s*", Pattern.CASE_INSENSITIVE);

    private XMLUtilities() {
    }

    /**
     * Makes plain text show as it is in HTML: the markup characters become entities, line breaks
     * become {@code <br>}, and spaces that HTML would collapse (repeated or leading spaces, tabs)
     * become non-breaking spaces.
     *
     * @param text the plain text; may be null
     * @return the HTML; empty for null
     */
    public static String toHTML(final String text) {
        if (text == null) {
            return "";
        }
        // The 16 extra chars give room for a few entities before the builder grows.
        final StringBuilder sb = new StringBuilder(text.length() + 16);
        // True when the next space must be a non-breaking space. "a  b" becomes "a &nbsp;b", and "
        // x" becomes "&nbsp;x".
        boolean keepSpace = true; // at the start of a line a space would be dropped
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            boolean space = false;
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\r':
                    // CR LF makes one break; a lone CR is a break too.
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    // fall through
                case '\n':
                    sb.append("<br>");
                    space = true;
                    keepSpace = true;
                    break;
                case '\t':
                    // One tab becomes four spaces, and the space after it is kept as well.
                    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                    space = true;
                    break;
                case ' ':
                    sb.append(keepSpace ? "&nbsp;" : " ");
                    space = true;
                    break;
                default:
                    sb.append(c);
                    break;
            }
            // For every other character, whether it was a space decides how the next space is
            // written.
            if (c != '\r' && c != '\n') {
                keepSpace = space;
            }
        }
        return sb.toString();
    }

    /**
     * Applies an XSL stylesheet to the properties. The document the stylesheet works on is
     * {@code <properties><entry key="name">value</entry>...</properties>}, entries sorted by key.
     *
     * @param properties the values
     * @param xsl the stylesheet
     * @return the document the stylesheet made
     * @throws BaseException when the stylesheet is faulty or fails
     * @throws IOException when the stylesheet cannot be read
     * @throws ParserConfigurationException when no XML document can be made
     * @throws SAXException when the stylesheet is not well-formed XML
     */
    public static Document transform(final Properties properties, final StreamSource xsl)
            throws BaseException, IOException, ParserConfigurationException, SAXException {
        final DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        final Document input = documentFactory.newDocumentBuilder().newDocument();
        final Element root = input.createElement(PROPERTIES_ELEMENT);
        input.appendChild(root);
        // Sorted by key in String order; stringPropertyNames also takes defaults and only String
        // keys with String values.
        for (final String key : new TreeSet<String>(properties.stringPropertyNames())) {
            final Element entry = input.createElement(ENTRY_ELEMENT);
            entry.setAttribute(KEY_ATTRIBUTE, key);
            // getProperty also finds values that are only in the defaults.
            entry.setTextContent(properties.getProperty(key));
            root.appendChild(entry);
        }
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer(xsl);
            final DOMResult result = new DOMResult();
            transformer.transform(new DOMSource(input), result);
            // A DOMResult made without a node gets a new Document from the transformer, so the
            // cast holds.
            return (Document) result.getNode();
        } catch (final TransformerException e) {
            // An IOException or SAXException inside the failure is thrown as it is; anything else
            // is wrapped.
            rethrowCause(e);
            throw new BaseException("The transformation failed: " + e.getMessageAndLocation(), e);
        }
    }

    private static void rethrowCause(final TransformerException e) throws IOException, SAXException {
        // Walks through nested TransformerExceptions and stops at the first cause of any other
        // type.
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof SAXException) {
                throw (SAXException) cause;
            }
            if (!(cause instanceof TransformerException)) {
                return;
            }
        }
    }

    /**
     * Writes the document in the platform's default character set, as HTML when its root element
     * is {@code html} and as XML otherwise.
     *
     * @param document the document
     * @param out where it goes
     * @throws IOException when it cannot be written
     */
    public static void writeXml(final Document document, final OutputStream out) throws IOException {
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            final Element root = document.getDocumentElement();
            // An empty document has no root and is written as XML; "html" is compared ignoring
            // case.
            final boolean html = root != null && "html".equalsIgnoreCase(root.getNodeName());
            transformer.setOutputProperty(OutputKeys.METHOD, html ? "html" : "xml");
            // The encoding the output declares is the charset its bytes are written in.
            transformer.setOutputProperty(OutputKeys.ENCODING, Charset.defaultCharset().name());
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(new DOMSource(document), new StreamResult(out));
            // Flushed but not closed; the caller still owns the stream.
            out.flush();
        } catch (final TransformerException e) {
            throw new IOException("Cannot write the document: " + e.getMessage(), e);
        }
    }

    /**
     * Removes what declares the character set of a text that is already decoded: the XML
     * declaration and an HTML content type meta element.
     *
     * @param xml the XML or HTML text
     * @return the text without them
     */
    public static String stripEncodingTag(final String xml) {
        // The declaration is removed only at the start, while every content type meta element is
        // removed.
        final String withoutDeclaration = XML_DECLARATION.matcher(xml).replaceFirst("");
        return CONTENT_TYPE_META.matcher(withoutDeclaration).replaceAll("");
    }
}
