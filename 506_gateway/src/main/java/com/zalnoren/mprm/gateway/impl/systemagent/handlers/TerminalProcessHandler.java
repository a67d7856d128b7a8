/*
 * Parses lines in the /proc/<pid>/stat layout into ProcessInfo objects held in a Hashtable keyed
 * by the PID as a string. Fields are split on spaces and tabs and picked by position: PID, name,
 * state, nice value and resident pages, the last converted to kilobytes with the constructor's
 * page shift. A record is stored only when a line reaches the memory field, and a repeated PID
 * replaces the earlier entry.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.handlers;

import com.zalnoren.mprm.gateway.impl.systemagent.system.processes.ProcessInfo;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class TerminalProcessHandler extends TerminalHandler {
    private Hashtable processes = new Hashtable(50);
    /**
     * Used as pageShift - 10 to turn page counts into kilobytes; 12, for 4096-byte pages, gives a
     * left shift of 2.
     */
    private int pageShift = 0;

    public TerminalProcessHandler(int pageShift) {
        this.pageShift = pageShift;
    }

    public Hashtable getProcesses() {
        return processes;
    }

    public void onOutLine(String line, TerminalMonitoredProcess monitoredProc) {
        ProcessInfo procInfo = new ProcessInfo();
        StringTokenizer tokenizer = new StringTokenizer(line, " \t");
        int index = 0;

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            switch (index++) {
                case 0: {
                    // A non-numeric first field throws NumberFormatException out of this method.
                    procInfo.setPID(Integer.parseInt(token.trim()));
                    break;
                }
                case 1: {
                    // process name
                    String nameRaw = token.trim();
                    // The stat name comes in parentheses, for example "(sh)" becomes "sh". The name
                    // runs up to the last ')' of the line, so spaces in it do not shift later fields.
                    int open = line.indexOf('(');
                    int close = line.lastIndexOf(')');
                    if (nameRaw.startsWith("(") && close > open) {
                        procInfo.setName(line.substring(open + 1, close));
                        // Continue with the fields after the closing parenthesis.
                        tokenizer = new StringTokenizer(line.substring(close + 1), " \t");
                        break;
                    }
                    procInfo.setName(nameRaw);
                    break;
                }
                case 2: {
                    // process status
                    procInfo.setStatus(token.trim());
                    break;
                }
                case 18: {
                    // process prio
                    String niceStr = token.trim();
                    procInfo.setPriority(niceStr);
                    int niceValue = Integer.parseInt(niceStr);
                    // Appends a ps-style marker: '<' for a negative nice value, 'N' for a positive
                    // one.
                    if (niceValue < 0) {
                        procInfo.setStatus(procInfo.getStatus() + '<');
                    } else if (niceValue > 0) {
                        procInfo.setStatus(procInfo.getStatus() + 'N');
                    }
                    break;
                }
                case 23: {
                    // process mem
                    long rawUsedMem = Long.parseLong(token.trim());
                    // With pageShift 12, 250 resident pages << 2 gives 1000 kilobytes.
                    rawUsedMem <<= (pageShift - 10);
                    procInfo.setUsedMem((int) rawUsedMem);
                    String status = procInfo.getStatus();
                    // Zero resident memory outside a zombie inserts 'W' after the state letter, so
                    // "S<" becomes "SW<".
                    if (rawUsedMem == 0 && !status.startsWith("Z")) {
                        //kernel thread
                        procInfo.setStatus(status.charAt(0) + "W" + status.substring(1));
                    }
                    processes.put(procInfo.getPID() + "", procInfo);

                    // Ends parsing of this line once the record is stored; later fields are
                    // ignored.
                    return;
                }
            }
        }
    }

} //TerminalProcessHandler
