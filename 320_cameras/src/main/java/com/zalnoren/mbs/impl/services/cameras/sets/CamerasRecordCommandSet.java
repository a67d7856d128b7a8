/*
 * Exposes camera recording operations as console commands: starting, stopping, deleting, listing
 * and inspecting records. executeCommand routes a command name to one private handler. Each
 * handler checks its argument count, gets a RecordControl for the camera through
 * CamerasCommandsUtil.getControl, and writes results or caught errors to the given PrintStream
 * instead of throwing. Records started here are kept in idToRecord, the only place stop-recording
 * looks, so a record can be stopped only by the instance that started it. cleanUp walks the same
 * table to stop records that are still in progress.
 */
package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.Record;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CamerasRecordCommandSet implements CommandSet {
    
    /**
     * Shared by all instances and used to build the default record.name when none is given; the
     * pattern uses kk, so hours run from 1 to 24 rather than 0 to 23.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-kkmmss");

    private CamerasManager cameraMan;
    
    /**
     * Holds records started by startRecording, keyed by the id each record reports. stopRecording
     * and cleanUp read it, and nothing in this class removes entries, so it grows for the life of
     * the instance.
     */
    private Hashtable idToRecord = new Hashtable(); 

    /**
     * Each entry pairs the long and short command name with a description and name/description
     * pairs for the arguments; executeCommand tests the same names, so renaming one here means
     * changing it there too.
     */
    private CommandInfo[] infos = new CommandInfo[] {
            new CommandInfo(
                    new String[] { "start-recording",  "start" },
                    "Starts camera recording.",
                    new String[] { "<id>", "Identifier of the camera.",
                            "<key=value>", "A space separated list of key=value. "
                            + "Keys may include: record.type (1 for video, 2 for image) {default: 2},"
                            + " record.name {default:timestamp}, record.container,"
                            + " record.location, record.duration, storage.pid,"
                            + " as well as any driver specific properties. Use list <id> -r" +
                        		" to view supported containers and storages for a camera." }),
            new CommandInfo(new String[] { "stop-recording", "stop" },
                    "Stops camera recording.", new String[] { "<record id>",
                            "The id of the record to stop." }),
            new CommandInfo(new String[] { "delete-record",  "delete" },
                    "Deletes a camera recording.", new String[] {
                            "<id>", "Identifier of the camera.",
                            "<record id>", "The id of the record to delete." }),
            new CommandInfo(new String[] { "list-records",  "lsr" },
                    "List camera recordings.", new String[] {
                            "<id>", "Identifier of the camera.",
                            "<storage type>", "Storage type (e.g. SD, NAS, local) or null.",
                           "<filter>", "LDAP filter.",
                            "<key=value>", "A space separated list of key=value storage properties." }),
            new CommandInfo(new String[] { "get-record",  "getr" },
                            "Get camera recording info.", new String[] { "<id>",
                                    "Identifier of the camera.", 
                                    "<record id>", "Record id." }),
    };
    
    public CamerasRecordCommandSet(final CamerasManager aCameraMan) {
        this.cameraMan = aCameraMan;
    }
    
    /**
     * @return infos
     */
    public CommandInfo[] getCommandsInfo() {
        // Returns the array itself, not a copy.
        return this.infos;
    }

    /**
     * Dispatches on the first character, then requires an exact match with the long or short name;
     * a name that matches no command, even one with the right first letter, is ignored without
     * output.
     */
    public void executeCommand(final String command, final String[] aArgs, final PrintStream aWriter) {
        switch (command.charAt(0)) {
        case 's':
            // Both stop and start begin with 's', so stop is checked first and breaks out before
            // the start check.
            if ("stop-recording".equals(command) || "stop".equals(command)) {
                stopRecording(aArgs, aWriter);
                break;
            }
            if ("start-recording".equals(command) || "start".equals(command)) {
                startRecording(aArgs, aWriter);
            }
            break;
        case 'd':
            if ("delete-record".equals(command) || "delete".equals(command)) {
                deleteRecord(aArgs, aWriter);
            }
            break;
        case 'l':
            if ("list-records".equals(command) || "lsr".equals(command)) {
                listRecords(aArgs, aWriter);
            }
            break;
        case 'g':
            if ("get-record".equals(command) || "getr".equals(command)) {
                getRecord(aArgs, aWriter);
            }
            break;
        default:
            break;
        }
    }

    private void deleteRecord(final String[] params, final PrintStream aWriter) {
        // Exactly two arguments are accepted: the camera id and the record id.
        if (params == null || params.length < 2) {
            aWriter.println("Not enough parameters passed to execute the command.");
            return;
        }

        if (params.length > 2) {
            aWriter.println("Too many parameters passed.");
            return;
        }
        final RecordControl recordCtrl = (RecordControl) CamerasCommandsUtil
        .getControl(this.cameraMan, RecordControl.class, params, aWriter);
        if (recordCtrl == null) {
            return;
        }
        try {
            // The record is looked up through the camera's control rather than idToRecord, so
            // records not started by this instance can also be deleted; a missing record is
            // reported, not treated as an error.
            final Record record = recordCtrl.getRecord(params[1], null);
            if (record != null) {
                record.delete();
                aWriter.println("Record deleted!");
            } else {
                aWriter.print("Could not find record with id: ");
                aWriter.println(params[1]);
            }
        } catch (CameraException e) {
            aWriter.print("Exception occured: ");
            aWriter.println(e);
        }
    }

    /**
     * listRecords <id>[1] <storagetype>[2 - optional] <filter>[3 - optional] <key=value>[4 - optional]
     */
    private void listRecords(final String[] params, final PrintStream aWriter) {

        if (params == null || params.length < 1) {
            aWriter.println("Not enough parameters passed to execute the command.");
            return;
        }
        
        // Only the camera id is required; optional arguments that are not given stay null and
        // reach getRecords as null.
        String storageType = null;
        String filter = null;
        Map properties = null;
        if (params.length > 1) {
            storageType = params[1];
            // The literal text null lets a caller skip the storage type while still giving a
            // filter, e.g. lsr 1 null (type=x) passes a null storage type and the filter (type=x).
            if ("null".equals(storageType)) {
                storageType = null;
            }
        }
        if (params.length > 2) {
            filter = params[2];
        }
        if (params.length > 3) {
            // Properties start at index 3; if getCommandParameters returns null the listing still
            // runs with null properties, unlike startRecording, which stops in that case.
            properties = CamerasCommandsUtil.getCommandParameters(params, 3,
                    aWriter);
        }

        final RecordControl recordCtrl = (RecordControl) CamerasCommandsUtil
        .getControl(this.cameraMan, RecordControl.class, params, aWriter);
        if (recordCtrl == null) {
            return;
        }
        try {
            final Record[] records = recordCtrl.getRecords(storageType, properties, filter);
            // A null array and an empty one both print No records found; otherwise the count is
            // printed, followed by one indented record id per line.
            int size = records == null ? 0 : records.length;
            if (size > 0) {
                aWriter.println("Records size: " + size);
                for (int i = 0; i < size; i++) {
                    aWriter.print("    ");
                    aWriter.println(records[i].getId());
                }
            } else {
                aWriter.println("No records found");
            }
        } catch (Exception e) {
            aWriter.print("Exception occured: ");
            aWriter.println(e);
        }
    }

    private void getRecord(final String[] aArgs, final PrintStream aWriter) {
        
        if (aArgs == null || aArgs.length < 2) {
            aWriter.println("Not enough parameters passed to execute the command.");
            return;
        }
        
        // Only the first two arguments are read; any further ones are ignored.
        String recordID = aArgs[1];
        
        final RecordControl recordCtrl = (RecordControl) CamerasCommandsUtil.getControl(this.cameraMan, 
                RecordControl.class, aArgs, aWriter);
        // The camera id is parsed as an int after the control lookup, then widened to long for
        // getProxyURL.
        long cameraID = Integer.parseInt(aArgs[0]);
        if (recordCtrl == null) {
            return;
        }
        
        try {
            Record record = recordCtrl.getRecord(recordID, null);
            if (record == null) {
                aWriter.print("Could not find record with id: ");
                aWriter.println(recordID);
            } else {
                // The direct URL is fetched with an empty parameter map, while the proxy URL is
                // built from the camera id and a map holding only record.id, so the output shows
                // both ways to reach the same record.
                Map nonProxyParams = new HashMap();
                URL notProxyURL = record.getURL(nonProxyParams);

                Map proxyParams = new HashMap();
                proxyParams.put("record.id", recordID);
                String proxyURL = cameraMan.getProxyURL(
                        3, cameraID, proxyParams);
                
                aWriter.print("Record");
                aWriter.println(": ");
                aWriter.print("    ");
                aWriter.println("id: " + recordID);
                aWriter.print("    ");
                aWriter.println("url: " + notProxyURL);
                aWriter.print("    ");
                aWriter.println("proxy: " + proxyURL);
                aWriter.print("Properties");
                aWriter.println(": ");
                Map props = record.getProperties();
                // Each property is printed as key: value on its own indented line, with keys cast
                // to String; a null map prints only an empty line.
                if (props != null) {
                    for (Iterator iter = props.keySet().iterator(); iter
                            .hasNext();) {
                        String key = (String) iter.next();
                        Object value = props.get(key);
                        aWriter.print("    ");
                        aWriter.println(key + ": " + value);
                    }
                } else {
                    aWriter.println("");
                }
            }
        } catch (CameraException e) {
            aWriter.print("Exception occured: ");
            aWriter.println(e);
        }
    }

    private void stopRecording(final String[] params, final PrintStream aWriter) {
        // Takes exactly one argument, the record id printed by start-recording; no camera id is
        // needed because the record object itself is kept in idToRecord.
        if (params == null || params.length < 1) {
            aWriter.println("Not enough parameters passed to execute the command.");
            return;
        }

        if (params.length > 1) {
            aWriter.println("Too many parameters passed.");
            return;
        }

        // Only records started through this instance are found here; any other id gets the session
        // message, even if the camera knows it.
        final Record record = (Record) this.idToRecord.get(params[0]);
        if (record == null) {
            aWriter.println("No record with the specified ID was created during the current session!");
            return;
        }
        try {
            record.stopRecord();
            aWriter.println("Record stopped!");
        } catch (CameraException e) {
            aWriter.print("Failed to stop record! Reason: ");
            aWriter.println(e);
        }
    }

    private void startRecording(final String[] params, final PrintStream aWriter) {
        // Only the camera id is required; every later argument is read as a key=value pair.
        if (params == null || params.length < 1) {
            aWriter.println("Not enough parameters passed to execute the command.");
            return;
        }

        final RecordControl recordCtrl = (RecordControl) CamerasCommandsUtil
                .getControl(this.cameraMan, RecordControl.class, params, aWriter);
        if (recordCtrl == null) {
            return;
        }
        
        Record record = null;

        // Parameters are read from index 1 on; a null map ends the command with no record started
        // and nothing more printed by this method.
        Map paramz = CamerasCommandsUtil.getCommandParameters(params, 1,
                aWriter);
        if (paramz != null) {
            try {
                Object recordType = paramz.get("record.type");
                // Missing keys are filled in before recording: record.type defaults to the Integer
                // 2 and record.name to the current time in the df pattern, so start 1 with no
                // pairs records with both defaults.
                if (recordType == null) {
                    paramz.put("record.type", new Integer(2));
                }
                
                String recordName = (String)paramz.get("record.name");
                if (recordName == null) {
                    paramz.put("record.name", df.format(new Date()));
                }
                
                record = recordCtrl.record(paramz);
                // The record is stored under its own id so that stop-recording and cleanUp can
                // reach it later; if record() throws, nothing is stored.
                this.idToRecord.put(record.getId(), record);
                aWriter.print("Started record with id: ");
                aWriter.println(record.getId());
            } catch (Exception e) {
                aWriter.print("Exception occured: ");
                // Any exception, runtime ones included, is caught and its full stack trace written
                // to the command output.
                e.printStackTrace(aWriter);
            }
        }
    }
    
    /**
     * Stops the records started by this command set that are still recording.
     */
    public void cleanUp() {
        
        // Iterates the values view of idToRecord; a failure to stop one record is swallowed so the
        // rest are still tried, and stopped records stay in the table.
        Collection records = this.idToRecord.values();
        Iterator iter = records.iterator();
        while (iter.hasNext()) {
            Record record = (Record)iter.next();
            // Only records whose getState() returns 2 are stopped; all others are left as they
            // are.
            if (record.getState() == 2) {
                try {
                    record.stopRecord();
                } catch (CameraException e) {
                    //ignore
                }
            }
        }
    }
}
