/*
 * Serves an HTML page that lists the components held in RegActivator.registry and lets a user
 * narrow, sort and inspect them. Each GET or POST first updates its settings: "a=set" reads the
 * submitted form into instance fields, and "a=force" asks the channel dispatcher to push to the
 * channel. Then, if asked, it sends an event string to one session's channel. Finally it filters
 * the registry's components by id range, by type code and by non-zero change mask, sorts them, and
 * renders the control form followed by the component list. Filter, sort, session and event
 * settings live in servlet fields, so they persist between requests and are shared by every
 * request served by this servlet instance. getMaskAsString turns change masks into readable flag
 * names, and the meaning of bits from 0x800 upward depends on the component's type.
 */
package com.zalnoren.mbs.impl.services.wgui.regbrowser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welnetra.services.webfw.channel.Channel;
import org.welnetra.services.wgui.WButton;
import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WComponentsRegistry;
import org.welnetra.services.wgui.WContainer;
import org.welnetra.services.wgui.WDialog;
import org.welnetra.services.wgui.WForm;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WLink;
import org.welnetra.services.wgui.WList;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WOptionGroup;
import org.welnetra.services.wgui.WRadio;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextArea;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.WTree;
import org.welnetra.services.wgui.channel.ChannelDispatcher;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWCheckBox;
import org.welnetra.services.wgui.lw.LWForm;
import org.welnetra.services.wgui.lw.LWRadio;

/**
 *         Servlet for browsing the web components registry
 */
public class RegServlet extends HttpServlet {

    private static final long serialVersionUID = -3188462877123040539L;

    /**
     * Values of the sort_type select. doGet treats any other value as id order, and the page
     * labels SORT_BY_NAME "Sort by type".
     */
    public static final int SORT_BY_ID = 0;
    public static final int SORT_BY_NAME = 1;
    /**
     * Codes returned by getClassType. Each code from 0 to 16 equals its own index in
     * COMPONENTS_CLASS_TYPES_NAMES, and showControls relies on that when it looks up a label with
     * a code read back from the name filter. -1 has no label and is returned only when none of the
     * type checks match.
     */
    public static final int UNKNOWN_CLASS_TYPE = -1;
    public static final int LWRadio_CLASS_TYPE = 0;
    public static final int LWCheckBox_CLASS_TYPE = 1;
    public static final int LWButton_CLASS_TYPE = 2;
    public static final int LWForm_CLASS_TYPE = 3;
    public static final int WContainer_CLASS_TYPE = 4;
    public static final int WRadio_CLASS_TYPE = 5;
    public static final int WCheckBox_CLASS_TYPE = 6;
    public static final int WOption_CLASS_TYPE = 7;
    public static final int WList_CLASS_TYPE = 8;
    public static final int WOptionGroup_CLASS_TYPE = 9;
    public static final int WLink_CLASS_TYPE = 10;
    public static final int WButton_CLASS_TYPE = 11;
    public static final int WComboBox_CLASS_TYPE = 12;
    public static final int WTextArea_CLASS_TYPE = 13;
    public static final int WTextField_CLASS_TYPE = 14;
    public static final int WLabel_CLASS_TYPE = 15;
    public static final int WForm_CLASS_TYPE = 16;

    /**
     * Written after generated HTML lines so the page source breaks into lines; it has no effect on
     * how the page renders.
     */
    public static final String NR           = "\r\n";
    public static final String NBSP         = "&nbsp;";

    /**
     * Parallel to COMPONENTS_CLASS_TYPES_NAMES: entry i here is the code and entry i there is its
     * label, emitted together as the value and text of the type picker's options. Adding a type
     * needs a new constant, an entry at the same position in both arrays and a check in
     * getClassType.
     */
    public static final int[] COMPONENTS_CLASS_TYPES = {
        LWRadio_CLASS_TYPE,
        LWCheckBox_CLASS_TYPE,
        LWButton_CLASS_TYPE,
        LWForm_CLASS_TYPE,
        WContainer_CLASS_TYPE,
        WRadio_CLASS_TYPE,
        WCheckBox_CLASS_TYPE,
        WOption_CLASS_TYPE,
        WList_CLASS_TYPE,
        WOptionGroup_CLASS_TYPE,
        WLink_CLASS_TYPE,
        WButton_CLASS_TYPE,
        WComboBox_CLASS_TYPE,
        WTextArea_CLASS_TYPE,
        WTextField_CLASS_TYPE,
        WLabel_CLASS_TYPE,
        WForm_CLASS_TYPE
    };

