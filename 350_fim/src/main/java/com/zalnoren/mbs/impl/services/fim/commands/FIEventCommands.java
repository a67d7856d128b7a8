/*
 * Implements the console subscribe and unsubscribe commands for functional item events.
 * executeCommand dispatches by command name. subscribe with no arguments lists the current
 * subscriptions. Otherwise createNewSubscription parses the topic options, an optional -i name and
 * one optional filter, and validates the filter through common.bc. It then builds and registers an
 * EventHandlerImpl that receives this object, the topics, the filter, the id and the output
 * stream. Registered handlers live in the subscriptions map keyed by id; unsubscribe removes them
 * one by one, and close() unregisters all of them before emptying the map.
 */
package com.zalnoren.mbs.impl.services.fim.commands;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.osgi.framework.InvalidSyntaxException;

public class FIEventCommands extends AbstractFICommands {

    /**
     * Maps each single-topic option (-r, -u, -p, -o) to its full event topic; -a is handled
     * separately as the union of all four values.
     */
    private static final Map<String, String> SUB_EVENT_TOPIC_OPTIONS;

    /**
     * Length of the prefix shared by every topic in SUB_EVENT_TOPIC_OPTIONS, used by
     * removeEventTopicPackage so tables show only the last segment, e.g. REGISTERED.
     */
    private static final int EVENT_PACKAGE_LENGTH="com/zalnoren/mbs/services/fim/FunctionalItemEvent/".length();
    private static final int ID_LENGTH=26;
    /**
     * Column widths match the table header: ID takes 26 characters and topics 26-6=20, which fits
     * the longest short topic name OPERATION_EXECUTED (18 characters).
     */
    private static final int TOPICS_LENGTH=ID_LENGTH-6;
    /**
     * Filters are printed in pieces split at FILTER_LENGTH-1 = 69 characters, one piece per table
     * line.
     */
    private static final int FILTER_LENGTH=70;
    private static final String SUB_OPTION_ALL="-a";
    private static final String SUB_TOPIC_OPTION_REGISTERED="-r";
    private static final String SUB_TOPIC_OPTION_UNREGISTERED="-u";
    private static final String SUB_TOPIC_OPTION_PROPERTY_CHANGED="-p";
    private static final String SUB_TOPIC_OPTION_OPERATION_EXECUTED="-o";
    private static final String OPTION_CUSTOM_ID="-i";

