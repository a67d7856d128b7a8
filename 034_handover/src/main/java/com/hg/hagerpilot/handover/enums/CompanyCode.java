package com.hg.hagerpilot.handover.enums;

/**
 * The Enum Company Code.
 */
public enum CompanyCode {
    /** Atral. */
    ATRAL("Atral"),
    /** Berker. */
    BERKER("Berker"),
    /** Efen. */
    EFEN("Efen"),
    /** Elcom. */
    ELCOM("Elcom"),
    /** Welvera. */
    WELVERA("Welvera"),
    /** Weber. */
    WEBER("Weber"),
    /** Hagerforum.*/
    HAGERFORUM("Hagerforum"),
    /** Iboco.*/
    IBOCO("Iboco"),
    /** Bocchiotti. */
    BOCCHIOTTI("Bocchiotti"),
    /** Diagral. */
    DIAGRAL("Diagral");
    
    /** The label. */
    private String label;
    
    /**
    * Instantiates a new company code.
    * @param label the label of code
    */
   CompanyCode(final String label) {
       // The label is the mixed-case display form. Use getLabel, not name(), where that form is
       // expected, since name() gives the upper-case constant.
       this.label = label;
   }
   
   /**
    * Gets the label.
    *
    * @return the label
    */
   public String getLabel() {
       // This is never null, because every constant passes a literal.
       return label;
   }
}