    public static final String[] COMPONENTS_CLASS_TYPES_NAMES = {
        "LWRadio",
        "LWCheckBox",
        "LWButton",
        "LWForm",
        "WContainer",
        "WRadio",
        "WCheckBox",
        "WOption",
        "WList",
        "WOptionGroup",
        "WLink",
        "WButton",
        "WComboBox",
        "WTextArea",
        "WTextField",
        "WLabel",
        "WForm"
    };

    /**
     * Handed to Utils.sortComponents; built once per servlet and reused for every request.
     */
    private IdComparator idComparator = new IdComparator();
    private NameComparator nameComparator = new NameComparator();
    /**
     * This field and the flags after it are changed only by a request with a=set. Plain links from
     * the list or the force link therefore keep the current sort and filters.
     */
    private int sortType                         = SORT_BY_ID; //by default sort by id
    private boolean useRange                        = false;
    private boolean useName                         = false;
    private boolean useChanged                      = false;
    /**
     * Holds the comma-separated tokens of range_f, each either a single id such as "7" or a span
     * such as "10..20".
     */
    private Vector rangeFilter                   = new Vector(5);
    /**
     * Holds type codes as strings, e.g. "12" for WComboBox, as submitted by the name_f select.
     * getByName compares them as strings.
     */
    private Vector nameFilter                    = new Vector(10);
    /**
     * Raw range text kept only so the form field can be refilled on the next render.
     */
    private String rangeFilterParam              = "";
    /**
     * null means no session was chosen. Change masks are then read without a session and no event
     * is sent.
     */
    private String sessionId                     = null;
    /**
     * Last event text entered with the send box ticked. It is echoed back into the event field.
     */
    private String event                         = null;

    /**
     * Creates a new instance of RegServlet
     */
    public RegServlet() {
        // Starts empty so the first render escapes an empty string for the event field rather than
        // null.
        event = "";
    }

