/*
 * Declares a functional item with two boolean operations that check the current date or time
 * against a caller-supplied value. A format enum picks which part is compared, and the operator
 * arrives as a plain string. The annotations give the item its name, description and version, and
 * put the dateTimeManager prefix on its Swagger operation IDs.
 */
package com.welvera.domovea.system.datetime.services;

import com.welvera.domovea.system.datetime.enums.DateFormat;
import com.welvera.domovea.system.datetime.enums.TimeFormat;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("DateTime Manager")
@Description("DateTime Manager")
@Version("1.0.0")
@SwaggerUID(value = DateTimeManager.DATETIME_MANAGER_UID, prefixOperationId= "dateTimeManager")
public interface DateTimeManager  extends FunctionalItem {
    /**
     * The Swagger annotation above reads this constant, so changing it changes the published UID.
     */
    String DATETIME_MANAGER_UID = "fim:system:DateTimeManager";

    /**
     * Operator and value are free strings, and the interface sets no rule for their accepted
     * forms.
     */
    @Operation
    @Description("Evaluates the current date according to parameters associated.")
    boolean evaluateDate(@Description("Date format.") DateFormat dateFormat,
                         @Description("Operator used for compare values.") String operator,
                         @Description("Value used for the comparison.") String value);

    @Operation
    @Description("Evaluates the current time according to parameters associated.")
    boolean evaluateTime(@Description("Time format.") TimeFormat timeFormat,
                         @Description("Operator used for compare values.") String operator,
                         @Description("Value used for the comparison.") String value);
}
