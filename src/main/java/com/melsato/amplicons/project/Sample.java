package com.melsato.amplicons.project;

import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.EventHub;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persists("Sample")
public class Sample extends ProjectDataRecord implements PrimaryProjectDataRecord {
    private static final Log log = LogFactory.getLog(Sample.class);
    private static final Resources RESOURCES = ResourceFactory.get(Sample.class);
    
    @Persists
    private String name;
	
    @Persists
    private String annotation;

    /**
     * Example: ("Sample", null) gives "the Sample"; ("Sample", "S1") gives "Sample 'S1'".
     */
    private static String nameForConfirmation(String typeName, String name) {
        if (name == null) {
            return "the "+typeName;
        } else {
            return typeName + " '"+name+"'";
        }
    }
    
    /**
     * @param project the owning project
     */
    public Sample(AmpliconProject project) {
        // A null record id is passed on to ProjectDataRecord.
        this(project, null);
    }

    /**
     * @param project the {@link AmpliconProject} under which this entity exists.
     * @param recId The identifier for this entity.
     */
    public Sample(AmpliconProject project, String recId) {
        super(project, recId);
    }

    /**
     * @return a fresh duplicate of this Sample. Associations between Samples
     *   and other objects (MUXes, Amplicons, Variants, etc.) are *NOT* 
     *   reproduced.
     */
    @Override
    public final Sample duplicate() {
        AmpliconProject ap = getAmpliconProject();
        
        // Only the annotation and a unique name are copied. No associations are copied.
        Sample newSample = ap.makeSample();

        newSample.setAnnotation(getAnnotation());
        newSample.setName(ap.generateUniqueCopyName(this));
        
        getAmpliconProject().add(newSample);

        return newSample;
    }

    /**
     * True if this sample is associated with all amplicons of the project
     */
    @Deprecated
    @PersistsReadOnly
    private boolean allAmplicons = false;

    @Deprecated
    public final boolean isAllAmplicons() {
        return allAmplicons;
    }
    
    @Deprecated
    private void setAllAmplicons(boolean allAmplicons) {
        // The flag can no longer be set. A call only logs.
        log.error("setAllAmplicons no longer supported  " + allAmplicons);
    }

    @Override
    public final String getAnnotation() {
        return annotation;
    }

    @Override
    public final ProjectDataRecordType getType() {
        return ProjectDataRecordType.PdrSample;
    }

    public final void setAnnotation(String annotation) {
      String oldAnnotation = this.annotation;
      this.annotation = annotation;
      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
      eventHub.fireChange(
        eventHub.createChange(this, ProjectProperty.ProjectDataRecordAnnotation, oldAnnotation, annotation));

    }

    @Override
    public final String getName() {
        return name;
    }
    @Override
    public final void setName(String name) {
      String oldName = this.name;
      this.name = name;
      
      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
      eventHub.fireChange(
        eventHub.createChange(this, ProjectProperty.ProjectDataRecordName, oldName, name));
    }

    /**
     * @return an unmodifiable Set of all ReadData associated with this Sample
     */
    public final Set<ReadData> getReadDatas() {
        // A new set is built on every call by scanning every ReadData in the project, so the cost
        // grows with project size.
        Set<ReadData> sampleReadDatas = new HashSet<ReadData>();
        
        for (ReadData rd : getAmpliconProject().getReadDatas()) {
            // Only non-mux samples are matched. Samples reached through a mux are not included
            // here.
            Set<Sample> rdSamples = rd.getNonMuxSamples();             
            if (rdSamples.contains(this)) {
                sampleReadDatas.add(rd);
            }
        }
        
        return Collections.unmodifiableSet(sampleReadDatas);
    }
    
    /**
     * @return the Set of all MUX associated with this Sample
     */
    public final Set<Mux> getMuxes() {
        return getAmpliconProject().getSampleToMuxMapTuple().getMuxes(this);
    }

    /**
     * @return the number of ReadData entities associated with this sample
     */
    public final int getNumReadDatas() {
        return getReadDatas().size();
    }
    
    /**
     * @return all of the Amplicons associated with this Sample, or
     *   all amplicons of the project if this is an "all amplicons" sample
     */
    public final Set<Amplicon> getAmplicons() {
        // With the legacy flag set, every project amplicon counts as associated.
        if (isAllAmplicons()) {
            return getAmpliconProject().getAmplicons();
        } else {
            return getAmpliconProject().getSampleToSampleAmpliconTuple().getAmplicons(this);
        }
    }
    
    /**
     * @return The number of amplicons explicitly associated with this Sample.
     */
    public final int getNumAmplicons() {
        // Counts only explicit tuples. While the legacy flag is set, this can be smaller than
        // getAmplicons().size().
        return getAmpliconProject().getSampleToSampleAmpliconTuple().getNumAmplicons(this);
    }
    
    /**
     * @return The detected sample variants of this Sample.
     */
    public final Set<DetectedSampleVariantTuple> getDetectedSampleVariants() {
        return getAmpliconProject().getSampleToDetectedSampleVariant().getDetectedSampleVariants(this);
    }
    