    /**
     * Builds the whole page in res and writes it once at the end. Settings and sending happen
     * before filtering, so the list already reflects the values just submitted.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        PrintWriter out = response.getWriter();
        StringBuffer res = new StringBuffer();

        //id and instance of the component whose dump is shown
        String cmpIdStr = request.getParameter("cmpId");
        // The list's links write a missing instance id as the text "null"; showComponents maps
        // that, and the empty string, back to null.
        String instId = request.getParameter( "instId" );
        res.append("<html><center><h1>Web Components</h1></center><br>").append(NR);
        //Get params
        boolean sendEvent = false;
        // "set" comes from the form's hidden input and "force" from the Force to Channel link. Any
        // other or absent value leaves all settings untouched.
        String action   = request.getParameter("a");
        if ("set".equals(action)) {
           // A missing or non-numeric sort_type makes new Integer throw NumberFormatException, so
           // the request fails before any page text is written.
           sortType = new Integer(request.getParameter("sort_type")).intValue();
           // Browsers submit a checkbox only when it is ticked, so the presence test gives its
           // state and an unticked box clears the setting.
           useRange = request.getParameter("use_r") != null;
           useName     = request.getParameter("use_n") != null;
           useChanged = request.getParameter("use_c") != null;
           sendEvent = request.getParameter("send_event") != null;
           // The event text is replaced only when the send box is ticked; otherwise the previous
           // text stays in the field.
           if (sendEvent) {
               event = request.getParameter("event");
           }
           rangeFilterParam = request.getParameter("range_f");
           // Parsed once here; matchRageFilter then reads the stored tokens for each component.
           rangeFilter = createRangeFilter(rangeFilterParam);
           // Receives every option left in the right-hand list, because the page's selectAll marks
           // them all just before submit.
           nameFilter = createNameFilter(request.getParameterValues("name_f"));
           sessionId = request.getParameter("sessionId");
           // "-1" is the value of the "Non session" option, so choosing it clears the session.
           if ("-1".equals(sessionId)) {
               sessionId = null;
           }
        } else if ("force".equals(action)) {
           // force to channel 
            ChannelDispatcher channelDispatcher = RegActivator.getChannelDispatcher();
            // The dispatcher can be absent; then the force request only re-renders the page.
            if (channelDispatcher != null) {
               System.out.println("FORCE toChannel");
               channelDispatcher.toChannel();
            }
        }
        // sendEvent can only be true on a set request, so the session used is the one just
        // submitted with the same form.
        if (sendEvent && sessionId != null) {
            Channel channel = RegActivator.getChannel(sessionId);
            // A session chosen in an earlier render may no longer have a channel; that is reported
            // on the console and nothing is sent.
            if (channel != null) {
                System.out.println("Send to channel " + sessionId + ":" + event);
                // Any failure while sending is printed and swallowed, so the page is still
                // produced.
                try {
                    channel.sendHTMLEvent( event );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("Channel " + sessionId + " not found");
            }

        }

        WComponentsRegistry reg = RegActivator.registry;
        Vector components = reg.getComponents();
        //apply filters
        if (useRange) {
            components = getByRange(components, rangeFilter);
        }
        if (useName) {
            components = getByName(components, nameFilter);
        }
        if (useChanged) {
            components = getChanged(components, sessionId);
        }

        // Sorting runs after filtering, so only the remaining components are ordered and counted.
        WComponent[] sorted;
        if (sortType == SORT_BY_ID) {
            sorted = Utils.sortComponents(components, idComparator);
        } else if (sortType == SORT_BY_NAME) {
            sorted = Utils.sortComponents(components, nameComparator);
        } else {
            sorted = Utils.sortComponents(components, idComparator);
        }

        // The control form comes first, followed by the count and the component lines.
        res.append(showControls());
        res.append(showComponents(sorted, cmpIdStr, instId, sessionId));
        res.append("</html>");
        out.println(res.toString());
        out.flush();
    }

    /**
     * Form posts and plain GET links share the same handling.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Renders one line per component. A component whose id equals cmpIdStr and whose instance id
     * equals instId (both null also counts as equal) is shown expanded, with its mask dump and its
     * toString text. Every other component is shown as a link that selects it.
     */
    private String showComponents(WComponent[] components, String cmpIdStr, String instId, String sessionId) {
        StringBuffer sb = new StringBuffer ();
        WComponent wc = null;
        sb.append("<br><h2>Components: ").append(components.length).append("</h2>");
        for(int i = 0; i < components.length; i++) { //for all components
            wc = components[i];
            int wid = wc.getComponentId();
            String wcInstanceId = wc.getInstanceId();
            // Inside the loop, but idempotent: once instId is null it stays null.
            if ( "".equals( instId ) || "null".equals( instId ) ) instId = null;
            // True when both instance ids are null, or when both are non-null and equal.
            boolean cnd = ( ( ( instId == null ) && ( wcInstanceId == null ) ) || ( ( instId != null ) && ( wcInstanceId != null ) && ( instId.equals( wcInstanceId ) ) ) );
            // Integer.parseInt throws on a non-numeric cmpId. Example: ?cmpId=42&instId=null
            // expands only the component with id 42 that has no instance id.
            if ( ( cmpIdStr != null ) && ( wid == Integer.parseInt( cmpIdStr ) ) && cnd ) {
                sb.append("<br>").append(getMaskDump(getMaskAsString(wc, sessionId))).append("<br>").append(wc).append(NR);
            } else { //show link
                // A null wcInstanceId is appended by StringBuffer as "null", which the
                // normalisation above turns back into null when the link is followed.
                sb.append("<br><a href=\"?cmpId=").append(wid).append("&instId=").append(wcInstanceId).append("\">").append("Web Component [").append("type:").append(wc.getClass()).append(", id:").append(wid).append(", instance: ").append(wcInstanceId).append("] ").append(getMaskDump(getMaskAsString(wc, sessionId))).append("</a>").append(NR);
            }
        }
        return sb.toString();
    }

