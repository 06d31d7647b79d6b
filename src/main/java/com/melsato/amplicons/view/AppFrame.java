/*
 * Base application window that hands the transient configuration, the application icon and title,
 * and the app.bounds and app.extended.state keys to the restorable frame. Subclasses can veto
 * closing through exitProcessing.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.TransientConfig;
import com.melsato.config.AboutInfo;
import com.melsato.ui.Resources;
import com.melsato.ui.RestorableFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AppFrame extends RestorableFrame {
	private final Log log = LogFactory.getLog(this.getClass());
	
	private final Resources resources;
	
	protected AppFrame(final Resources resources) {
		super(TransientConfig.getInstance(), resources.getImage("amplicons_application"),
				resources.getString("APP_TITLE"), "app.bounds", "app.extended.state", 0.8d);
		this.resources = resources;
	}
	
	/* (non-Javadoc)
	 * @see com.melsato.ui.RestorableFrame#close()
	 */
	@Override
	public void close() {
		// When exitProcessing returns false, the frame stays open and nothing is logged; otherwise
		// the title and product version are logged before the superclass closes.
		if (this.exitProcessing()) {
			this.log.info("Exiting " + this.resources.getString("APP_TITLE") + ", " + AboutInfo.getProductVersionLabel()
					+ " " + AboutInfo.getProductVersion());
			super.close();
		}
	}
	
	protected abstract boolean exitProcessing();
}
