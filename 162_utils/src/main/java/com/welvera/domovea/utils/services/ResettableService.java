package com.welvera.domovea.utils.services;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * {@link ResettableService} is a functional interface that exposes one method to
 * reset all datas.
 *
 */
@Item
@Name(value = "Resettable service")
@Description(value = "Service which can reset all datas")
@Version("1.0.0")
public interface ResettableService {

    /**
     * This method reset whole datas for service implementing this interface.
     */
    public void reset();

}