    /**
     * Emits client-side scripts, a Hide/Show toggle and the settings form. Each field is
     * pre-filled from the current servlet fields so a submit re-sends the same settings unless
     * edited.
     */
    private String showControls() {
        StringBuffer sb = new StringBuffer();
        // selectAll marks every option in the right-hand name_f list. Browsers submit only
        // selected options of a multiple select, so without this only highlighted types would
        // reach createNameFilter.
        sb.append("<script>")
          .append("function selectAll() {")
          .append("for (i = 0; i<document.f.elements['name_f'].length; i++) {")
          .append("document.f.elements['name_f'].options[i].selected = true;")
          .append("}")
          .append("}");
        // addComponent copies the highlighted type from name_f_all into name_f unless an option
        // with the same value is already there, so duplicate codes never enter the list.
        sb.append("function addComponent() {")
          .append("var selected = document.f.elements['name_f_all'].selectedIndex;")
          .append("if (selected > -1) {")
          .append("var value = document.f.elements['name_f_all'].options[selected].value;    ")
          .append("var text = document.f.elements['name_f_all'].options[selected].text;")
          .append("var found = false;")
          .append("for (i=0; i< document.f.elements['name_f'].length; i++) {")
          .append("if (value == document.f.elements['name_f'].options[i].value) {")
          .append("found = true;")
          .append("}")
          .append("}")
          .append("if (!found) {")
          .append("document.f.elements['name_f'].options[document.f.elements['name_f'].length] = new Option(text,value);")
          .append("}")
          .append("}")
          .append("}");
        // removeComponent deletes the highlighted option from name_f. The script that follows
        // hides or shows the 'control' div by flipping both visibility and display.
        sb.append("function removeComponent() {")
          .append("var selected = document.f.elements['name_f'].selectedIndex;")
          .append("if (selected > -1) {")
          .append("document.f.elements['name_f'].options[selected] = null;")
          .append("}")
          .append("}")
          .append("</script>")
          .append("<span><a href='#' onClick='update()'>Hide/Show</a></span><div id='control'>")
          .append("<script>var hidden = false;function update() {element = this.document.getElementById('control');if (element){if (this.hidden) {element.style.visibility = 'visible';element.style.display='';this.hidden = false;} else {element.style.visibility = 'hidden';element.style.display='none';this.hidden = true;}}}</script>");
        
        // Posts back to /regbrowser and runs selectAll before sending.
        sb.append("<form method='post' name='f' action='").append("/regbrowser").append("' onSubmit='selectAll();return true;'>").append(NR);
        // The hidden a=set makes doGet read the form fields.
        sb.append("<input type='hidden' name='a' value='set'/>").append(NR)
          .append("<table>")
          .append("<tr><td>Channels</td>").append(NR)
          .append("<td><select name='sessionId' style='width:265px'>").append(NR)
          .append("  <option value='-1'>Non session</option>").append(NR);
        // Keys are session ids used as option values, and values are the labels shown. The current
        // session is preselected.
        Hashtable activeChannels = RegActivator.getActiveChannelsSessions();
        Enumeration e = activeChannels.keys();
        while (e.hasMoreElements()) {
            String sid = (String) e.nextElement();
            String info = (String) activeChannels.get(sid);
            // With sessionId null nothing matches, so "Non session" stays the default choice.
            boolean current = sid.equals(sessionId);
            sb.append("  <option value='").append(sid).append("' ").append((current ? "selected" : "")).append(">").append(info).append("</option>").append(NR);
        }
        // The saved range text is escaped before it goes into the quoted attribute.
        sb.append("</select></td></tr>").append(NR)

          .append("<tr><td>Sort type</td>").append(NR)
          .append("<td><select name='sort_type' style='width:265px'>").append(NR)
          .append("  <option value='").append(SORT_BY_ID).append("' ").append((sortType == SORT_BY_ID ? "selected" : "")).append(">Sort by id</option>").append(NR)
          .append("  <option value='").append(SORT_BY_NAME).append("' ").append((sortType == SORT_BY_NAME ? "selected" : "")).append(">Sort by type</option>").append(NR)
          .append("</select></td></tr>").append(NR)

          .append("<tr>")
          .append("<td>Use range<input type='checkbox' name='use_r' ").append((useRange ? "checked" : "")).append("/></td>").append(NR)
          .append("<td><input type='text' name='range_f' style='width:265px' value='").append(escapeHtml(rangeFilterParam)).append("'/></td>").append(NR)
          .append("</tr>").append(NR)

          .append("<tr><td>Use type<input type='checkbox' name='use_n' ").append((useName ? "checked" : "")).append("/></td>").append(NR)
          .append("<td><table><tr><td>")
          .append("<select name='name_f_all' size='5' onDblClick='addComponent();' style='width: 120px'>").append(NR);
        // Left-hand list of every known type, in code order.
        for (int i = 0; i < COMPONENTS_CLASS_TYPES.length; i++) {
            sb.append("<option value='").append(COMPONENTS_CLASS_TYPES[i]).append("'>").append(COMPONENTS_CLASS_TYPES_NAMES[i]).append("</option>").append(NR);
        }
        sb.append("</select>").append(NR)
          .append("</td>").append("<td valign='middle' align='center'>")
          .append("<input type='button' name='add' value='&gt;' onClick='addComponent();'><br>")
          .append("<input type='button' name='del' value='&lt;' onClick='removeComponent();'>")
          .append("</td>")
          .append("<td>")
          .append("<select multiple name='name_f' size='5' onDblClick='removeComponent();' style='width: 120px'>");    
        // Rebuilds the right-hand list from the saved codes. Each code must parse as an int and
        // lie within the names array, or this loop throws.
        for (int i = 0; i < nameFilter.size(); i++) {
            int ctype = new Integer((String) nameFilter.elementAt(i)).intValue();
            sb.append("<option value='").append(ctype).append("'>").append(COMPONENTS_CLASS_TYPES_NAMES[ctype]).append("</option>").append(NR);
        }
        // The send box is never pre-ticked, so each send needs it ticked again, while the event
        // text is refilled.
        sb.append("</select>")
          .append("</td>")
          .append("</table>")
          .append("</td></tr>")
          
          .append("<tr>")
          .append("<td>Changed<input type='checkbox' name='use_c' ").append((useChanged ? "checked" : "")).append("/></td>").append(NR)
          .append("<td>&nbsp</td>").append(NR)
          .append("</tr>").append(NR)

          .append("<tr>")
          .append("<td>Send event<input type='checkbox' name='send_event'/></td>").append(NR)
          .append("<td><input type='text' name='event' style='width:265px' value='").append(escapeHtml(event)).append("'/></td>").append(NR)
          .append("</tr>").append(NR)

          .append("<tr><td colspan='2' align='center'><input type='submit' value='Submit'/></td></tr>")
          .append("<tr><td colspan='2' align='center'><a href='/regbrowser?a=force'>Force to Channel</a></td></tr>")
          .append("</table>")
          .append("</form>").append(NR).append("</div>")
          .append("<br>").append(NR);
        return sb.toString();
    }

