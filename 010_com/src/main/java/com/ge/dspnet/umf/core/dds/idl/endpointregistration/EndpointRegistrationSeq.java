package com.ge.dspnet.umf.core.dds.idl.endpointregistration;

import com.lornevex.dds.infrastructure.Copyable;
import com.lornevex.dds.util.LoanableSequence;
import com.lornevex.dds.util.Sequence;

import java.util.Collection;

/*****************************************************************************
 * EndpointRegistrationSeq
 *
 * This class implements a sequence that can be used to access and 
 * manage data of the topic EndpointRegistration
 *
 *
 *****************************************************************************/

@SuppressWarnings("unchecked")
public final class EndpointRegistrationSeq  extends LoanableSequence implements Copyable {

    //**************************************************************************
    // Constructors
    //**************************************************************************
    public EndpointRegistrationSeq() {
        // The element class is passed so the base sequence knows what type it holds.
        super(EndpointRegistration.class);
    }

    public EndpointRegistrationSeq(int initialMaximum) {
        // initialMaximum sets the starting capacity; the sequence still starts with no elements.
        super(EndpointRegistration.class, initialMaximum);
    }

    public EndpointRegistrationSeq(Collection  elements) {
        // Builds the sequence from the given elements, typed as EndpointRegistration.
        super(EndpointRegistration.class, elements);
    }


    //**************************************************************************
    // Public Methods
    //**************************************************************************
    public Object copy_from(Object src) {

        // src must be a Sequence, or the cast throws ClassCastException.
        Sequence typedSrc = (Sequence) src;
        int srcSize = typedSrc.size();
        int origSize = size();

        // Capacity grows before any add, so that copying up to srcSize elements cannot exceed the
        // maximum.
        if (getMaximum() < srcSize) {
            setMaximum(srcSize);
        }

        // if there are less elements in the source array than in this
        // instance, remove the extra elements
        if (srcSize < origSize) {
            removeRange(srcSize, origSize);
        }

        // Existing slots are reused: a null destination slot gets a new EndpointRegistration
        // first, and each element is copied with copy_from, including its nested matchCriteria.
        for (int i = 0; i < origSize && i < srcSize; i++) {
            if (typedSrc.get(i) == null) {
                set(i, null);
            } else {
                if (get(i) == null) {
                    set(i, EndpointRegistration.create());
                }
                set(i, ((Copyable)get(i)).copy_from(typedSrc.get(i)));
            }
        }

        // if there are still elements in the source array, create new 
        // elements in this instance and copyFrom those
        for (int i = origSize; i < srcSize; i++) {
            // Null source elements stay null, so positions in this sequence match positions in
            // src.
            if (typedSrc.get(i) == null) {
                add(null);
            } else {
                // add appends at index i, and the set that follows overwrites that same slot with
                // the copied element.
                add(EndpointRegistration.create());
                set(i, ((Copyable)get(i)).copy_from(typedSrc.get(i)));
            }
        }

        return this;

    }


    /* loan data to DDS */
    transient Sequence _loanedInfoSequence = null;

    
}
