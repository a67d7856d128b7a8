package com.zalnoren.mbs.impl.services.da.internal.devices;

/**
 * Describes one adapter operation; arguments and restrictions are bit flags combined with OR.
 */
public interface AdapterOperationInfoInternal
{
  /**
   * Argument flags are distinct bits, so getArguments and getDefaultArguments can hold several at
   * once.
   */
  int NO_ARGUMENTS = 0;
  int ARGUMENT_REMOVE_RESET = 0x0001;
  int ARGUMENT_REMOVE_FORCE = 0x0002;
  int ARGUMENT_REMOVE_POSTPONE = 0x0004;
  int ARGUMENT_ADD_WITHOUT_FUNCTIONAL_ITEM_OBJECT_CLASSES = 0x0008;
  
  /**
   * Restriction flags share the same bit values as argument flags but form a separate set.
   */
  int NO_RESTRICTIONS = 0;
  /**
   * Applies only if the operation internal performs a remove operation.
   *
   * @see AdapterOperationInternal#OPERATION_REMOVE
   */
  int RESTRICTION_REMOVE_PARENT = 0x0001;
  
  AdapterOperationInternal getOperation();
  
  /**
   * Returns all arguments which this operation internal supports.
   *
   * @return an OR of the arguments.
   */
  int getArguments();
  
  /**
   * 
   * @return the defaultArguments
   */
  int getDefaultArguments();

  int getRestrictions();

}