    /*
     * escapes text for use inside HTML attribute values
     * */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Capacity starts at the input length and grows when entities lengthen the text.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps components whose change mask is non-zero. With a session the per-session mask is read,
     * otherwise the mask read without a session.
     */
    private Vector getChanged(Vector components, String sessionId) {
        Vector res              = new Vector();
        WComponent comp         = null;
        long mask               = 0;
        boolean getSessionMask  = sessionId != null;
        for (int i = 0; i < components.size(); i++) {
            comp = (WComponent) components.elementAt(i);
            if (getSessionMask) {
               mask = comp.getChangeMask(sessionId);
            } else {
               mask = comp.getChangeMask();
            }
            if ( mask != 0 ) {
                res.addElement(comp);
            }
        }
        return res;

    }

    /*
     * return components with id in range values from filter 
     * */
    private Vector getByRange(Vector components, Vector rangeFileter) {
        // doGet passes the rangeFilter field, which is also the list matchRageFilter reads.
        if (rangeFileter == null || rangeFileter.size() == 0) {
            return components;
        }
        Vector res = new Vector();
        WComponent component = null;
        for (int i = 0; i < components.size(); i++) {
            component = (WComponent) components.elementAt(i);
            if (matchRageFilter(component)) {
                res.addElement(component);
            }
        }
        return res;
    }

    /**
     * True as soon as any token matches. Example: tokens "3" and "10..20" accept ids 3 and 10
     * through 20 inclusive.
     */
    private boolean matchRageFilter(WComponent component) {
        int cmpId = component.getComponentId();
        for (int i = 0; i < rangeFilter.size(); i++) {
            String filter = (String) rangeFilter.elementAt(i);
            // For "10..20", dpInd is 2, so min parses "10" and max parses "20". For "..5" the min
            // part is empty, parseInt throws, the exception is printed, and the loop moves on to
            // the next token.
            if ( filter.indexOf("..") != -1 ) {
                //range in format min..max
                int dpInd = filter.indexOf("..");
                try {
                    int min = Integer.parseInt(filter.substring(0, dpInd));
                    int max = Integer.parseInt(filter.substring(dpInd + 2));
                    if ( ( cmpId >= min) && (cmpId <= max) ) {
                        return true;
                    }
                } catch (NumberFormatException nfe) {
                   nfe.printStackTrace();
                }
            } else {
                //number in format id
                if (filter.equals(""+cmpId)) {
                   return true;
                }
            }
        }
        return false;
    }

    /**
     * With no codes the input Vector itself is returned, so an empty type list shows every
     * component.
     */
    private Vector getByName(Vector components, Vector nameFilter) {
        if (nameFilter == null || nameFilter.size() == 0) {
            return components;
        }
        Vector res = new Vector();
        WComponent component = null;
        int componentType = UNKNOWN_CLASS_TYPE;
        for (int i = 0; i < components.size(); i++) {
            component = (WComponent) components.elementAt(i);
            componentType = getClassType(component);
            // The code is turned into text because the filter holds the submitted strings. A
            // WComboBox gives "12".
            if ( nameFilter.contains("" + componentType) ) {
                res.addElement(component);
                component.getComponentId();
            }
        }
        return res;
    }

    /**
     * Copies the submitted values in order. Null or empty input gives a fresh empty Vector, never
     * null.
     */
    private Vector createNameFilter(String[] nameFilter) {
        if (nameFilter == null || nameFilter.length == 0) {
            return new Vector(10);
        }
        Vector componentsTypes = new Vector(nameFilter.length);
        for (int i = 0; i < nameFilter.length; i++) {
            componentsTypes.addElement(nameFilter[i]);
        }
        return componentsTypes;
    }

