package com.zalnoren.tee.console.impl;

import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestProjectItem;

import java.io.PrintStream;

/**
 * This extension of the <tt>PCommand</tt> is used to list test cases and
 * projects.
 */
final class ListCommand extends AbstractCommand {

    private static final String COMMAND = "list";
    private static final String OPTION_TESTCASE = "-tc";
    private static final String OPTION_PROJECT = "-p";
    private static final String OPTION_ASORT = "-a";
    private static final String OPTION_FILTER = "-f";
    
    // managementService
    private final TeeManager managementService;

    private static final int OFFSET = 6;
    private static final int LINELEN = 40;
    private static final char LINESYM = '-';
    
    /**
     * Constructs a new <code>ListCommand</code> PCommand extension.
     * 
     * @param managementService
     *            the management service which will be used to interact with the
     *            project executor.
     */
    ListCommand(TeeManager managementService) {
        super(
                new String[] { COMMAND, "ls" },
                "Prints all TCs/Projects that are located in the TCs'/Projects' base dir "
                        + "(tee.sa.osgi.base.testcases/tee.sa.osgi.base.projects).",
                new String[] {
                        "[" + OPTION_TESTCASE.toLowerCase() + "], [" + OPTION_TESTCASE.toUpperCase() + "]",
                        "TCs. Prints all TCs that are located in the TCs' base dir (tee.sa.osgi.base.testcases).",
                        "[" + OPTION_PROJECT.toLowerCase() + "], [" + OPTION_PROJECT.toUpperCase() + "]",
                        "Projects. Prints all Projects that are located in the Projects' base dir (tee.sa.osgi.base.projects).",
                        "[" + OPTION_ASORT.toLowerCase() + "], [" + OPTION_ASORT.toUpperCase() + "]",
                        "Alphabetically. Sorts the displayed items in ascending alphabetic order. "
                        + "This option may be used in conjunction with other options.",
                        "[" + OPTION_FILTER.toLowerCase() + "], [" + OPTION_FILTER.toUpperCase() + "]",
                        "Filter. Takes a single filter parameter. "
                        + "Filters the displayed items, so that only those whose names contain the specified filter are visible. "
                        + "This option may be used in conjunction with other options.",
                        "filter", "Specifies the filter for the [" + OPTION_FILTER.toLowerCase()
                        + "], [" + OPTION_FILTER.toUpperCase() + "] option."
                });
    
        // store the management service
        this.managementService = managementService;
    }

