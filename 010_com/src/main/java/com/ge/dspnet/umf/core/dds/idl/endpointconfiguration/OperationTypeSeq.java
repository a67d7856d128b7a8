package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

import com.lornevex.dds.infrastructure.Copyable;
import com.lornevex.dds.util.LoanableSequence;
import com.lornevex.dds.util.Sequence;

import java.util.Collection;

/**
 * Same copy rules as EndpointConfigurationSeq, with OperationType elements.
 */
public final class OperationTypeSeq extends LoanableSequence implements Copyable {

    transient Sequence _loanedInfoSequence = null;

    public OperationTypeSeq() {
        super(OperationType.class);
    }

    public OperationTypeSeq(int initialMaximum) {
        super(OperationType.class,initialMaximum);
    }

    public OperationTypeSeq(Collection elements) {
        super(OperationType.class,elements);
    }

    /**
    * This is the implementation of the <code>Copyable</code> interface.
    * This method will perform a deep copy of <code>src</code>
    * 
    * @param src The Object which contains the data to be copied.
    * @return Returns <code>this</code>.
    * @exception NullPointerException If <code>src</code> is null.
    * @exception ClassCastException If <code>src</code> is not the 
    * same type as <code>this</code>.
    * @see com.lornevex.dds.infrastructure.Copyable#copy_from(java.lang.Object)
    */
    public Object copy_from(Object src) {

        Sequence typedSrc = (Sequence) src;
        Sequence typedDst = this;

        int srcSize = typedSrc.size();
        int origSize = typedDst.size();

        // Grow capacity first so the appends in the second loop stay within the maximum.
        if (typedDst.getMaximum() < srcSize) {
            typedDst.setMaximum(srcSize);
        }

        // Drop surplus elements so the copy ends at exactly srcSize elements.
        if (srcSize < origSize) {
            typedDst.removeRange(srcSize, origSize);
        }

        for(int i = 0; i < origSize && i < srcSize; ++i) {
            if (typedSrc.get(i) == null) {
                typedDst.set(i, null);
            } else {
                // Fill empty slots before copying, because copy_from needs an existing target.
                if (typedDst.get(i) == null) {
                    typedDst.set(i, 
                    OperationType.create());
                }
                typedDst.set(i,
                ((Copyable)typedDst.get(i)).copy_from(typedSrc.get(i)));
            }        
        }

        // Appends the remaining source elements, keeping null entries as null.
        for(int i = origSize; i < srcSize; ++i) {
            if (typedSrc.get(i) == null) {
                typedDst.add(null);

            } else {
                typedDst.add(
                OperationType.create());
                typedDst.set(i,
                ((Copyable)typedDst.get(i)).copy_from(typedSrc.get(i)));
            }
        }

        return this;
    }

}