    /**
     * StringTokenizer drops empty tokens, so "3,,10..20" gives "3" and "10..20". Tokens are not
     * trimmed, so spaces stay part of them.
     */
    private Vector createRangeFilter(String rangeFilter) {
        Vector filter = new Vector(5);
        StringTokenizer st = new StringTokenizer(rangeFilter, ",");
        while (st.hasMoreTokens()) {
            filter.addElement(st.nextToken());
        }
        return filter;
    }

    /**
     * Checks run in a fixed order and the first instanceof that holds decides. A component that is
     * an instance of several listed types gets the code of the earliest check.
     */
    private int getClassType(WComponent cmp) {
        if (cmp instanceof LWRadio) {
            return LWRadio_CLASS_TYPE;
        }
        if (cmp instanceof LWCheckBox) {
            return LWCheckBox_CLASS_TYPE;
        }
        if (cmp instanceof LWButton) {
            return LWButton_CLASS_TYPE;
        }
        if (cmp instanceof LWForm) {
            return LWForm_CLASS_TYPE;
        }
        if (cmp instanceof WContainer) {
            return WContainer_CLASS_TYPE;
        }
        if (cmp instanceof WRadio) {
            return WRadio_CLASS_TYPE;
        }
        if (cmp instanceof WCheckBox) {
            return WCheckBox_CLASS_TYPE;
        }
        if (cmp instanceof WOption) {
            return WOption_CLASS_TYPE;
        }
        if (cmp instanceof WList) {
            return WList_CLASS_TYPE;
        }
        if (cmp instanceof WOptionGroup) {
            return WOptionGroup_CLASS_TYPE;
        }
        if (cmp instanceof WLink) {
            return WLink_CLASS_TYPE;
        }
        if (cmp instanceof WButton) {
            return WButton_CLASS_TYPE;
        }
        if (cmp instanceof WComboBox) {
            return WComboBox_CLASS_TYPE;
        }
        if (cmp instanceof WTextArea) {
            return WTextArea_CLASS_TYPE;
        }
        if (cmp instanceof WTextField) {
            return WTextField_CLASS_TYPE;
        }
        if (cmp instanceof WLabel) {
            return WLabel_CLASS_TYPE;
        }
        if (cmp instanceof WForm) {
            return WForm_CLASS_TYPE;
        }
        return UNKNOWN_CLASS_TYPE;
    }