    /**
     * @return The number of detected sample variants of this Sample.
     */
    public final int getNumDetectedSampleVariants() {
        return getAmpliconProject().getSampleToDetectedSampleVariant().getNumDetectedSampleVariants(this);
    }
    
    // Associates the amplicon with this sample through a new SampleAmpliconTuple.
    public final void add(Amplicon amplicon) {
        // Legacy "all amplicons" samples must first get explicit tuples, otherwise the new tuple
        // would be the only explicit one.
        createAllAmplicons();
        
        AmpliconProject ap = getAmpliconProject();
        SampleAmpliconTuple sa = ap.makeSampleAmpliconTuple();
        sa.setAssociation(this, amplicon);
        ap.add(sa);
    }

    public final boolean removeAssociation(Amplicon amplicon) {     
      // The legacy flag is expanded first so that there is a tuple to remove.
      createAllAmplicons();  
      
      Set<SampleAmpliconTuple> tuples = getAmpliconProject().getSampleToSampleAmpliconTuple().getSampleAmpliconTuples(this);
      boolean removed = false;
      for (SampleAmpliconTuple sa : tuples) {
        // Compared by identity. Only the first matching tuple is removed, and false means none
        // matched.
        if (sa.getAmplicon() == amplicon) {
          getAmpliconProject().remove(sa);
          removed = true;
          break;
        }
      }
      return removed;
    }

    @Deprecated
    private void createAllAmplicons() {
        if (allAmplicons) {
            // Read while the flag is still true, so this returns every project amplicon.
            Set<Amplicon> amplicons = getAmplicons();
            // Cleared before the loop. add() calls back into this method, and with the flag false
            // that call does nothing instead of recursing.
            allAmplicons = false;
            
            EventHub events = getAmpliconProject().getEventHub();
            boolean silent = events.isSilent();
            
            // Events are silenced during the bulk add, then the caller's previous silent state is
            // restored rather than set to false.
            events.setSilent(true);
            for (Amplicon amplicon : amplicons) {
                add(amplicon);
            }
            events.setSilent(silent);
        }
    }
   
    /**
     * {@inheritDoc}
     * 
     * The Sample's implementation, will include an indication that,
     * if applicable, related associations will also be removed as a consequence.
     */
    @Override
    public final String getRemovalConfirmation() {
        String name = getName();
        
        StringBuffer sb = new StringBuffer("Are you sure you want to remove ");
        if (name == null) {
            sb.append("the Sample");
        } else {
            sb.append("Sample '");
            sb.append(name);
            sb.append("'");
        }
        sb.append(" from the project?");

        // Associations of this sample that are reported to the user
        int numReadDatas = getReadDatas().size();
        // getAmplicons() also covers the legacy "all amplicons" case.
        int numAmplicons = getAmplicons().size();
        int numMuxes = getMuxes().size();

        // All messages, pluralized
        if (numReadDatas + numAmplicons + numMuxes > 0) {
            sb.append("\nThis sample is currently associated with");
            if (numAmplicons > 0) {
                sb.append(' ');
                sb.append(numAmplicons);
                sb.append(numAmplicons>1?" Amplicons":" Amplicon");
            }
            if (numMuxes > 0) {
                // Joins the clauses: "2 Amplicons, 1 Multiplexer and 3 Read Data Files", or "2
                // Amplicons and 1 Multiplexer" when there are no read data.
                if (numAmplicons > 0) {
                    if (numReadDatas > 0) sb.append(",");
                    else sb.append(" and");
                }
                sb.append(' ');
                sb.append(numMuxes);
                sb.append(numMuxes>1?" Multiplexers":" Multiplexer");
            }
            if (numReadDatas > 0) {
                if (numAmplicons+numMuxes > 0) sb.append(" and");
                sb.append(' ');
                sb.append(numReadDatas);
                sb.append(" Read Data ");
                sb.append(numReadDatas>1?"Files":"File");
            }
            sb.append(".\n");
            
            // A total over 1 means plural wording, even if each single count is 1.
            if (numReadDatas+numAmplicons+numMuxes > 1) {
                sb.append("Those associations");
            } else {
                sb.append("That association");
            }
            sb.append(" will also be removed with the sample.");
        }

        return sb.toString();
    }
    
    /**
     * {@inheritDoc}
     * 
     * In addition to the default record removal computation, 
     * this method also computes {@link #doRemoveEffectSampleAmplicon()}
     * and {@link #doRemoveEffectSampleMuxMapTuple()} for this Sample and removes them 
     * from the project as well.
     */
    @Override
    public final void doRemoveEffect() {
      // Remove SampleMuxMapTuples
      doRemoveEffectSampleMuxMapTuple();

      // Remove Sample-Amplicon association tuples
      doRemoveEffectSampleAmplicon();
    }

