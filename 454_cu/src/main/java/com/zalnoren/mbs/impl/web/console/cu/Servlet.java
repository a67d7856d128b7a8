/*
 * Serves the JSON data and actions behind the control unit console page. GET requests with mode
 * list or details build a JSON object from the control unit admin and the metadata manager and
 * write it as a JavaScript assignment to units. POST requests check their parameters, convert the
 * numbered argument parameters into typed values with Utils.convert, pass the action to the
 * control unit admin according to its name, and write the outcome and any error messages as an
 * assignment to invoke. Both services are fetched through the activator on every request, so
 * either may be absent when the activator has dropped it.
 */
package com.zalnoren.mbs.impl.web.console.cu;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnetra.services.cu.ControlConstants;
import org.welnetra.services.cu.ControlUnitAdmin;
import org.welnetra.services.metatype.MetaDataManager;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public class Servlet extends HttpServlet implements ControlConstants {

    /**
     * Source of the services; the activator passes itself in when it creates the servlet.
     */
    private Activator serviceManager;

    Servlet(Activator serviceManager) {
        this.serviceManager = serviceManager;
    }

    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // The body is a script fragment such as units = {...}, not bare JSON.
        response.setContentType("text/javascript");

        final String mode = request.getParameter("mode");
        final String type = request.getParameter("type");
        final String id = request.getParameter("id");

        JSONObject jo = null;
        // A missing or unknown mode, or details without type and id, leaves jo null, and the
        // response body stays empty.
        if (mode != null) {
            if ("list".equals(mode)) {
                jo = getCuList();
            } else if ("details".equals(mode) && type != null && id != null) {
                jo = getCuDetails(type.trim(), id.trim());
            }
        }
        if (jo != null) {
            response.getWriter().print("units = " + jo);
            response.flushBuffer();
        }
    }

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        final String action = request.getParameter("action");
        final String count  = request.getParameter("count");
        final String type   = request.getParameter("type"); // CU type
        final String id     = request.getParameter("id");   // CU ID
        ControlUnitAdmin controlUnitAdmin = serviceManager.getControlUnitAdmin();
        // Each failure is collected here as a message, and the response always carries this array
        // under errors.
        JSONArray errors = new JSONArray();

        JSONObject result = new JSONObject();
        try {
            result.put("errors", errors);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (controlUnitAdmin == null) {
            errors.put("ControlUnitAdmin service is missing");
        }
        if (type == null) {
            errors.put("Missing parameter 'type'");
        }
        if (id == null) {
            errors.put("Missing parameter 'id'");
        }
        if (action == null) {
            errors.put("Missing parameter 'action'");
        }
        if (count == null) {
            errors.put("Missing parameter 'count'");
        }

        Object input = null;
        // Arguments arrive as numbered triples: a<i> holds the text, c<i> the cardinality and t<i>
        // the type code for Utils.convert. With count 2 the parameters a0, c0, t0, a1, c1 and t1
        // are read into an array; count 1 gives a single value instead of an array, and count 0 or
        // less leaves input null.
        if (errors.length() == 0) {
            // Collect
            int argc = Integer.parseInt(count);
            try {
                if (argc == 1) {
                    int maxCard = Integer.parseInt(request.getParameter("c0"));
                    int type2 = Integer.parseInt(request.getParameter("t0"));
                    input = Utils.convert(request.getParameter("a0"), maxCard, type2);
                } else if (argc > 1) {
                    // A count larger than the number of request parameters is rejected before the
                    // array is allocated.
                    if (argc > request.getParameterMap().size()) {
                        throw new IllegalArgumentException("Invalid parameter 'count': " + count);
                    }
                    input = new Object[argc];
                    for (int i = 0; i < argc; i++) {
                        int maxCard = Integer.parseInt(request.getParameter("c" + i));
                        int type2 = Integer.parseInt(request.getParameter("t" + i));
                        ((Object[]) input)[i] = Utils.convert(request
                                .getParameter("a" + i), maxCard, type2);
                    }
                }
            } catch (Throwable t) {
                // Conversion errors are added to errors, which causes the action below to be
                // skipped.
                errors.put(t.getMessage());
            }
        }

        if (errors.length() == 0 && controlUnitAdmin != null && action != null) {
            try {
                Object output = null;
                // The action name picks the call: names starting with $create. create a unit,
                // $destroy removes the unit given by id, names starting with $find. search, and
                // any other name is invoked as an action on that unit.
                if (action.startsWith("$create.")) {
                    output = controlUnitAdmin.createControlUnit(type, action, input);
                } else if (action.equals("$destroy")) {
                    controlUnitAdmin.destroyControlUnit(type, id);
                } else if (action.startsWith("$find.")) {
                    // The found ids are put into the result.
                    output = controlUnitAdmin.findControlUnits(type, action, input);
                } else {
                    output = controlUnitAdmin.invokeAction(type, id, action, input);
                }
                if (output != null) {
                    // The output is sent as text, with arrays and vectors written element by
                    // element.
                    result.put("result", Utils.toString(output));
                }

            } catch (Throwable ex) {
                errors.put(ex.getMessage());
            }
        }
        // Print the result
        response.setContentType("text/javascript");
        response.getWriter().print("invoke = " + result);    // JS object notation
        response.flushBuffer();

    }

    /**
     * Composes JSON object with the control units of every type.
     */
    private final JSONObject getCuList() {
        // Gives, for each control unit type, its summary definition with the ids of existing
        // units. Types with no units or no definition are left out, and an exception for one type
        // is printed and that type skipped.
        final ControlUnitAdmin controlUnitAdmin = serviceManager.getControlUnitAdmin();
        final String[] cuTypes = controlUnitAdmin.getControlUnitTypes();
        final JSONObject jo = new JSONObject();
        for (int i = 0; cuTypes != null && i < cuTypes.length; i++) {
            String cut = cuTypes[i];
            String[] cuids = null;
            JSONObject ocdJO = null;
            try {
                cuids = controlUnitAdmin.findControlUnits(cut, null, null);
                ocdJO = getOCD(cut, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ocdJO != null && cuids != null && cuids.length > 0) {
                // Append CU IDs
                final JSONArray cu_ids = new JSONArray();
                for (int j = 0; j < cuids.length; j++) {
                    cu_ids.put(cuids[j]);
                }
                try {
                    ocdJO.put("cu_ids", cu_ids);
                    jo.put(cut, ocdJO);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jo;
    }

    /**
     * Composes JSON object with the details of a control unit.
     * 
     * @param cut
     * @param cui
     * @throws IOException
     */
    private final JSONObject getCuDetails(String cut, String cui) throws IOException {
        // Builds the full definition for one type and adds the unit id and, for each required
        // attribute, its current value.
        final JSONObject ocdJO = getOCD(cut, true);

        try {
            // Append cu_id
            if (ocdJO != null) {
                ocdJO.put("cu_id", cui);
                // Append values
                ControlUnitAdmin controlUnitAdmin = serviceManager.getControlUnitAdmin();
                // Only required attributes get values; optional, in and out attributes are sent
                // without them.
                JSONArray attrs = (JSONArray) ocdJO.get("attributes_required");
                for (int i = 0; controlUnitAdmin != null && attrs != null && i < attrs.length(); i++) {
                    JSONObject attrJO = (JSONObject) attrs.get(i);
                    Object value = null;
                    try {
                        value = controlUnitAdmin.queryStateVariable(cut, cui, (String) attrJO.get("id"));
                    } catch (Throwable t) {
                        // A failed query is shown as the value text, so one attribute cannot stop
                        // the others from being filled.
                        value = "Error retrieving value: " + t.getMessage();
                    }
                    attrJO.put("value", Utils.toString(value));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ocdJO;
    }

    /**
     * Returns null when there is no provider or no definition for the type id; any exception
     * inside is rethrown as an IOException carrying its message.
     */
    private final JSONObject getOCD(String cut, boolean isFull) throws IOException {
        final MetaDataManager metaDataManager = serviceManager.getMetaDataManager();

        try {
            MetaTypeProvider mtp = metaDataManager.getAggregatedMetaTypeProvider(cut);
            if (mtp == null) {
                return null;
            }
            final ObjectClassDefinition ocd = mtp.getObjectClassDefinition(cut, null);
            if (ocd == null) {
                return null;
            }
            return Serializer.serialize(null, ocd, isFull);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

}
