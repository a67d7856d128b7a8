/*
 * Declares user dialog operations: showing a message, a confirmation with a default choice,
 * bounded text input, single and multiple choice among values, and requesting an authentication
 * pair; all but getAuthenticationPair take a timeout.
 */
package com.zalnoren.mbs.services.userinteraction;

public interface UserInteraction {
	// input type
	public static final char IT_ALPHANUMERIC = 'A';
	/**
	 * IT_ codes go to userInput's inputType and ET_ codes to its echoType; 'T' and 'P' appear in
	 * both groups, so codes are distinct only within a group.
	 */
	public static final char IT_NUMERIC 	 = 'N';
	public static final char IT_DATE 		 = 'D';
	public static final char IT_TIME 		 = 'T';
	public static final char IT_PHONE 		 = 'P';
	public static final char IT_IP 			 = 'I';
	
	// echo type
	public static final char ET_TEXT 		 = 'T';
	public static final char ET_PASSWORD 	 = 'P';
	
	public void display(String message, int dialogType, int timeout); 

	public boolean confirmation(String message, boolean defaultChoice, int dialogType, int timeout);
	
	public String userInput(String message, String initialValue, int timeout, char inputType, char echoType, int minSize, int maxSize);
	
	public int userSingleChoice(String message, String[] values, int defaultChoice, int timeout, int mode);
	
	public boolean[] userMultipleChoice(String message, String[] values, int[] choice, int timeout,  int mode);
	
	public String[] getAuthenticationPair(String message, String initialUserName);
}
