/*
 * Holds the computation settings the user edits, plus the derived Valid, Computing and Available
 * flags, as a ChangeModel keyed by Property. Every setter routes through the inherited changer
 * under its Property. setValid and setComputing then recompute Available as valid and not
 * computing, keeping that rule in one place. Defaults come from ComputationParameters, and the
 * speed choices run from 0 to the processor count.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.ChangeModel;
import com.melsato.amplicons.project.ComputationParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the computation parameter inputs.
 */
public class ComputationParametersModel extends ChangeModel<ComputationParametersModel.Property>
{
   /**
    * Each constant names the property a setter reports through changer; the validator also uses
    * these names as error keys.
    */
   static public enum Property 
   {
      Speed, 
      Speeds,
      DirectionalSupport,
      NmerThresholding, 
      MinimumReadCount, 
      MinimumReadPercentage, 
      Valid,
      Computing,
      Available
   };
   
   
   private final List<Integer> speeds;
   /**
    * Not set in the constructor, so it starts at 0 until setSpeed or resetToDefaults runs.
    */
   private int speed;
   
   private ComputationParameters.ConsensusVariantDirectionalSupport directionalSupport;
   private ComputationParameters.NMerThresholding nmerThresholding;
   private int minimumReadCount;
   private double minimumReadPercentage;
   private boolean valid;
   private boolean computing;
   private boolean available;
   
   public ComputationParametersModel()
   {
      super();

      this.directionalSupport = ComputationParameters.getDefaultSupportDirection();
      this.nmerThresholding = ComputationParameters.getDefaultNMerThresholding();
      this.minimumReadCount = ComputationParameters.getDefaultMinReadCount();
      this.minimumReadPercentage = ComputationParameters.getDefaultMinReadPercentage();
      this.valid = true;
      this.computing = false;
      this.available = true;
      // Assigned directly rather than through setAvailable, so construction reports no change;
      // with valid true and computing false, it is true.
      available = availableRule();
      
      // One entry per speed from 0 to the processor count inclusive; 8 processors give the 9
      // values 0 through 8.
      speeds = new ArrayList<Integer>(getFastestSpeed() + 1);
      
      for (int speed = 0; speed <= getFastestSpeed(); speed++)
      {
         speeds.add(speed);
      }
   }
   
   public static int getFastestSpeed()
   {
      return Runtime.getRuntime().availableProcessors();
   }
   
   /**
    * Resets only the editable settings; Valid, Computing and Available are left as they are.
    */
   public void resetToDefaults()
   {
      setSpeed(ComputationParameters.getDefaultNumCPUs());
      setMinimumReadCount(ComputationParameters.getDefaultMinReadCount());
      setNmerThresholding(ComputationParameters.getDefaultNMerThresholding());
      setMinimumReadPercentage(ComputationParameters.getDefaultMinReadPercentage());
      setDirectionalSupport(ComputationParameters.getDefaultSupportDirection());
   }
   
   
   public List<Integer> getSpeeds()
   {
      return Collections.unmodifiableList(speeds);
   }
   
   public int getSpeed()
   {
      return speed;
   }
   
   public void setSpeed(int speed)
   {
      // The range check runs only with assertions enabled.
      assert speed >= 0 && speed <= getFastestSpeed();
      changer.change(Property.Speed, speed);
   }
   
   public ComputationParameters.ConsensusVariantDirectionalSupport getDirectionalSupport()
   {
      return directionalSupport;
   }
   
   
   public void setDirectionalSupport(ComputationParameters.ConsensusVariantDirectionalSupport variantReadSupport)
   {
      changer.change(Property.DirectionalSupport, variantReadSupport);
   }


   public ComputationParameters.NMerThresholding getNmerThresholding()
   {
      return nmerThresholding;
   }


   public void setNmerThresholding(ComputationParameters.NMerThresholding nmerDetection)
   {
      changer.change(Property.NmerThresholding, nmerDetection);
   }


   public int getMinimumReadCount()
   {
      return minimumReadCount;
   }


   public void setMinimumReadCount(int minimumReadsPerConsensus)
   {
      changer.change(Property.MinimumReadCount, minimumReadsPerConsensus); 
   }


   public double getMinimumReadPercentage()
   {
      return minimumReadPercentage;
   }


   public void setMinimumReadPercentage(double minimumPercentage)
   {
      changer.change(Property.MinimumReadPercentage, minimumPercentage);
   }
   
   public boolean isValid()
   {
      return valid;
   }

   public void setValid(boolean valid)
   {
      // Available is recomputed after the change so the rule is evaluated with Valid already
      // updated; setComputing does the same for Computing.
      changer.change(Property.Valid, valid);
      setAvailable(availableRule());
   }

   public boolean isComputing()
   {
      return computing;
   }

   public void setComputing(boolean computing)
   {
      changer.change(Property.Computing, computing);
      setAvailable(availableRule());
   }


   public boolean isAvailable()
   {
      return available;
   }

   public void setAvailable(boolean available)
   {
      changer.change(Property.Available, available);
   }

   /**
    * Available is false whenever the inputs are invalid or a computation is running.
    */
   private boolean availableRule()
   {
      return valid && !computing;
   }
   
}
