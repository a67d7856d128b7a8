/*
 * Holds fixed data for a sample home tree: group names, parent/child links between those groups,
 * and KNX light and shutter rows. Each light and shutter row names its owning group through the
 * same string constants. A renamed constant therefore changes every table that uses it at once.
 */
package com.welvera.domovea.homeitems.commands.constants;

public class HomeItemWebCommandsConstants {
	
	public static final String LOCAL_TAG = "GROUP_CMD";
	
	/**
	 * HOME is the root of the tree. It is left out of SUBGROUP_NAMES and appears in SUBGROUP_LINKS
	 * only as a parent, never as a child.
	 */
	public static final String GROUP_NAME_HOME = "HOME";
	public static final String GROUP_NAME_GROUNDFLOOR = "GROUND FLOOR";
	public static final String GROUP_NAME_KITCHEN = "KITCHEN";
	public static final String GROUP_NAME_LIVINGROOM = "LIVING ROOM";
	public static final String GROUP_NAME_FIRSTFLOOR = "FIRST FLOOR";
	public static final String GROUP_NAME_BEDROOM = "BEDROOM";
	public static final String GROUP_NAME_BATHROOM = "BATHROOM";
	public static final String GROUP_NAME_SECONDFLOOR = "SECOND FLOOR";
	public static final String GROUP_NAME_BRYANROOM = "BRYAN'S ROOM";
	public static final String GROUP_NAME_JENNYROOM = "JENNY'S ROOM";
	public static final String GROUP_NAME_CELLAR = "CELLAR";
	public static final String GROUP_NAME_GARDEN = "GARDEN";
	public static final String GROUP_NAME_GARAGE = "GARAGE";


//	Group /	Subgroup part 1	/	Subgroup part 2	/	Subgroup part 3 / Light Name / Shutter name
//	HOME	/	Ground floor	/	Kitchen			
//  HOME	/	Ground floor	/	Living-Room		
//	HOME	/	First Floor		/	Bedroom			
//	HOME	/	First Floor		/	Bathroom		
//	HOME	/	Second Floor	/	Bryan’s room	
//	HOME	/	Second Floor	/	Jenny’s room	
//	HOME	/	Cellar			
//	HOME	/	Garage			
//	HOME	/	Garden			
	
	public static final String[] SUBGROUP_NAMES = {
			GROUP_NAME_GROUNDFLOOR,
			GROUP_NAME_KITCHEN,
			GROUP_NAME_LIVINGROOM,
			GROUP_NAME_FIRSTFLOOR,
			GROUP_NAME_BEDROOM,
			GROUP_NAME_BATHROOM,
			GROUP_NAME_SECONDFLOOR,
			GROUP_NAME_BRYANROOM,
			GROUP_NAME_JENNYROOM,
			GROUP_NAME_CELLAR,
			GROUP_NAME_GARAGE,
			GROUP_NAME_GARDEN };

	/**
	 * Each row is {parent, child}. Every entry of SUBGROUP_NAMES appears exactly once as a child,
	 * which gives a tree three levels deep, for example HOME, then GROUND FLOOR, then KITCHEN. The
	 * three floors are linked before their rooms, so each parent has already appeared as a child
	 * before it gains children of its own.
	 */
	public static final String[][] SUBGROUP_LINKS = {
			{GROUP_NAME_HOME, GROUP_NAME_GROUNDFLOOR},
			{GROUP_NAME_HOME, GROUP_NAME_FIRSTFLOOR},
			{GROUP_NAME_HOME, GROUP_NAME_SECONDFLOOR},
			{GROUP_NAME_GROUNDFLOOR, GROUP_NAME_KITCHEN},
			{GROUP_NAME_GROUNDFLOOR, GROUP_NAME_LIVINGROOM},
			{GROUP_NAME_FIRSTFLOOR, GROUP_NAME_BEDROOM},
			{GROUP_NAME_FIRSTFLOOR, GROUP_NAME_BATHROOM},
			{GROUP_NAME_SECONDFLOOR, GROUP_NAME_BRYANROOM},
			{GROUP_NAME_SECONDFLOOR, GROUP_NAME_JENNYROOM},
			{GROUP_NAME_HOME, GROUP_NAME_CELLAR},
			{GROUP_NAME_HOME, GROUP_NAME_GARDEN},
			{GROUP_NAME_HOME, GROUP_NAME_GARAGE}
	};
	
