/*
 * Stores the project's descriptive metadata as a persisted record with a name and an annotation.
 * Each setter records the old value, assigns the new one and fires a change event through the
 * project's event hub, so listeners see both values. When the record is added, its add effect
 * registers it as the project's single description. When it is removed, its remove effect clears
 * that registration only if it is the registered description. Conflicting adds and removes are
 * logged as errors rather than thrown, and the project's registration is left unchanged.
 */
package com.melsato.amplicons.project;

import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A larger set of meta data which describes the amplicon project.
 */
@Persists("AmpProjDesc")
public class AmpliconProjectDescription extends ProjectDataRecord implements PrimaryProjectDataRecord {

  private static final Log log = LogFactory.getLog(AmpliconProjectDescription.class);

  private static final Resources RESOURCES = ResourceFactory.get(AmpliconProjectDescription.class);

  ///////////////////////////////////////////////////////////////////////////
  //
  // Instance Variables
  //
  ///////////////////////////////////////////////////////////////////////////

  /** UI name used to identify the project description. */
  @Persists
  private String name;

  /** Arbitrary annotation for the project description. */
  @Persists
  private String annotation;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Constructor Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Default Constructor
   * 
   * @param project the amplicon project.
   */
  public AmpliconProjectDescription(AmpliconProject project) {
    this(project, null);
  }
  
  /**
   * Constructor using record identifier.
   * 
   * @param project the amplicon project.
   * @param recId the record identifier to map back to project's records.
   */
  public AmpliconProjectDescription(AmpliconProject project, String recId) {
    super(project, recId);
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Getter-Setter Accessor Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public final String getAnnotation() {
    return annotation;
  }

  @Override
  public final ProjectDataRecordType getType() {
    return ProjectDataRecordType.PdrAmpliconProjectDescription;
  }

  @Override
  public final void accept(ProjectDataRecordVisitor pdrVisitor) {
    pdrVisitor.visit(this);
  }

  /**
   * Fires an event on every call, with no check that the value changed, so setting the same
   * annotation still notifies listeners.
   */
  public final void setAnnotation(String annotation) {
    String oldAnnotation = this.annotation;
    this.annotation = annotation;
    EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
    eventHub.fireChange(eventHub.createChange(
        this, ProjectProperty.ProjectDataRecordAnnotation, oldAnnotation, annotation));
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final void setName(String name) {
    // The old name is read before assignment so the event carries both old and new values.
    String oldName = this.name;
    this.name = name;
    EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
    eventHub.fireChange(eventHub.createChange(
        this, ProjectProperty.ProjectDataRecordName, oldName, name));
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Effect Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public final void doAddEffect() {
    // The first description added wins; adding another only logs an error naming the existing
    // description, and the project's registration keeps pointing at the first one.
    AmpliconProject ap = getAmpliconProject();
    AmpliconProjectDescription apd = ap.getAmpliconProjectDescription();
    if (apd != null) {
      log.error("Adding a second Amplicon Project Description to " + apd.getName());
    } else {
      ap.setAmpliconProjectDescription(this);
    }
  }

  @Override
  public final void doRemoveEffect() {
    // The registration is cleared only when it points at this instance; removing an unregistered
    // or different description logs an error and leaves the current one in place.
    AmpliconProject ap = getAmpliconProject();
    AmpliconProjectDescription apd = ap.getAmpliconProjectDescription();
    if (apd == null) {
      log.error("Amplicon Project Description being removed, but wasn't set" + getName());
    } else if (apd != this) {
      log.error("Amplicon Project Description being removed, doesn't match current"	+ getName() + " vs " + apd.getName());
    } else {
      ap.setAmpliconProjectDescription(null);
    }
  }

	@Override
	public final String getNameBasis() {
		// The base used for generated names comes from the resource bundle rather than from the
		// code.
		return RESOURCES.getString("PDR_AMPLICONPROJECTDESCRIPTION_NAMEBASIS");
	}
}