    static{
        SUB_EVENT_TOPIC_OPTIONS=new HashMap<String, String>();
        SUB_EVENT_TOPIC_OPTIONS.put(SUB_TOPIC_OPTION_REGISTERED, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/REGISTERED");
        SUB_EVENT_TOPIC_OPTIONS.put(SUB_TOPIC_OPTION_UNREGISTERED, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/UNREGISTERED");
        SUB_EVENT_TOPIC_OPTIONS.put(SUB_TOPIC_OPTION_PROPERTY_CHANGED, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");
        SUB_EVENT_TOPIC_OPTIONS.put(SUB_TOPIC_OPTION_OPERATION_EXECUTED, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
    }

    /**
     * Active subscriptions keyed by their id; listing and clearing lock on this map.
     */
    private final Map<String, EventHandlerImpl> subscriptions=new HashMap<String, EventHandlerImpl>();
    /**
     * Static, so the counter for generated ids is shared by every instance; it only grows, even
     * after subscriptions are removed.
     */
    private static int subscriptionId;
    private static final String MISSING_OPTION="missing";
    private static final String MISSING_OPTION_MESSAGE="Missing required option for event topics";
    private static final String INVALID_OPTIONS_MESSAGE="WARN: ignored invalid option(s): ";
    private FunctionalItemHelper helper;

    public FIEventCommands(FICommandsCommon common){
        super(common);
    }

    public void setHelper(FunctionalItemHelper helper){
        this.helper=helper;
    }

    public FunctionalItemHelper getHelper(){
        return helper;
    }

    public void fillCommandsInfo(List<CommandInfo> list){
        list.add(new CommandInfo(new String[]{"subscribe","sub"},
                "Subscribes for events from functional items management.",
                new String[]{
                surroundWithBrackets(SUB_OPTION_ALL), "Subscribes for all item events.",
                surroundWithBrackets(SUB_TOPIC_OPTION_REGISTERED),"Subscribes for item registered events.",
                surroundWithBrackets(SUB_TOPIC_OPTION_UNREGISTERED),"Subscribes for item unregistered events.",
                surroundWithBrackets(SUB_TOPIC_OPTION_PROPERTY_CHANGED),"Subscribes for item property changed events.",
                surroundWithBrackets(SUB_TOPIC_OPTION_OPERATION_EXECUTED),"Subscribes for item operation executed events.",
                surroundWithBrackets(OPTION_CUSTOM_ID+" SUBSCRIPTION_ID"),"Gives a name to the subscription.",
                surroundWithBrackets(String.class.getSimpleName()),"Optional filter for the events.",
                surroundWithBrackets(MISSING_OPTION),"Lists all current subscriptions."}));

        list.add(new CommandInfo(new String[]{"unsubscribe","unsub"},
                "Removes functional item management event subscriptions.",
            new String[]{"[SUBSCRIPTION_ID (SUBSCRIPTION_ID)]","IDs of the subscriptions.",
                    surroundWithBrackets(SUB_OPTION_ALL),"Removes all subscriptions."}));
    }

    private static String surroundWithBrackets(String option){
        return new StringBuilder().append('[').append(option).append(']').toString();
    }

    /**
     * Returns false for any command name other than subscribe, sub, unsubscribe or unsub, and true
     * once one of those has been handled.
     */
    public boolean executeCommand(String command,String[] params,PrintStream out){
        if("subscribe".equals(command)||"sub".equals(command))
            subscribe(params,out);
        else if("unsubscribe".equals(command)||"unsub".equals(command))
            unsubscribe(params,out);
        else return false;
        return true;
    }

    /**
     * Unregisters and drops every subscription.
     */
    public void close(){
        clearSubscriptions();
    }

    private void subscribe(String[] params,PrintStream out){
        if(params==null||params.length==0)
            collectAndPrintSubscriptions(out);
        else
            createNewSubscription(params,out);
    }

    /**
     * Copies the handlers under the map's lock so sorting and printing run without holding it; ids
     * compare as strings, so "10" sorts before "2".
     */
    private void collectAndPrintSubscriptions(PrintStream out){
        List<EventHandlerImpl> listSubscriptions;
        synchronized(subscriptions){
            listSubscriptions=new ArrayList<EventHandlerImpl>(subscriptions.values());
        }
        if(listSubscriptions.isEmpty())
            out.println("No subscriptions");
        else{
            Collections.sort(listSubscriptions,new SubscriptionsComparator());
            printSubscriptions(out,listSubscriptions);
        }
    }

    private void createNewSubscription(String[] params,PrintStream out){
        // TreeSets keep topics and invalid options sorted and drop duplicates, so "-r -r"
        // subscribes to the REGISTERED topic once.
        Set<String> topics=new TreeSet<String>();
        Set<String> invalidOptions=new TreeSet<String>();
        String filter=null;
        boolean filterIsNull=true;
        String id=null;
        boolean all=false;
        for(int i=0;i<params.length;i++){
            // A topic option after -a, or -a after a topic option, aborts with "Incompatible
            // options"; repeating -a is tolerated.
            if(SUB_EVENT_TOPIC_OPTIONS.get(params[i])!=null){
                if(all){
                    out.println("Incompatible options");
                    return;
                }
                topics.add(SUB_EVENT_TOPIC_OPTIONS.get(params[i]));
            }else if(SUB_OPTION_ALL.equals(params[i])){
                if(!all){
                    if(!topics.isEmpty()){
                        out.println("Incompatible options");
                        return;
                    }
                    all=true;
                }
            }else if(OPTION_CUSTOM_ID.equals(params[i])){
                // -i needs a following token; the pre-increment consumes it so the name is not
                // taken as a filter, and a name already in use aborts at once. A later -i replaces
                // an earlier one.
                if(i==params.length-1){
                    out.println("SUBSCRIPTION_ID is missing");
                    return;
                }
                id=params[++i];
                EventHandlerImpl eventHandlerImpl=subscriptions.get(id);
                if(eventHandlerImpl!=null){
                    out.println("Subscription with ID '"+id+"' already exists!");
                    return;
                }
            }else if(params[i].startsWith("-"))
                invalidOptions.add(params[i]);
            else{
                // Any token not starting with a dash is the event filter; a second one aborts the
                // command.
                if(!filterIsNull){
                    out.println("Only a single event filter is acceptable");
                    return;
                }
                filter=params[i];
                filterIsNull=false;
            }
        }

        // Unknown dash options only produce a warning; if no topic, filter or id was given besides
        // them, the command falls back to listing subscriptions.
        if(!invalidOptions.isEmpty()){
            out.println(INVALID_OPTIONS_MESSAGE+invalidOptions);
            if(topics.isEmpty()&&filter==null&&id==null){
                collectAndPrintSubscriptions(out);
                return;
            }
        }

        // With no topic option the command fails unless -a was given, in which case all four
        // topics are added.
        if(topics.isEmpty())
            if(!all){
                out.println(MISSING_OPTION_MESSAGE);
                return;
            }else
                addAllTopics(topics);
        // Checking the filter syntax with createFilter before anything is created means an invalid
        // filter aborts before any handler is built or registered.
        if(filter!=null){
            try{
                common.bc.createFilter(filter);
            }catch(InvalidSyntaxException e){
                out.println("Invalid EVENT_FILTER syntax: "+e.getMessage());
                return;
            }
        }

        // Generated ids come from the counter, skipping any already taken by a custom -i name: if
        // "0" is in use, the counter moves on and "1" is assigned.
        if(id==null)
            do{
                id=String.valueOf(subscriptionId++);
            }while(subscriptions.containsKey(id));

        // The handler is registered before it is stored in the map, and its id is printed for use
        // with unsubscribe.
        EventHandlerImpl eventHandler=new EventHandlerImpl(this,topics,filter,id,out);
        eventHandler.register(common.bc);
        subscriptions.put(eventHandler.id,eventHandler);
        out.println("Subscription ID: "+eventHandler.id);
    }

    private static void addAllTopics(Set<String> topics){
        for (String topic : SUB_EVENT_TOPIC_OPTIONS.values()){
            topics.add(topic);
        }
    }

    /**
     * Prints one block per subscription: the first line holds the id, the first topic and the
     * first filter piece, then continuation lines fill the remaining topics and filter pieces
     * under their columns.
     */
    private static void printSubscriptions(PrintStream out,List<EventHandlerImpl> subscriptions){
        //Subscription ID|Event topic name|Filter condition
        out.println("ID                        Topics              Filter");
        for(Iterator<EventHandlerImpl> i=subscriptions.iterator();i.hasNext();){
            out.println("-----------------------------------------------------------------------------------------------------------------------");
            EventHandlerImpl eventHandlerImpl=i.next();
            final String idStr=eventHandlerImpl.id;
            out.print(idStr);
            PCommandsUtils.printSpaces(out,ID_LENGTH,idStr.length());
            // max is the row count of the block, the larger of the topic count and the filter
            // piece count; e.g. -a with a short filter gives 4 rows, with the filter only on the
            // first.
            int max=eventHandlerImpl.topics.size();
            Iterator<String> topicsIterator=eventHandlerImpl.topics.iterator();
            // Takes the first topic without checking hasNext; createNewSubscription never
            // registers a subscription without at least one topic.
            String topic=removeEventTopicPackage(topicsIterator.next());
            out.print(topic);
            PCommandsUtils.printSpaces(out,TOPICS_LENGTH,topic.length());
            String[] filter=null;
            if(eventHandlerImpl.filter!=null){
                String tmp=eventHandlerImpl.filter;
                // A null result from splitString leaves the whole filter on the first line.
                filter=FICommandsCommon.splitString(tmp,FILTER_LENGTH-1);
                if(filter!=null){
                    tmp=filter[0];
                    if(filter.length>max){
                        max=filter.length;
                    }
                }
                out.print(tmp);
            }
            out.println();
            // Rows after the first start with blank ID padding; the topic column is blank once
            // topics run out, and the filter column once pieces run out.
            for(int j=1;j<max;j++){
                PCommandsUtils.printSpaces(out,ID_LENGTH,0);
                if(j<eventHandlerImpl.topics.size()){
                    topic=removeEventTopicPackage(topicsIterator.next());
                    out.print(topic);
                    PCommandsUtils.printSpaces(out,TOPICS_LENGTH,topic.length());
                }else
                    PCommandsUtils.printSpaces(out,TOPICS_LENGTH,0);
                if(filter!=null&&j<filter.length)
                    out.print(filter[j]);
                out.println();
            }
        }
    }

    private void unsubscribe(final String[] params,final PrintStream out){
        if(params==null||params.length==0){
            out.println("Missing subscription id");
            return;
        }

        // -a anywhere in the arguments removes every subscription and ignores the other arguments.
        if(FICommandsCommon.containsString(params,SUB_OPTION_ALL)){
            clearSubscriptions();
            out.println("No more subscriptions");
            return;
        }
        // Each argument is treated as an id; a failing unregister is logged, but the subscription
        // is still reported as removed because it is already out of the map.
        for(int i=0;i<params.length;i++){
            final String id=params[i];
            EventHandlerImpl eventHandler;
            try{
                eventHandler=subscriptions.remove(id);
            }catch(NumberFormatException e){
                eventHandler=null;
            }
            if(eventHandler!=null){
                try{
                    eventHandler.unregister();
                }catch(Throwable ex){
                    Activator.logError(ex);
                }
                out.println("Subscription removed successfully: "+id);
            }else
                out.println("Unknown subscription id: "+id);
        }
    }

    /**
     * Each unregister failure is logged and the loop goes on, so one failing handler does not keep
     * the others registered; the map is emptied afterwards under the same lock.
     */
    private void clearSubscriptions(){
        synchronized(subscriptions){
            for(Iterator<EventHandlerImpl> iterator=subscriptions.values().iterator();iterator.hasNext();){
                EventHandlerImpl next=iterator.next();
                try{
                    next.unregister();
                }catch(Throwable ex){
                    Activator.logError(ex);
                }
            }
            subscriptions.clear();
        }
    }

    /**
     * Expects a topic starting with the shared prefix; a shorter string makes substring throw.
     */
    protected static String removeEventTopicPackage(String topic){
        return topic.substring(EVENT_PACKAGE_LENGTH);
    }

    /**
     * Looks the item up through common and unwraps it, returning null when the lookup yields no
     * FIInfo.
     */
    public FunctionalItem getFunctionalItem(String uid,PrintStream out){
        FIInfo fiInfo=common.getFunctionalItem(uid,true,out);
        if(fiInfo==null){
            return null;
        }
        return fiInfo.getFunctionalItem();
    }

    /**
     * Orders subscriptions by their id strings.
     */
    private static class SubscriptionsComparator implements Comparator<EventHandlerImpl>{
        public int compare(EventHandlerImpl e1,EventHandlerImpl e2){
            return e1.id.compareTo(e2.id);
        }
    }
}
