package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

import com.lornevex.dds.infrastructure.Copyable;
import com.lornevex.dds.util.LoanableSequence;
import com.lornevex.dds.util.Sequence;

import java.util.Collection;

/**
 * Sequence of EndpointConfiguration samples; the loanable base lets the middleware lend its own
 * buffers on read.
 */
public final class EndpointConfigurationSeq extends LoanableSequence implements Copyable {

    transient Sequence _loanedInfoSequence = null;

    public EndpointConfigurationSeq() {
        super(EndpointConfiguration.class);
    }

    public EndpointConfigurationSeq(int initialMaximum) {
        super(EndpointConfiguration.class,initialMaximum);
    }

    public EndpointConfigurationSeq(Collection elements) {
        super(EndpointConfiguration.class,elements);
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

        // Grow capacity first so the adds below never exceed the maximum.
        if (typedDst.getMaximum() < srcSize) {
            typedDst.setMaximum(srcSize);
        }

        // Shrinking before copying leaves only the overlapping prefix plus the appended tail to
        // handle. Example: 5 existing and 3 source leaves indices 0 to 2.
        if (srcSize < origSize) {
            typedDst.removeRange(srcSize, origSize);
        }

        for(int i = 0; i < origSize && i < srcSize; ++i) {
            if (typedSrc.get(i) == null) {
                typedDst.set(i, null);
            } else {
                // Existing elements are reused, and an empty slot gets a fresh object so copy_from
                // has a target.
                if (typedDst.get(i) == null) {
                    typedDst.set(i, 
                    EndpointConfiguration.create());
                }
                typedDst.set(i,
                ((Copyable)typedDst.get(i)).copy_from(typedSrc.get(i)));
            }        
        }

        // Appends the source elements past the old size; null source elements stay null rather
        // than becoming empty samples.
        for(int i = origSize; i < srcSize; ++i) {
            if (typedSrc.get(i) == null) {
                typedDst.add(null);

            } else {
                typedDst.add(
                EndpointConfiguration.create());
                typedDst.set(i,
                ((Copyable)typedDst.get(i)).copy_from(typedSrc.get(i)));
            }
        }

        return this;
    }

}