	/**
	 * There are eleven rows, and the owner in column 3 is always one of the group name constants.
	 * The last row has null in the status column, so any code reading this table must accept a
	 * missing status address.
	 */
	public static final String[][] LIGHTS_TXA207A = {					//{ "cmd","sts","name","Owner"}
			{ "2/4/8", 		"24/4/8",	"DOM2-TXA207-A - 1",		GROUP_NAME_HOME },
			{ "2/4/14",		"24/4/14",	"DOM2-TXA207-A - 2", 		GROUP_NAME_GROUNDFLOOR },

			{ "2/4/12", 	"24/4/12", 	"DOM2-TXA207-A - 3", 		GROUP_NAME_KITCHEN },
			{ "2/4/6", 		"24/4/6",	"DOM2-TXA207-A - 4", 		GROUP_NAME_LIVINGROOM },
			{ "2/4/13", 	"24/4/13",	"DOM2-TXA207-A - 5", 		GROUP_NAME_FIRSTFLOOR },
			{ "2/4/9",		"24/4/9",	"DOM2-TXA207-A - 6", 		GROUP_NAME_BEDROOM },
			{ "2/4/11", 	"24/4/11", 	"DOM2-TXA207-A - 7", 		GROUP_NAME_BATHROOM },
			{ "2/4/7", 		"24/4/7", 	"DOM2-TXA207-A - 8", 		GROUP_NAME_SECONDFLOOR },
			{ "2/4/10", 	"24/4/10", 	"DOM2-TXA207-A - 9", 		GROUP_NAME_BRYANROOM },
			{ "2/4/15", 	"24/4/15", 	"DOM2-TXA207-A - 10", 		GROUP_NAME_JENNYROOM },
			{ "2/4/6", 		null, 		"DOM2-TXA207-A - 4", 		GROUP_NAME_JENNYROOM }
	}; 

	/**
	 * Uses the same layout as LIGHTS_TXA207A: eleven rows, with the last one again having null as
	 * its status address.
	 */
	public static final String[][] LIGHTS_TXA610 = {					//{ "cmd","sts","name","Owner"}
			{ "2/4/202", 	"24/4/205", "DOM2-TXA610-1", 			GROUP_NAME_HOME },
			{ "2/4/190",	"24/4/194", "DOM2-TXA610- 2", 			GROUP_NAME_GROUNDFLOOR },

			{ "2/4/199", 	"24/4/201", "DOM2-TXA610-3", 			GROUP_NAME_KITCHEN },
			{ "2/4/188", 	"24/4/192", "DOM2-TXA610-4", 			GROUP_NAME_LIVINGROOM },
			{ "2/4/197", 	"24/4/199", "DOM2-TXA610-5", 			GROUP_NAME_FIRSTFLOOR },
			{ "2/4/205",	"24/4/208", "DOM2-TXA610-6", 			GROUP_NAME_BEDROOM },
			{ "2/4/201", 	"24/4/203", "DOM2-TXA610-7", 			GROUP_NAME_BATHROOM },
			{ "2/4/187", 	"24/4/189", "DOM2-TXA610-8", 			GROUP_NAME_SECONDFLOOR },
			{ "2/4/193", 	"24/4/195", "DOM2-TXA610-9", 			GROUP_NAME_BRYANROOM },
			{ "2/4/195", 	"24/4/197", "DOM2-TXA610-10", 			GROUP_NAME_JENNYROOM },
			{ "2/4/195", 	null, 		"LightWithoutSatus", 		GROUP_NAME_JENNYROOM }
	}; 

	/**
	 * The second row leaves both status columns null while using the same two command addresses as
	 * the first row, so readers of this table must handle missing status addresses.
	 */
	public static final String[][] SHUTTERS = {							//{ "aeup", "aedown", "asup", "asdown", "name", "Owner"}
			{ "2/4/223", 	"2/4/218", "24/4/214", "24/4/213", "DOM2-TXA624-A - 2", GROUP_NAME_BRYANROOM },
			{ "2/4/223", 	"2/4/218", null, 		null, "ShutterWithoutStatus", GROUP_NAME_JENNYROOM }
	}; 
	
/**
 * The private constructor keeps this constant holder from being instantiated.
 */
private HomeItemWebCommandsConstants() {
		
	}
}