    /**
     * @see AbstractCommand#execute(java.lang.String[], java.io.PrintStream)
     */
    public void execute(final String[] args, final PrintStream result) {
        // Parse options
        boolean tempTC = false;
        boolean tempP = false;
        String filter = null;
        boolean abSort = false;
        
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(OPTION_TESTCASE)) {
                tempTC = true;
            } else if (args[i].equalsIgnoreCase(OPTION_PROJECT)) {
                tempP = true;
            } else if (args[i].equalsIgnoreCase(OPTION_ASORT)) {
                abSort = true;
            } else if (args[i].equalsIgnoreCase(OPTION_FILTER)) {
                if (i == args.length - 1) {
                    printWarning(result, "A filter string must be provided when using option \""
                            + OPTION_FILTER + "\"");
                    
                    return;
                }
                
                // The argument after "-f" is consumed as the filter, even if it looks like an
                // option.
                filter = args[++i];
            }
        }
        
        // neither or both options given: list test cases
        boolean isTestCase = (tempP == tempTC) ? true : tempTC;
            
        StringBuffer sb = new StringBuffer();
        sb.append("tee").append('.').append(COMMAND);
        sb.append(' ').append(isTestCase ? OPTION_TESTCASE : OPTION_PROJECT);
        
        sb.append("\n=>");
        println(result, sb.toString());
            
        // collect the item locations
        String[] names;
        if (isTestCase) {
            TestCaseItem[] testCases = managementService.listTestCases();
            names = new String[testCases.length];
            for (int i = 0; i < testCases.length; i++) {
                names[i] = testCases[i].getLocation();
            }
        } else {
            TestProjectItem[] testProjects = managementService.listProjects();
            names = new String[testProjects.length];
            for (int i = 0; i < testProjects.length; i++) {
                names[i] = testProjects[i].getLocation();
            }
        }
            
        // sort lines if needed
        if (abSort) {
            try {
                // Sorting rewrites names in place into formatted "ID  location" lines, and any
                // failure is only traced, leaving the list partly processed.
                alphabetSort(names, 0, names.length);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // print data
        printListHeader(result);
        int listed = 0;
        for (int i = 0; i < names.length; i++) {
            String line = null;
            if (filter != null) {
                // With sorting on, the filter is matched against the formatted line, so it can
                // also match the ID digits.
                if (!accept(names[i], filter)) {
                    continue;
                }
                // When sorting, the index has already been added by alphabetSort.
                line = abSort ? names[i] : formatLine(i, names[i]);
                
            } else {
                line = abSort ? names[i] : formatLine(i, names[i]);
            }
                
            listed++;
            println(result, line);
        }
            
        // The total counts every item, while displayed counts only those that passed the filter.
        printListTrailer(result, names.length, listed);
    }

    // ****************************************************************
    // Sorting
    // ****************************************************************

    /**
     * Sorts the <code>list</code> lexicographically and prefixes every entry
     * with its original index.
     * 
     * @param list
     *            the elements to sort.
     * @param start
     *            the start index for the array to be sorted (inclusive).
     * @param end
     *            the end index for the array to be sorted (exclusive).
     */
    private static void alphabetSort(String[] list, int start, int end) {
        // Insertion sort is used. An index is kept for every entry. The Strings
        // are sorted but the indices are also shifted.
        int[] indexes = new int[list.length];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }

        String current = null;
        for (int i = start + 1; i < end; i++) {
            int pos = i;
            current = list[pos];
            int currentIndex = indexes[pos];
            // The sort is stable, because only strictly smaller strings move left; the order is by
            // String.compareTo, so upper case sorts before lower case.
            while ((pos > start) && (current.compareTo(list[pos - 1]) < 0)) {
                // The right-hand list[pos] is read after pos-- has run, so this copies list[pos -
                // 1] up one slot; the indexes line below repeats the same shift with pos + 1.
                list[pos--] = list[pos];
                indexes[pos + 1] = indexes[pos];
            }
            list[pos] = current;
            indexes[pos] = currentIndex;
        }

        // Add the original indices to every entry.
        for (int i = 0; i < list.length; i++) {
            // All entries get a prefix, not just the sorted range, and each ID is the original
            // 0-based position plus one.
            list[i] = formatLine(indexes[i], list[i]);
        }
    }

    // ****************************************************************
    // Filtering
    // ****************************************************************

    /**
     * Returns whether the <code>line</code> contains the <code>filter</code>.
     * 
     * @param line
     *            the line to check.
     * @param filter
     *            the filter.
     * @return true if <code>line</code> contains <code>filter</code>, false -
     *         otherwise.
     */
    private static boolean accept(String line, String filter) {
        return (line.indexOf(filter) != -1);
    }

    // ****************************************************************
    // Printing functions
    // ****************************************************************

    /**
     * Returns a string containing data which may be printed in the console.
     * This string contains the given <code>index</code> and
     * <code>filename</code>.
     * 
     * @param index
     *            the zero-based index of the test project or test case.
     * @param filename
     *            the filename of the test project or test case.
     */
    private static String formatLine(int index, String filename) {
        StringBuffer res = new StringBuffer(filename.length());
        
        // IDs are 1-based, matching the parsing in ExecuteCommand.
        res.append(index + 1);
        // The ID and its padding fill OFFSET columns, e.g. ID 7 gets 5 spaces, so the names line
        // up under the header.
        int realOffset = OFFSET - res.length();
        
        // indexes wider than the offset get two spaces
        realOffset = (realOffset < 0) ? 2 : realOffset; 
        
        for (int i = 0; i < realOffset; i++) {
            res.append(' ');
        }
        
        res.append(filename);

        return res.toString();
    }

    /**
     * Prints the header using the specified <code>result</code> stream.
     * 
     * @param result
     *            the {@link java.io.PrintStream PrintStream} into which to
     *            print the list header.
     */
    private static void printListHeader(final PrintStream result) {
        StringBuffer sb = new StringBuffer();
        
        sb.append("ID");
        // "ID" plus OFFSET - 1 spaces puts "File name" one column past the OFFSET columns used by
        // formatLine.
        for (int i = 0; i < OFFSET - 1; i++) {
            sb.append(' ');
        }
        sb.append("File name");
        
        println(result, sb.toString());
        
        sb = new StringBuffer();
        for (int i = 0; i < LINELEN; i++) {
            sb.append(LINESYM);
        }
        
        println(result, sb.toString());
    }

    /**
     * Prints the trailer using the specified <code>result</code> stream.
     * 
     * @param result
     *            the {@link java.io.PrintStream PrintStream} into which to
     *            print the list trailer.
     */
    private static void printListTrailer(final PrintStream result, int total, int listed) {      
        println(result, "");
        println(result, "Files total: " + total + " displayed: " + listed);
    }
}
