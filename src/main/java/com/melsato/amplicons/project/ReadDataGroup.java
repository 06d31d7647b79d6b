package com.melsato.amplicons.project;

import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Persisted project record for a named group of Read Datas; membership is held in the project's
 * group-to-ReadData index, not in this object.
 */
@Persists("RDG")
public class ReadDataGroup 
        extends ProjectDataRecord
        implements PrimaryProjectDataRecord {
    
    private static final Resources RESOURCES = ResourceFactory.get(ReadDataGroup.class);
    
    @Persists
    private String name;
    
    @Persists
    private String annotation;
    
    public ReadDataGroup(AmpliconProject project) {
        // A null record id is passed up to ProjectDataRecord.
        this(project, null);
    }
    
    public ReadDataGroup(AmpliconProject project, String recId) {
        super(project, recId);
    }

    @Override
    public final String getAnnotation() {
        return this.annotation;
    }

    @Override
    public final ProjectDataRecordType getType() {
        return ProjectDataRecordType.PdrReadDataGroup;
    }

    /**
     * Fires a change event carrying the old and new annotation, even when they are equal.
     */
    public final void setAnnotation(final String annotation) {
        final String oldAnnotation = this.annotation;
        this.annotation = annotation;
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(this, ProjectProperty.ProjectDataRecordAnnotation, oldAnnotation, annotation));
    }

    @Override
    public final String getName() {
        return name;
    }

    /**
     * Fires a change event with the old and new name on every call, including when the name is
     * unchanged.
     */
    @Override
    public final void setName(final String name) {
        final String oldName = this.name;
        this.name = name;
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(this, ProjectProperty.ProjectDataRecordName, oldName, name));
    }

    /**
     * Return all Read Datas currently in this ReadDataGroup.
     * @return  Read Datas currently in this ReadDataGroup.
     */
    public final Set<ReadData> getReadDatas() {
        // Membership is looked up in the project index on each call, so the result reflects the
        // group's current contents.
        return getAmpliconProject().getReadDataGroupToReadData().getReadDatas(this);
    }
    
    /**
     * Return the number of Read Datas in this ReadDataGroup.
     * @return  The number of Read Datas in this ReadDataGroup.
     */
    public final int getNumReadDatas() {
        return getAmpliconProject().getReadDataGroupToReadData().getNumReadDatas(this);
    }

    // Removing the group also removes its Read Datas from the project.
    @Override
    public final void doRemoveEffect() {
        doRemoveEffectReadDatas();
    }

    /**
     * Every Read Data in the group is removed from the project along with the group.
     */
    public final void doRemoveEffectReadDatas() {
        getAmpliconProject().remove(getReadDatas());
    }

    /**
     * Builds the text shown before removing the group; a null name falls back to "the Read Data
     * Group".
     */
    @Override
    public final String getRemovalConfirmation() {
        final String name = getName();
        final StringBuilder sb = new StringBuilder();

        sb.append("Are you sure you want to remove ");
        if (name == null) {
            sb.append("the Read Data Group");
        }
        else sb.append("Read Data Group '")
               .append(name)
               .append('\'');
        sb.append(" from the project? ");
        
        // With no Read Datas the message ends after the question; otherwise it warns about the
        // removed copies and offers deactivation instead.
        final int numDatas = getReadDatas().size();
        
        if (numDatas > 0) {
            sb.append("\nThis action also will remove the project's ")
              .append(numDatas == 1 ? "copy " : "copies ")
              .append("of the group's ")
              .append(numDatas)
              .append(" Read Data file")
              .append(numDatas == 1 ? '.' : "s.")
              .append("\n\nYou can leave the Read Data in the project, ")
              .append("but eliminate it from future\n")
              .append("computations by unchecking its 'Active' ")
              .append("status in the Read Data table.");
        }
        
        return sb.toString();
    }

    /**
     * Generate a set of random ReadDataGroups and add them to the AmpliconProject.
     * @param aProj             AmpliconProject to which random Read Data groups should be added.
     * @param numReadDataGroups Number of ReadDataGroups to be created.
     * @return                  The generated ReadDataGroups.
     */
    public static Set<ReadDataGroup> generateRandom(final AmpliconProject aProj, final int numReadDataGroups) {
        final Set<ReadDataGroup> rdgSet = new HashSet<ReadDataGroup> ();
        
        for (int i = 0; i < numReadDataGroups; i++) {
           rdgSet.add(generateRandom(aProj));
        }
        
        return rdgSet;
    }
    
    /**
     * Generate a single ReadDataGroup and add it to the AmpliconProject's
     * collection.
     * @param aProj     AmpliconProject to which a single Read Data group should be added.
     * @return          The generated ReadDataGroup.
     */
    public static ReadDataGroup generateRandom(final AmpliconProject aProj) {
        final ReadDataGroup newReadDataGroup = aProj.makeReadDataGroup();
        final Random rand = new Random();
        
        // Region count is a power of two from 1 to 16, since nextInt(5) gives 0 to 4.
        final int numRegions = (int) Math.pow(2, rand.nextInt(5));
        
        // The record id is used in the name, so the group must already exist from
        // makeReadDataGroup before naming.
        newReadDataGroup.setName("ReadDataGroup" + newReadDataGroup.getRecordId());
        newReadDataGroup.setAnnotation("Run with "+numRegions+" regions");
        
        // Generate new Read Datas associated with the ReadDataGroup.
        ReadData.generateRandom(aProj, newReadDataGroup, numRegions);
        
        // Add the new ReadDataGroup after the ReadDatas have been added.
        aProj.add(newReadDataGroup);
        
        return newReadDataGroup;
    }

    /**
     * Add a Read Data file to the ReadDataGroup.
     * @param readData  Read Data to be added.
     */
    public final void add(final ReadData readData) {
        readData.setReadDataGroup(this);
        getAmpliconProject().add(readData);
        
        // Fire an addition after the read data is created and added.
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        // The addition event is fired only after the project add; -1 is passed as the index
        // argument.
        eventHub.fireAddition(eventHub.createAddition(this, readData, ReadData.class, -1));
    }
    
    /**
     * Remove the (Sample,Amplicon) association from all Read Datas in the group.
     * @param sample        Sample of the association to be removed.
     * @param amplicon      Amplicon of the association to be removed.
     */
    public final void removeAssociation(final Sample sample, final Amplicon amplicon) {
        for (final ReadData readData : getReadDatas()) {
            readData.removeAssociation(sample, amplicon);
        }
    }
    
    /**
     * Remove the association with the Mux from all Read Datas in the group.
     * @param mux Mux whose association should be removed from all ReadDatas.
     */
    public final void removeAssociation(final Mux mux) {
        for (final ReadData readData : getReadDatas()) {
            readData.removeAssociation(mux);
        }
    }
    
    @Override
    public final void accept(final ProjectDataRecordVisitor pdrVisitor) {
        pdrVisitor.visit(this);
    }
    
    /**
     * Return confirmation message for clients to confirm removing the association
     * between all ReadDatas in the ReadDataGroup and the (Sample,Amplicon) pair.
     * @param sample    Sample to be checked for message construction.
     * @param amplicon  Amplicon to be checked for message construction.
     * @return          String confirmation message for client confirmation.
     */
    public final String getRemoveAssociationConfirmation(final Sample sample, final Amplicon amplicon) {
        final String rdgName = getName();
        final String sampleName = sample.getName();
        final String ampliconName = amplicon.getName();
        final StringBuilder sb = new StringBuilder();

        sb.append("Are you sure you want to remove the association ").append("between all the Read Data Files of\n");
        
        if (rdgName == null) {
            sb.append("the Read Data Group");
        }
        else sb.append("Read Data Group '")
               .append(rdgName)
               .append('\'');
        
        sb.append(" and ");

        if (sampleName == null) {
            sb.append("the Sample");
        }
        else sb.append("the Sample '")
               .append(sampleName)
               .append('\'');
        
        sb.append('/');
        
        if (ampliconName == null) {
            sb.append("Amplicon");
        }
        else sb.append("Amplicon '")
               .append(ampliconName)
               .append('\'');

        sb.append(" combination?");
        
        return sb.toString();
    }
    
    /**
     * Return confirmation message for clients to confirm removing the 
     * association between all ReadDatas in the ReadDataGroup and the Mux.
     * @param mux   Mux to get names from.
     * @return      Confirmation message.
     */
    public final String getRemoveAssociationConfirmation(final Mux mux) {
        final String rdgName = getName();
        final String muxName = mux.getName();
        final StringBuilder sb = new StringBuilder();

        sb.append("Are you sure you want to remove the association ").append("between all the Read Data Files of\n");
        
        if (rdgName == null) {
            sb.append("the Read Data Group");
        }

        else sb.append("Read Data Group '")
               .append(rdgName)
               .append('\'');
        
        sb.append(" and ");

        if (muxName == null) {
            sb.append("the Multiplexer");
        }
        else sb.append("the Multiplexer '")
               .append(muxName)
               .append('\'');

        sb.append("?");

        return sb.toString();
    }

    /**
     * Return true if some ReadData in the ReadDataGroup does not yet have all of the
     * Sample's Amplicons associated with some Mux or non-Mux Sample.
     * @param sample    Sample whose Amplicons should be checked.
     * @return          True if the Sample could be added to any of the ReadData files.
     */
    public final boolean isAddValid(final Sample sample) {
        final Set<Amplicon> sampleAmplicons = sample.getAmplicons();
        boolean foundReadData = false;
        
        for(final ReadData rd : getReadDatas()) {
            if (!rd.areAllAmpliconsAssociatedWithSomeMuxOrNonMuxSample(sampleAmplicons)) {
                foundReadData = true;
                break;
            }
        }
        
        return foundReadData;
    }

    /**
     * Return true if the Amplicon is a valid drop-add for any of the ReadData files
     * in the ReadDataGroup.
     * @param amplicon  Amplicon to be tested for drop-add status for any Read Data file.
     * @return          True if the Amplicon is a drop add for any Read Data file, False otherwise.
     */
    public final boolean isDropAddValid(final Amplicon amplicon) {
        boolean foundReadData = false;
        
        for(final ReadData rd : getReadDatas()) {
            if (rd.isDropAddValid(amplicon)) {
                foundReadData = true;
                break;
            }
        }
        
        return foundReadData;
    }
    
    /**
     * Return true if the Mux is not yet associated with some Read Data in the ReadDataGroup.
     * @param mux   Mux to be tested
     * @return      True if the Mux could be added to any Read Datas in the ReadDataGroup.
     */
    public final boolean isAddValid(final Mux mux) {
        boolean foundReadData = false;
        
        for(final ReadData rd : getReadDatas()) {
            if (!rd.isAssociated(mux)) {
                foundReadData = true;
                break;
            }
        }
        
        return foundReadData;
    }
    
    public final void add(final Sample sample) {
        // By default already associated Amplicons are not skipped.
        add(sample, false);
    }
    
    /**
     * Add a Sample to the ReadDataGroup, creating (Sample,Amplicon) associations
     * with all Read Datas included in the ReadDataGroup.
     * @param sample    Sample to be added if valid.
     * @param skipAssociatedAmplicons    Passed on to each Read Data when adding the Sample.
     */
    public final void add(final Sample sample, final boolean skipAssociatedAmplicons) {
        for(final ReadData rd : getReadDatas()) {
            rd.add(sample, skipAssociatedAmplicons);
        }
    }
    
    /**
     * Only Read Datas for which the Mux add is valid receive it; the others are left unchanged.
     */
    public final void add(final Mux mux) {
        for(final ReadData rd : getReadDatas()) {
            if (rd.isAddValid(mux)) {
                rd.add(mux);
            }
        }
    }
    
    public final void add(final Amplicon amplicon) {
        for(final ReadData rd : getReadDatas()) {
            rd.add(amplicon);
        }
    }
    
    @Override
    public final String getNameBasis() {
        // The name basis comes from the class resource bundle.
        return RESOURCES.getString("PDR_READDATAGROUP_NAMEBASIS");
    }

    /**
     * Set the SequenceBlueprint for all of the ReadDatas in the ReadDataGroup.
     * @param sequenceBlueprint SequenceBlueprint to be set for all ReadDatas.
     */
    public final void setSequenceBlueprint(final SequenceBlueprint sequenceBlueprint) {
        for(final ReadData rd : getReadDatas()) {
            rd.setSequenceBlueprint(sequenceBlueprint);
        }
    }
}
