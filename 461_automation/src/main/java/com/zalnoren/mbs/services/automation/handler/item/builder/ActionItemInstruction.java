package com.zalnoren.mbs.services.automation.handler.item.builder;

import com.zalnoren.mbs.services.automation.handler.item.ItemConstants;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Declared ConsumerType and package private, so only builders in this package extend it and add
 * the action-only setters.
 */
@ConsumerType
abstract class ActionItemInstruction<T extends ActionItemInstruction<T>>
      extends ItemInstruction<T> {

  /**
   * requiredIDs lists the argument keys the built action must have, for example 'propertyName' and
   * 'value' for the set action.
   */
  protected ActionItemInstruction(final String id,
                                  final String handlerUID,
                                  final String... requiredIDs) {
    super(id, handlerUID, requiredIDs);
  }


  /**
   * Defines the 'uid' argument as output of another instruction instance.
   */
  public T uidAsInstruction(final String outputRef,
                            final String... references) {
    return instruction(ItemConstants.ITEM_UID,
                           outputRef,
                           references);
  }// uidAsInstruction

  /**
   * Defines the 'name' argument as output of another instruction instance.
   */
  public T nameAsInstruction(final String outputRef,
                             final String... references) {
    // Triggers do not get this method; only action builders can take the item name from another
    // instruction's output.
    return instruction(ItemConstants.ITEM_NAME,
                           outputRef,
                           references);
  }// nameAsInstruction

  /**
   * Defines the 'objectClass' argument as output of another instruction instance.
   */
  public T objectClassAsInstruction(final String outputRef,
                                    final String... references) {
    // The reference replaces any constant or variable binding already set for 'objectClass'.
    return instruction(ItemConstants.ITEM_OBJECT_CLASS,
                           outputRef,
                           references);
  }// objectClassAsInstruction

  /**
   * Defines the 'tags' argument as output of another instruction instance.
   */
  public T tagsAsInstruction(final String outputRef,
                             final String... references) {
    // Unlike tags(), an empty reference is not turned into null here; it goes to the base class as
    // given.
    return instruction(ItemConstants.ITEM_TAGS,
                           outputRef,
                           references);
  }// tagsAsInstruction

  /**
   * Defines the 'attributes' argument as output of another instruction instance.
   */
  public T attributesAsInstruction(final String outputRef,
                                   final String... references) {
    // This is the only output-reference form of the attributes argument; the constant form lives
    // in ItemInstruction.
    return instruction(ItemConstants.ITEM_ATTRIBUTES,
                           outputRef,
                           references);
  }// attributesAsInstruction
  

}
