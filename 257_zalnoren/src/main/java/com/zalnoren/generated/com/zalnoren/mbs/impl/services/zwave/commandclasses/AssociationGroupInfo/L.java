/*
 * Gives each of 16 names a distinct int, 0 through 15, in character-code order. There is no state
 * or logic. Values repeat those of other such tables, such as toString being 15 here and 13 in
 * AlarmInfo, so a number means something only together with its class.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationGroupInfo;

public class L {
	public static final int AssociationGroupInfo = 0;
	public static final int doGetAssociationGroupInfo = 1;
	public static final int fillAGICache = 2;
	public static final int fillCache = 3;
	public static final int fillMissingAGICache = 4;
	/**
	 * getAGIForId takes 5, ahead of getAssociationGroupInfo at 6, because at the fourth character
	 * uppercase 'G' sorts before lowercase 's'.
	 */
	public static final int getAGIForId = 5;
	public static final int getAssociationGroupInfo = 6;
	public static final int getAssociationGroupName = 7;
	public static final int getCommandClass = 8;
	public static final int getCommandListInfo = 9;
	public static final int initGroupsCount = 10;
	public static final int mergeReports = 11;
	public static final int resetFailCounter = 12;
	public static final int restore = 13;
	public static final int store = 14;
	public static final int toString = 15;
}
