/*
 * Checks the edited parameters and records the outcome back on the model. A read count below 1, or
 * a percentage outside 0 to 100, adds an error keyed by the property name, with text taken from
 * this class's resources and formatted with that name.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.amplicons.view.computation.ComputationParametersModel.Property;
import com.melsato.ui.PropertyValidationSupportExtendable;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

/**
 * Validates computation parameter settings.
 *
 */
public class ComputationParametersValidator implements Validator<ComputationParametersModel>
{
   // resources for text keyed by this class.
   private final Resources resources = ResourceFactory.get(getClass());

   
   public ValidationResult validate(ComputationParametersModel model)
   {
      PropertyValidationSupportExtendable support;
      support = new PropertyValidationSupportExtendable(model, ComputationParametersModel.class.getName());
      
      if (model.getMinimumReadCount() < 1)
      {
         support.addError(Property.MinimumReadCount.name(),  
               String.format(
                     resources.getString("compute.minimum.read.count.validation"), 
                     Property.MinimumReadCount.name()));
      }
      
      if (model.getMinimumReadPercentage() < 0)
      {
         support.addError(Property.MinimumReadPercentage.name(),  
               String.format(
                     resources.getString("compute.minimum.read.percentage.under.validation"), 
                     Property.MinimumReadPercentage.name()));
      }
      
      if (model.getMinimumReadPercentage() > 100)
      {
         // 100 itself passes; 100.5 fails here and -0.1 fails the check above, so at most one
         // percentage error is added.
         support.addError(Property.MinimumReadPercentage.name(),  
               String.format(
                     resources.getString("compute.minimum.read.percentage.over.validation"), 
                     Property.MinimumReadPercentage.name()));
      }
      
      // Side effect: marking the model valid or invalid also recomputes its Available flag through
      // setValid.
      model.setValid(!support.getResult().hasErrors());
      
      return support.getResult();
   }
}