    /**
     * Joins the names with single spaces. Example: "enabled" and "mousedoubleclick" give "
     * ChangedMask[enabled mousedoubleclick]". An empty list gives "", so unchanged components show
     * no bracket.
     */
    private String getMaskDump(Vector maskAsString) {
        if (maskAsString == null || maskAsString.size() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(" ChangedMask[");
        for (int i = 0; i < maskAsString.size(); i++) {
            sb.append(maskAsString.elementAt(i));
            if (i < maskAsString.size() - 1) {
                sb.append(" ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Reads one mask (per session when sessionId is set) and adds one name for each set bit, in
     * ascending bit order within each block.
     */
    private Vector getMaskAsString(WComponent comp, String sessionId) {
        Vector maskAsString = new Vector();
        long mask = (sessionId == null ? comp.getChangeMask() : comp.getChangeMask(sessionId));
        // Bits 0x1 through 0x400 are named the same way for every component.
        if ((mask & 0x1L) != 0) {
            maskAsString.addElement("visability");
        }
        if ((mask & 0x2L) != 0) {
            maskAsString.addElement("enabled");
        }
        if ((mask & 0x4L) != 0){
            maskAsString.addElement("style");
        }
        if ((mask & 0x8L) != 0) {
            maskAsString.addElement("css");
        }
        if ((mask & 0x10L) != 0) {
            maskAsString.addElement("mouseclick");
        }
        if ((mask & 0x20L) != 0) {
            maskAsString.addElement("mousedoubleclick");
        }
        if ((mask & 0x40L) != 0) {
            maskAsString.addElement("mousedown");
        }
        if ((mask & 0x80L) != 0) {
            maskAsString.addElement("mousemove");
        }
        if ((mask & 0x100L) != 0) {
            maskAsString.addElement("mouseout");
        }
        if ((mask & 0x200L) != 0) {
            maskAsString.addElement("mouseover");
        }
        if ((mask & 0x400L) != 0) {
            maskAsString.addElement("mouseup");
        }
        // From 0x800 upward a bit's name depends on the component's type. A component that is an
        // instance of several of these types gets one name from each matching block for the same
        // bit.
        if (comp instanceof WDialog) {
            if ((mask & 0x800L) != 0) {
                maskAsString.addElement("size");
            }
            if ((mask & 0x1000L) != 0) {
                maskAsString.addElement("position");
            }
            if ((mask & 0x2000L) != 0) {
                maskAsString.addElement("popup");
            }
            if ((mask & 0x4000L) != 0) {
                maskAsString.addElement("opened");
            }
            if ((mask & 0x8000L) != 0) {
                maskAsString.addElement("closed");
            }
        }
        if (comp instanceof WForm) {
            if ((mask & 0x800L) != 0) {
                maskAsString.addElement("name");
            }
            if ((mask & 0x1000L) != 0) {
                maskAsString.addElement("action");
            }
            if ((mask & 0x2000L) != 0) {
                maskAsString.addElement("targe");
            }
            if ((mask & 0x4000L) != 0) {
                maskAsString.addElement("inputs");
            }
        }
        // Bits 0x800 to 0x8000 are resource flags. Nested checks then use 0x10000 to 0x400000 for
        // inputs, and per-type flags start at 0x800000.
        if (comp instanceof WResource) {
            if ((mask & 0x800L) != 0) {
                maskAsString.addElement("tooltip");
            }
            if ((mask & 0x1000L) != 0) {
                maskAsString.addElement("accelerattor");
            }
            if ((mask & 0x2000L) != 0) {
                maskAsString.addElement("focusgained");
            }
            if ((mask & 0x4000L) != 0) {
                maskAsString.addElement("focuslost");
            }
            if ((mask & 0x8000L) != 0) {
                maskAsString.addElement("focus");
            }

            if (comp instanceof WInput) {
                if ((mask & 0x10000L) != 0) {
                    maskAsString.addElement("name");
                }
                if ((mask & 0x20000L) != 0) {
                    maskAsString.addElement("value");
                }
                if ((mask & 0x40000L) != 0) {
                    maskAsString.addElement("readonly");
                }
                if ((mask & 0x80000L) != 0) {
                    maskAsString.addElement("keypress");
                }
                if ((mask & 0x100000L) != 0) {
                    maskAsString.addElement("keydown");
                }
                if ((mask & 0x200000L) != 0) {
                    maskAsString.addElement("kyeup");
                }
                if ((mask & 0x400000L) != 0) {
                    maskAsString.addElement("change");
                }

                // The list flags sit inside this check, so they are only reported for components
                // that are also WComboBox instances.
                if (comp instanceof WComboBox) {
                    if ((mask & 0x800000L) != 0) {
                        maskAsString.addElement("options");
                    }
                    if ((mask & 0x1000000L) != 0) {
                        maskAsString.addElement("order");
                    }
                    if (comp instanceof WList) {
                        if ((mask & 0x2000000L) != 0) {
                            maskAsString.addElement("size");
                        }
                        if ((mask & 0x4000000L) != 0) {
                            maskAsString.addElement("multiple");
                        }
                    }
                }

                // Reuses bits 0x800000 and 0x1000000 with different names than the combo box block
                // above.
                if (comp instanceof WOptionGroup) {
                    if ((mask & 0x800000L) != 0){
                        maskAsString.addElement("label");
                    }
                    if ((mask & 0x1000000L) != 0) {
                        maskAsString.addElement("options");
                    }
                }

                // Option flags 0x2000000 to 0x8000000 are reported only for WOption instances that
                // are also WSelect.
                if (comp instanceof WSelect) {
                    if ((mask & 0x800000L) != 0) {
                        maskAsString.addElement("selected");
                    }
                    if ((mask & 0x1000000L) != 0) {
                        maskAsString.addElement("text");
                    }
                    if (comp instanceof WCheckBox) {
                    }
                    if (comp instanceof WOption) {
                        if ((mask & 0x2000000L) != 0) {
                            maskAsString.addElement("label");
                        }
                        if ((mask & 0x4000000L) != 0) {
                            maskAsString.addElement("reference");
                        }
                        if ((mask & 0x8000000L) != 0) {
                            maskAsString.addElement("target");
                        }
                    }
                    if (comp instanceof WRadio) {
                    }
                }

                // Text areas and text fields share names such as select and pattern, but on
                // different bits.
                if (comp instanceof WTextArea) {
                    if ((mask & 0x800000L) != 0) {
                        maskAsString.addElement("wrap");
                    }
                    if ((mask & 0x1000000L) != 0) {
                        maskAsString.addElement("rows");
                    }
                    if ((mask & 0x2000000L) != 0) {
                        maskAsString.addElement("cols");
                    }
                    if ((mask & 0x4000000L) != 0) {
                        maskAsString.addElement("select");
                    }
                    if ((mask & 0x8000000L) != 0) {
                        maskAsString.addElement("pattern");
                    }
                }

                // Here select and pattern use 0x1000000 and 0x2000000, one bit lower than in the
                // text area block.
                if (comp instanceof WTextField) {
                    if ((mask & 0x800000L) != 0) {
                        maskAsString.addElement("maxlength");
                    }
                    if ((mask & 0x1000000L) != 0) {
                        maskAsString.addElement("select");
                    }
                    if ((mask & 0x2000000L) != 0) {
                        maskAsString.addElement("pattern");
                    }
                }
            }
            // Label flags reuse bits 0x10000 to 0x400000, which mean input flags in the WInput
            // block.
            if (comp instanceof WLabel) {
                if ((mask & 0x10000L) != 0) {
                    maskAsString.addElement("image");
                }
                if ((mask & 0x20000L) != 0) {
                    maskAsString.addElement("disabledimage");
                }
                if ((mask & 0x40000L) != 0) {
                    maskAsString.addElement("disabledcss");
                }
                if ((mask & 0x80000L) != 0) {
                    maskAsString.addElement("rolloverimage");
                }
                if ((mask & 0x100000L) != 0) {
                    maskAsString.addElement("rollovercss");
                }
                if ((mask & 0x200000L) != 0) {
                    maskAsString.addElement("imagewidth");
                }
                if ((mask & 0x400000L) != 0) {
                    maskAsString.addElement("imageheight");
                }
                if ((mask & 0x800000L) != 0) {
                    maskAsString.addElement("text");
                }
                if ((mask & 0x1000000L) != 0) {
                    maskAsString.addElement("textaligment");
                }
                if ((mask & 0x2000000L) != 0) {
                    maskAsString.addElement("distance");
                }
                if ((mask & 0x4000000L) != 0) {
                    maskAsString.addElement("alt");
                }

                // Bits from 0x80000000 upward need the long literal suffix. mask is a long, so
                // they are tested like the lower ones.
                if (comp instanceof WCommand) {
                    if ((mask & 0x8000000L) != 0) {
                        maskAsString.addElement("reference");
                    }
                    if ((mask & 0x10000000L) != 0) {
                        maskAsString.addElement("target");
                    }
                    if ((mask & 0x20000000L) != 0) {
                        maskAsString.addElement("cmgtarget");
                    }
                    if ((mask & 0x40000000L) != 0) {
                        maskAsString.addElement("pressedimage");
                    }
                    if ((mask & 0x80000000L) != 0) {
                        maskAsString.addElement("pressedcss");
                    }
                    if ((mask & 0x100000000L) != 0) {
                        maskAsString.addElement("actionperformed");
                    }

                    // Button flags continue from 0x200000000, and LWButton adds selection flags up
                    // to 0x20000000000.
                    if (comp instanceof WButton) {
                        if ((mask & 0x200000000L) != 0) {
                            maskAsString.addElement("name");
                        }
                        if ((mask & 0x400000000L) != 0) {
                            maskAsString.addElement("value");
                        }
                        if (comp instanceof LWButton) {
                            if ((mask & 0x800000000L) != 0) {
                                maskAsString.addElement("selected");
                            }
                            if ((mask & 0x1000000000L) != 0) {
                                maskAsString.addElement("selectedimage");
                            }
                            if ((mask & 0x2000000000L) != 0) {
                                maskAsString.addElement("selectedcss");
                            }
                            if ((mask & 0x4000000000L) != 0) {
                                maskAsString.addElement("selecteddisabledimage");
                            }
                            if ((mask & 0x8000000000L) != 0) {
                                maskAsString.addElement("selectedrolloverimage");
                            }
                            if ((mask & 0x10000000000L) != 0) {
                                maskAsString.addElement("selectedpressedimage");
                            }
                            if ((mask & 0x20000000000L) != 0) {
                                maskAsString.addElement("change");
                            }

                            if (comp instanceof LWCheckBox) {
                            }
                            if (comp instanceof LWRadio) {
                            }
                        }
                    }

                    if (comp instanceof WLink) {
                    }
                }
            }
        }
        if (comp instanceof WTree) {
        }
        // Container flags reuse 0x800 to 0x20000, the same bits that dialogs, forms and resources
        // name differently.
        if (comp instanceof WContainer) {
            if ((mask & 0x800L) != 0) {
                maskAsString.addElement("modelchanged");
            }
            if ((mask & 0x1000L) != 0) {
                maskAsString.addElement("componentadded");
            }
            if ((mask & 0x2000L) != 0) {
                maskAsString.addElement("componentremoved");
            }
            if ((mask & 0x4000L) != 0) {
                maskAsString.addElement("csstable");
            }
            if ((mask & 0x8000L) != 0) {
                maskAsString.addElement("csscell");
            }
            if ((mask & 0x10000L) != 0) {
                maskAsString.addElement("csscolumn");
            }
            if ((mask & 0x20000L) != 0) {
                maskAsString.addElement("scroll");
            }
        }
        return maskAsString;
    }

}
