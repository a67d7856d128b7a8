package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
*
* The class resolves a String representing a script with declared variables.
* The result String will not have any variables but if there are, they will be declared as normal words.
* for example, if we input: "1 + #{abc}", we will received "1 + abc"
*
*
*/
public class ScriptResolver {
    
    /**
     * Rule: each "#{name}" becomes "name"; e.g. "1 + #{abc}" gives "1 + abc".
     */
    private static final int NOT_FOUND	=	-1;
    private static final int OPENING_SIZE = 2;
    private static final char OPENING_BRACKET = '{';
    private static final String VARIABLE_OPENING_BRACKET ="#{";
    private static final String VARIABLE_CLOSING_BRACKET = "}";

    /**
     * Replaces declared variables in the script with their plain names.
     * @param script - the script which will be resolved.
     * @return the resolved script.
     */
    public static String resolveScript(String script) throws XmlPullParserException {
        StringBuilder builder = new StringBuilder(script);
        List<String> variableNames = getVariableNames(script);
        resolveScript(variableNames, builder);
        return builder.toString();
    }
    
    /**
     * Replaces declared variables in the script with their plain names.
     * @param variableNames - the list of variables which we are going to replace.
     * @param builder - the representation of the script which we are going to modify.
     */
    private static void resolveScript(List<String> variableNames, StringBuilder builder) {
        int size = variableNames.size();
        for(int i = 0; i < size; i++) {
            String variableName = variableNames.get(i);
            /* we know exactly what we're looking for, so we save some process time by straightforwardly replacing
             * them.
             */
            String variableInScript = asInScript(variableName);
            // Replacing the first occurrence per name in list order works because names were
            // collected left to right, so a repeated variable is replaced once per listing.
            replaceInScript(builder, variableInScript, variableName);
        }
    }
    
    /**
     * Gets the way a variable is presented in the script.
     * @param variableName - the name of the variable.
     * @return the way a variable is presented in the script.
     */
    private static String asInScript(String variableName) {
        return VARIABLE_OPENING_BRACKET + variableName + VARIABLE_CLOSING_BRACKET;
    }
    
    /**
     * Replaces the first occurrence of the declared variable with its plain name in the script.
     * @param builder - the string builder containing the script
     * @param variableInScript - the variable as declared in the script.
     * @param actualVariableName - the plain name of the variable.
     */
    private static void replaceInScript(StringBuilder builder, String variableInScript, String actualVariableName) {
        // The name was found by getVariableNames, so index is never -1 here.
        int index = builder.indexOf(variableInScript);
        builder.replace(index, index + variableInScript.length(), actualVariableName);
    }
    
    /**
     * Gets the variable names found in the script.
     * @param script - the script which will be processed
     * @return the list of all variable names found in the script.
     * @throws XmlPullParserException When the script is incorrect - a variable is declared, but it is not 
     * closed with curly brackets.
     */
    private static List<String> getVariableNames(String script) throws XmlPullParserException {
        List<String> variableNames = new ArrayList<String>(OPENING_SIZE);
        String token = script;
        while (true) {
            // The index is relative to the remaining token, which is cut after each closing
            // bracket.
            int openingBracketIndex = token.indexOf(VARIABLE_OPENING_BRACKET);
            // skips openining bracket, which is in VARIABLE_OPENING_BRACKET
            int closingBracketIndex = token.indexOf(VARIABLE_CLOSING_BRACKET, openingBracketIndex + 1);
            if (shouldBreak(openingBracketIndex)) {
                break;
            }
            
            if (closingBracketIndex == NOT_FOUND) {
                throw new XmlPullParserException("Variable declaration is in illegal format");
            }
            
            // The offset 2 skips the two characters of "#{"; e.g. "#{abc}" at index 0 with "}" at
            // 5 yields "abc".
            String variable = token.substring(openingBracketIndex + 2, closingBracketIndex);
            validate(variable);
            variableNames.add(variable);
            // Continues after the closing bracket so the same variable is not found again.
            token = token.substring(closingBracketIndex + 1);
        }
        
        return variableNames;
    }
    
    /**
     * Makes sure that the script doesn't have malformed variables in it.
     * @param variable - the variable we are going to process.
     * @throws XmlPullParserException When the script is incorrect - a variable name is processed but there is still a bracket.
     */
    private static void validate(String variable) throws XmlPullParserException {
        // A "{" inside the name means a nested or unclosed "#{", as in "#{a#{b}", which is
        // rejected.
        int index = variable.indexOf(OPENING_BRACKET);
        if (index != NOT_FOUND) {
            throw new XmlPullParserException("Variable declaration is in illegal format");
        }
    }
    
    /**
     * Provides the termination condition for the parsing of the script for variables.
     * @param openingBracket - the index of the opening bracket in the script.
     * @return true if there are no more variables in the script, false otherwise.
     */
    private static boolean shouldBreak(int openingBracket) {
        return openingBracket == NOT_FOUND;
    }
}
