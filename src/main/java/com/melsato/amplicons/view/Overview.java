/*
 * Renders a project summary as HTML in a scrollable hyperlink panel. update copies facts from an
 * AmpliconProject into shared string properties, and reset clears them. Both then re-render
 * through refreshPage, which picks an XSL stylesheet and transforms the properties with
 * XMLUtilities. build must run before update or reset, because only build creates the panel that
 * refreshPage writes to.
 */
package com.melsato.amplicons.view;

import com.melsato.BaseException;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.HyperlinkPanel;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.builder.BuilderException;
import com.melsato.xml.XMLUtilities;

import java.awt.Component;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Overview extends RocheBuilder{

	private static final Resources RESOURCES = ResourceFactory.get(Overview.class);
	/**
	 * An empty set means no project is open, which selects the no-project stylesheet; each call to
	 * update overwrites the same keys.
	 */
	private Properties pageProperties = new Properties();
	private final static Log LOG = LogFactory.getLog(Overview.class);
	
	private HyperlinkPanel textComponent;
    
	@Override
    public final Component build() throws BuilderException {
        textComponent = new HyperlinkPanel() {
            @Override
            protected void hyperlink(String command, Point point) {
                if (command.equalsIgnoreCase("[some hyperlink reference]")) {
                    // insert some code here that reacts on clicking the hyperlink
                }
            }
        };      
        // Renders whatever properties are already held, so a build after update shows that project
        // and a first build shows the no-project page.
        refreshPage(pageProperties);
        textComponent.setName("style:RocheDarkBackground");
        textComponent.setCaretPosition(0);
        final JScrollPane scroller = new JScrollPane(textComponent);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        return scroller;
    }

	private void refreshPage(Properties properties) {
		// The sheet is chosen by property count. Zero properties, as before any update or after
		// reset, give overviewNoProject.xsl; otherwise allowSequenceBlueprint decides between the
		// blueprint sheet and the plain overview sheet.
		final String xslFileName = properties.size() == 0 ? 
				"overviewNoProject.xsl" : 
				AmpliconProject.allowSequenceBlueprint() ? "overviewSequenceBlueprint.xsl" : "overview.xsl";
		String page;
		// Catching Throwable means runtime errors also end in the fixed fallback page instead of
		// leaving the panel showing stale text.
		try{
			page = transformProperties(properties, xslFileName);
		}catch (final Throwable t) {
			LOG.error("Problem loading " + xslFileName + ": will load default contents - " + t, t);
			page = "<head><title>GS Amplicon Variant Analyzer Overview</title></head><body><h1>Overview Not Available</h1></body>";
		}
		// The content type is set before the text so the string is parsed as HTML.
		textComponent.setContentType("text/html");
		textComponent.setText(page);
	}

	/**
	 * Loads the named XSL resource and applies it to the properties to get a DOM document. It
	 * serialises that document to bytes and returns it as a string with its encoding tag stripped,
	 * ready for the HTML panel.
	 */
	@SuppressWarnings("resource")
	private String transformProperties(final Properties properties, final String presentationResource) throws IOException{
		final URL url = RESOURCES.getResource(presentationResource);
		BufferedReader xslSource = null;
		try {
			xslSource = new BufferedReader(new InputStreamReader(url.openStream()));
			Document docResult = null;
			try {
				docResult = XMLUtilities.transform(properties, new StreamSource(xslSource));
			} catch (BaseException e) {
				LOG.error(e.getMessage(), e);
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			} catch (ParserConfigurationException e) {
				LOG.error(e.getMessage(), e);
			} catch (SAXException e) {
				LOG.error(e.getMessage(), e);
			}
			final ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
			XMLUtilities.writeXml(docResult, baoStream);					
			return XMLUtilities.stripEncodingTag(new String(baoStream.toByteArray()));	
		} finally {
			// Closes the reader, and the resource stream it wraps, on both the return path and the
			// exception path.
			if (xslSource != null)
				xslSource.close();
		}
	}
	
	public final void update(AmpliconProject project) {
		final AmpliconProjectDescription desc = project.getAmpliconProjectDescription();
		pageProperties.put("projectName", desc.getName());
		pageProperties.put("projectLocation", project.getProjectDir().getPath());
		// The annotation is converted to HTML before it goes into the stylesheet input.
		pageProperties.put("projectDescription", XMLUtilities.toHTML(desc.getAnnotation()));
		// Counts are stored as decimal strings; for example, a count of 12 becomes "12".
		pageProperties.put("referencesCount", ""+ project.getCount(ProjectDataRecordType.PdrReferenceSequence));
		pageProperties.put("ampliconsCount", ""+ project.getCount(ProjectDataRecordType.PdrAmplicon));
		pageProperties.put("readDataCount", ""+ project.getCount(ProjectDataRecordType.PdrReadData));
		pageProperties.put("samplesCount", ""+ project.getCount(ProjectDataRecordType.PdrSample));
		pageProperties.put("variantsCount", ""+ project.getCount(ProjectDataRecordType.PdrVariant));
		pageProperties.put("midsCount", ""+ project.getCount(ProjectDataRecordType.PdrMIDSequence));
		pageProperties.put("multiplexersCount", ""+ project.getCount(ProjectDataRecordType.PdrMux));
		pageProperties.put("blueprintCount", ""+ project.getCount(ProjectDataRecordType.PdrSequenceBlueprint));
		refreshPage(pageProperties);
	}
	
	/**
	 * Emptying the properties makes refreshPage switch to the no-project stylesheet.
	 */
	public final void reset() {
		pageProperties.clear();
		refreshPage(pageProperties);
	}

}
