/*
 * Declares the admin item for Variable items: it extends the generic functional-item admin typed
 * to Variable plus ResettableService, and adds one query for a maximum variable count.
 */
package com.welvera.domovea.automation.variable.services;

import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemAdmin;
import com.welvera.domovea.utils.services.ResettableService;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Variable Admin")
@Description("Variable Admin")
@Version("1.0.0")
@SwaggerUID(value = VariableAdmin.VARIABLE_ADMIN_UID, prefixOperationId = "variableAdmin")
public interface VariableAdmin extends ExtendedFunctionalItemAdmin<Variable>, ResettableService {
    /**
     * Used as the SwaggerUID value on the interface, paired there with the variableAdmin
     * operation-id prefix.
     */
    public static final String VARIABLE_ADMIN_UID = "fim:automation:VariableAdmin";

    int getMaximumNumberVariable();
}