    private void doRemoveEffectSampleAmplicon() {
        AmpliconProject ap = getAmpliconProject();
        
        // Remove Sample-Amplicon association tuples
        Set<SampleAmpliconTuple> sampAmps = ap.getSampleToSampleAmpliconTuple().getSampleAmpliconTuples(this);
        ap.remove(sampAmps);
    }

    private void doRemoveEffectSampleMuxMapTuple() {
        AmpliconProject ap = getAmpliconProject();
        
        // Remove SampleMuxMapTuples
        Set<MuxMapTuple> sampMuxMapTuples = ap.getSampleToMuxMapTuple().getMuxMapTuples(this);
        ap.remove(sampMuxMapTuples);
    }

    /**
     * Generate a random sample. Does add the generated sample to the
     * specified project.
     * 
     * @param aProj the AmpliconProject we're generating a Sample for.
     */
    public static Sample generateRandom(AmpliconProject aProj) {
        Sample newSamp = aProj.makeSample();
        newSamp.setName("Sample"+newSamp.getRecordId());
        newSamp.setAnnotation("Sample from specimen " + newSamp.getRecordId());
        aProj.add(newSamp);
        return newSamp;
    }
	
    @Override
    public final void accept(ProjectDataRecordVisitor pdrVisitor) {
        pdrVisitor.visit(this);
    }
    
    public final boolean isAssociated(Amplicon amplicon) {
      return getAmplicons().contains(amplicon);
    }
    
    public final String getRemoveAssociationConfirmation(Amplicon amplicon) {
      String sampleName = getName();
      String ampliconName = amplicon.getName();
      
      // The resource pattern gets the two names built by nameForConfirmation as {0} and {1}.
      String sampleAmpliconConfirmation = MessageFormat.format(RESOURCES.getString("SAMPLE_REMOVE_ASSOCIATION_CONFIRMATION"), 
                nameForConfirmation("Sample", sampleName),
                nameForConfirmation("Amplicon", ampliconName));
      
      StringBuffer sb = new StringBuffer(sampleAmpliconConfirmation);
      
      Set<ReadData> readDatas = getReadDatas();
      int numReadDatas = readDatas.size();
      // Inform the user about the read data associated with this sample
      if (numReadDatas > 0) {
        // Chooses the singular or plural resource to fill the warning's second argument.
        String readDataString = numReadDatas > 1? RESOURCES.getString("READ_DATA_FILES"): RESOURCES.getString("READ_DATA_FILE"); 
        
        String contextWarning = MessageFormat.format(RESOURCES.getString("SAMPLE_REMOVE_ASSOCIATION_CONTEXT_WARNING"), 
            Integer.valueOf(numReadDatas),
            readDataString);
        
        sb.append(contextWarning);
      }
      
      // Logic: for each mux of the amplicon that includes this sample,
      //            for each read data of that mux whose amplicons include the amplicon,
      //                   collect the mux's samples and the read data
      Set<Sample> implicatedSamples = new HashSet<Sample>();
      
      Set<Mux> muxes = amplicon.getMuxes(); 
      
      Set<ReadData> implicatedReadData = new HashSet<ReadData>();
      for (Mux mux : muxes) {
        
        // Only muxes containing this sample can carry this association.
        if (!mux.getSamples().contains(this)) continue;
        for (ReadData readData : mux.getReadDatas()) {
          
          if (readData.getAmpliconsForMux(mux).contains(amplicon)) {
            // Every sample of such a mux is collected, and this sample is removed afterwards.
            implicatedSamples.addAll(mux.getSamples());
            implicatedReadData.add(readData);
          }

        }
      }
      
      // Only other samples count as implicated
      implicatedSamples.remove(this);
      
      int numImplicated = implicatedSamples.size();
      
      // Report other samples affected through shared multiplexers
      if (numImplicated > 0) {
        sb.append("\n");
        sb.append("There ");
        if (numImplicated == 1) {
          sb.append("is ");
        } else {
          sb.append("are ");
        }
        
        if (numReadDatas > 0) {
          sb.append("also ");
        }
        
        sb.append(numImplicated);
        sb.append(" other Sample");
        if (numImplicated > 1) sb.append('s');
        sb.append(" simultaneously associated with this Amplicon ");
        sb.append("in the context of ");
        // The count is of all the amplicon's muxes, not only those that contributed implicated
        // samples.
        sb.append(muxes.size());
        sb.append(" Multiplexer");
        if (muxes.size() > 1) sb.append('s');
        sb.append(" and ");
        sb.append(implicatedReadData.size());
        sb.append(" Read Data ");
        sb.append(implicatedReadData.size() > 1?"Files":"File");
        sb.append(".\n");
        
        // Plural "Those" if any one of the three counts is over 1.
        if (numImplicated > 1 || muxes.size() > 1 || implicatedReadData.size() > 1) {
          sb.append("Those associations");
        } else {
          sb.append("That association");
        }
        
        sb.append(" will also be removed with this Sample/Amplicon association.");
      }
      
      return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getNameBasis() {
        return RESOURCES.getString("PDR_SAMPLE_NAMEBASIS");
    }

}
