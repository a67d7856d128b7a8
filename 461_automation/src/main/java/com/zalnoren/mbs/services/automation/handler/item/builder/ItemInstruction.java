package com.zalnoren.mbs.services.automation.handler.item.builder;

import com.zalnoren.mbs.services.automation.handler.core.builder.AbstractInstruction;
import com.zalnoren.mbs.services.automation.handler.item.ItemConstants;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Shared base for both the item triggers and the item actions; it holds the item selectors (uid,
 * name, objectClass, tags, attributes) and their outputs.
 */
@ConsumerType
abstract class ItemInstruction <T extends ItemInstruction<T>>
      extends AbstractInstruction<T> {

   /**
    * Subclasses pass their own handler UID and required keys; none of the selector keys declared
    * here are required.
    */
   protected ItemInstruction(final String id,
                             final String handlerUID,
                             final String... requiredIDs) {
      // Validation of id, handlerUID and requiredIDs is left to AbstractInstruction.
      super(id, handlerUID, requiredIDs);
   }// ItemInstruction

   /** <p> Defines the uid of the item the instruction is about
    *   to be executed on by the {@link #build() instruction object instance}s
    *   of the handler built by this API builder as its currently configured
    *   constant value. </p>
    * 
    *   @param uid                    the uid of the item
    *          
    *   @return   This builder, with the 'uid' constant argument value set for the
    *             {@link #build() instruction object instance} built by
    *             this Fluent API builder as a constant String value. </p>
    *                        
    *  @throws  InvalidArgumentException     On any invalid argument encountered
    *                                        (e.g. a non-String 'uid' argument).
    *          
    *  @see     ItemConstants#ITEM_UID </p>
    */
   public T uid(final String uid) {
      // Unlike the required-argument setters, a null uid is not rejected here; it is passed to the
      // base class.
      return constant(ItemConstants.ITEM_UID, uid);
   }// uid

   /** <p> Defines the uid of the item on which the operation or property
    *      is about to be executed (or get/set depending on the type of the
    *      handler that will execute this instruction) by the {@link #build() instruction
    *      object instance}s of the handler built by this API builder as output
    *      of a variable instruction instance. </p>
    * 
    *   @param    variableId                  a reference string of the variable instruction
    *                                         to be used as a source value for the
    *                                         'uid' argument of the {@link #build()}
    *                                         instruction object instances built
    *                                         by this Fluent API builder.
    *   @return   This builder. </p>
    * 
    *   @see     ItemConstants#ITEM_UID </p>
    */
   public T uidAsVariable(final String variableId) {
      // Replaces any constant uid set earlier on this builder.
      return variable(ItemConstants.ITEM_UID, variableId);
   }// uidAsVariable
   
   /** <p> Defines the name of the item on which the instruction is about
    *      to be executed by the {@link #build() instruction object instance}s
    *      of the handler built by this API builder as its currently configured
    *      constant value. </p>
    * 
    *   @param name                    the name of the item
    *          
    *   @return   This builder, with the 'name' constant argument value set for the
    *             {@link #build() instruction object instance} built by
    *             this Fluent API builder as a constant String value. </p>
    *                        
    *  @throws  InvalidArgumentException     On any invalid argument encountered
    *                                        (e.g. a non-String 'name' argument).
    *          
    *  @see     ItemConstants#ITEM_NAME </p>
    */
   public T name(final String name) {
      // A null name is not rejected here; it is passed to the base class.
      return constant(ItemConstants.ITEM_NAME, name);
   }// name


   /**
    *   @param    variableId                  a reference string of the variable instruction
    *                                         to be used as a source value for the
    *                                         'name' argument of the {@link #build()}
    *                                         instruction object instances built
    *                                         by this Fluent API builder.
    *   @return   This builder. </p>
    * 
    *   @see     ItemConstants#ITEM_NAME </p>
    */
   public T nameAsVariable(final String variableId) {
      // Replaces any constant name set earlier on this builder.
      return variable(ItemConstants.ITEM_NAME, variableId);
   }// nameAsVariable

   /** <p> Defines the object class of the item the instruction is about
    *      to be executed on by the {@link #build() instruction
    *      object instance}s of the handler built by this API builder as its
    *      currently configured constant value. </p>
    * 
    *      @param objectClass             the object class of the item
    *          
    *      @return   This builder, with the 'objectClass' constant argument value set for the
    *                {@link #build() instruction object instance} built by
    *                this Fluent API builder as a constant String value. </p>
    *                        
    *     @throws  InvalidArgumentException     On any invalid argument encountered
    *                                        (e.g. a non-String 'objectClass' argument).
    *          
    *      @see     ItemConstants#ITEM_OBJECT_CLASS </p>
    */
   public T objectClass(final String objectClass) {
      // A null object class is not rejected here; it is passed to the base class.
      return constant(ItemConstants.ITEM_OBJECT_CLASS, objectClass);
   }// objectClass

   /**
    *   @param variableId                  a reference string of the variable instruction
    *                                                  to be used as a source value for the
    *                                                  'objectClass' argument of the {@link #build()}
    *                                                  instruction object instances built
    *                                                   by this Fluent API builder.
    *   @return   This builder. </p>
    * 
    *   @see     ItemConstants#ITEM_OBJECT_CLASS </p>
    */
   public T objectClassAsVariable(final String variableId) {
      // Replaces any constant objectClass set earlier on this builder.
      return variable(ItemConstants.ITEM_OBJECT_CLASS, variableId);
   }// objectClassAsVariable

   /** <p> Defines the tags of the item the instruction is about
    *      to be executed on by the {@link #build() instruction
    *      object instance}s of the handler built by this API builder as its
    *      currently configured constant value. A null or empty array sets
    *      the 'tags' constant to null. </p>
    * 
    *      @param tags                    the tags of the item
    *          
    *      @return   This builder, with the 'tags' constant argument value set for the
    *                {@link #build() instruction object instance} built by
    *                this Fluent API builder. </p>
    *          
    *      @see     ItemConstants#ITEM_TAGS </p>
    */
   public T tags(final String... tags) {
      // Null and zero-length arrays are handled the same, so tags() with no values clears the
      // constant instead of storing an empty array.
      if ((tags == null) || (0 == tags.length)) {
         // Stores null instead of an empty array.
         return constant(ItemConstants.ITEM_TAGS, null);
      }

      // Unlike attributes(), the array is stored without the extra flag.
      return constant(ItemConstants.ITEM_TAGS, tags);
   }// tags


   /**
    *   @param variableId                  a reference string of the variable instruction
    *                                                  to be used as a source value for the
    *                                                  'tags' argument of the {@link #build()}
    *                                                  instruction object instances built
    *                                                   by this Fluent API builder.
    *   @return   This builder. </p>
    * 
    *   @see     ItemConstants#ITEM_TAGS </p>
    */
   public T tagsAsVariable(final String variableId) {
      // Replaces any constant tags set earlier on this builder.
      return variable(ItemConstants.ITEM_TAGS, variableId);
   }// tagsAsVariable

   /** <p> Defines the attributes mapping the item is about to publish </p>
    * 
    *    @param attributes                  attributes map
    *                                                                          
    *   @return   This builder, with the 'attributes' constant argument value set for the
    *             {@link #build() instruction object instance} built by
    *             this Fluent API builder. </p>
    *          
    *   @see     ItemConstants#ITEM_ATTRIBUTES </p>
    */
   public T attributes(final Map<String, ?> attributes) {
      // Unlike tags(), a null or empty map is passed through as given, with the flag set to true.
      return constant(ItemConstants.ITEM_ATTRIBUTES, attributes, true);
   }// attributes

   /**
    *   @param variableId                  a reference string of the variable instruction
    *                                                  to be used as a source value for the
    *                                                  'attributes' argument of the {@link #build()}
    *                                                  instruction object instances built
    *                                                   by this Fluent API builder.
    *   @return   This builder. </p>
    * 
    *   @see     ItemConstants#ITEM_ATTRIBUTES </p>
    */
   public T attributesAsVariable(final String variableId) {
      // Replaces any constant attributes set earlier on this builder.
      return variable(ItemConstants.ITEM_ATTRIBUTES, variableId);
   }// attributesAsVariable



   /** <p> Returns the reference String for the 'uid' static output corresponding
    *      to the {@link #build() instruction object instances} built by this Fluent
    *      API instruction builder. </p>
    *      
    *  @return  The reference String for the 'uid' static output of the corresponding
    *           {@link #build() instruction object instances} built by this
    *           builder. The reference value can be later used as part of the arguments
    *           assignments carried by the remaining builders of this Fluent API
    *           subbuilder chain or once a 'yield statement' is piped to the this
    *           ('last') builder.  </p>
    *          
    *  @see     ItemConstants#ITEM_UID </p>
    */
   public String uidOutput() {
      // These item outputs are offered to triggers and actions alike, because the methods are
      // declared on the shared base.
      return outputRef(ItemConstants.ITEM_UID);
   }// uidOutput

   /** <p> Returns the reference String for the 'name' static output corresponding
    *      to the {@link #build() instruction object instances} built by this Fluent
    *      API instruction builder. </p>
    *      
    *  @return  The reference String for the 'name' static output of the corresponding
    *           {@link #build() instruction object instances} built by this
    *           builder. The reference value can be later used as part of the arguments
    *           assignments carried by the remaining builders of this Fluent API
    *           subbuilder chain or once a 'yield statement' is piped to the this
    *           ('last') builder.  </p>
    *          
    *  @see     ItemConstants#ITEM_NAME </p>
    */
   public String nameOutput() {
      // The key is fixed, so the reference depends only on this builder's id.
      return outputRef(ItemConstants.ITEM_NAME);
   }// nameOutput

   /** <p> Returns the reference String for the 'objectClass' static output corresponding
    *      to the {@link #build() instruction object instances} built by this Fluent
    *      API instruction builder. </p>
    *      
    *  @return  The reference String for the 'objectClass' static output of the corresponding
    *           {@link #build() instruction object instances} built by this
    *           builder. The reference value can be later used as part of the arguments
    *           assignments carried by the remaining builders of this Fluent API
    *           subbuilder chain or once a 'yield statement' is piped to the this
    *           ('last') builder.  </p>
    *          
    *  @see     ItemConstants#ITEM_OBJECT_CLASS </p>
    */
   public String objectClassOutput() {
      // The key is fixed, so the reference depends only on this builder's id.
      return outputRef(ItemConstants.ITEM_OBJECT_CLASS);
   }// objectClassOutput()

   /** <p> Returns the reference String for the 'tags' static output corresponding
    *      to the {@link #build() instruction object instances} built by this Fluent
    *      API instruction builder. </p>
    *      
    *  @return  The reference String for the 'tags' static output of the corresponding
    *           {@link #build() instruction object instances} built by this
    *           builder. The reference value can be later used as part of the arguments
    *           assignments carried by the remaining builders of this Fluent API
    *           subbuilder chain or once a 'yield statement' is piped to the this
    *           ('last') builder.  </p>
    *          
    *  @see     ItemConstants#ITEM_TAGS </p>
    */
   public String tagsOutput() {
      // The key is fixed, so the reference depends only on this builder's id.
      return outputRef(ItemConstants.ITEM_TAGS);
   }// tagsOutput()

   /** <p> Returns the reference String for the 'attributes' static output corresponding
    *      to the {@link #build() instruction object instances} built by this Fluent
    *      API instruction builder. </p>
    *      
    *  @return  The reference String for the 'attributes' static output of the corresponding
    *           {@link #build() instruction object instances} built by this
    *           builder. The reference value can be later used as part of the arguments
    *           assignments carried by the remaining builders of this Fluent API
    *           subbuilder chain or once a 'yield statement' is piped to the this
    *           ('last') builder.  </p>
    *          
    *  @see     ItemConstants#ITEM_ATTRIBUTES </p>
    */
   public String attributesOutput() {
      // The key is fixed, so the reference depends only on this builder's id.
      return outputRef(ItemConstants.ITEM_ATTRIBUTES);
   }// attributesOutput()
  
}// ItemInstruction
