/*
 * Wraps a ComputationParametersModel for binding and keeps a validation result model current. A
 * listener added to the bean revalidates on every property change and publishes the result. Until
 * the bean first reports a change, the result model stays empty.
 */
package com.melsato.amplicons.view.computation;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Presents computation parameter settings to the user.  
 */
public class ComputationPresentationModel extends PresentationModel<ComputationParametersModel>
{
   private final ComputationParametersValidator validator;
   private final ValidationResultModel validationResultModel;
   

   /**
    * Ignores which property changed and reruns the whole validation.
    */
   private class ValidationUpdateHandler implements PropertyChangeListener 
   {
      public void propertyChange(PropertyChangeEvent evt) 
      {
         updateValidation();
      }
   }
   
   
   public ComputationPresentationModel(ComputationParametersModel bean) 
   {
      super(bean);
      validator = new ComputationParametersValidator();
      validationResultModel = new DefaultValidationResultModel();
      bean.addPropertyChangeListener(new ValidationUpdateHandler());
   }
   
   private void updateValidation() 
   {
      // The validator also updates the bean's Valid and Available flags before the result is
      // published.
      ValidationResult result = validator.validate(getBean());
      validationResultModel.setResult(result);
   }
   
   public ValidationResultModel getValidationResultModel()
   {
      return validationResultModel;
   }
}
