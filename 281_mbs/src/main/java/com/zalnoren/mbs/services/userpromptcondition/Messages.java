/*
 * Holds the fixed English texts of the user prompt condition service as public string constants:
 * error sentences, bare identifiers and trace lines. Most are templates with single-digit
 * placeholders such as {0} and {1}, the form that fmt in this package's NLS class fills in, so a
 * caller passes the template and its values instead of building the text. Trace lines begin with
 * bracketed tags that name a class shorthand and a method, for example [UPCImpl][save], so each
 * line in a log can be matched to where it was written. Every value is a compile-time constant, so
 * Java copies it into each class that uses it, and changing a text takes effect only once those
 * classes are recompiled.
 */
package com.zalnoren.mbs.services.userpromptcondition;

/**
 * Final, with a private constructor, so it is never instantiated or subclassed; members are read
 * statically through the class name.
 */
public final class Messages extends com.zalnoren.util.propertiesfile.NLS {
	/**
	 * The value is the package name plus a trailing messages segment, so moving the class without
	 * editing this string leaves it naming the old package.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.services.userpromptcondition.messages"; //$NON-NLS-1$
	private Messages()
	{}
	
	public static final String LOCALE = "";
	public static final String MISSING_ANSWER_CUSTOM_CLASS = "Cannot load UserPromptConditionAnswerCustomizer class with name: {0} ";
	/**
	 * Seven placeholders, {0} to {6}, so the caller must pass an array of at least seven values to
	 * fmt(String, Object[]). With the two-value overload the shared array has three slots, so {2}
	 * prints null, and {3} to {6} fail the index check and stay in the text as written. The \n
	 * sequences are Java newlines, not backslashes, so fmt's escape handling leaves them alone and
	 * the result spans several lines.
	 */
	public static final String UPC_TO_STRING = "[UserPromptConditionImpl@{0}] {\n bundleID: {1}\n levels: {2}\n defaultLevel: {3}\n catalogName: {4}\n message: {5}\n status: {6} }";
	/**
	 * PKG_ADMIN_CANNOT_NULL, CONDITIONS_ARRAY_CANNOT_BE_NULL and CONDITION_IN_ARR_CANNOT_BE_NULL
	 * are whole sentences with no placeholders, so they read correctly when used as they are,
	 * without formatting.
	 */
	public static final String PKG_ADMIN_CANNOT_NULL = "The packageAdmin can not be null!";
	/**
	 * DEF_LEVEL_NULL and the other constants whose value is a single camel-case word, such as
	 * CATALOG_NULL, MESSAGE_NULL, ARGS_NULL and GROUP_NULL, hold only an identifier and not a
	 * sentence, so any surrounding wording has to come from the code that uses them.
	 */
	public static final String DEF_LEVEL_NULL = "defaultLevel";
	/**
	 * Takes one value in {0}; formatting with a null argument array makes fmt fail its validity
	 * check, so the text keeps {0} literally.
	 */
	public static final String ERR_TWO_DEF_LEVELS = "Cannot specify two default levels: {0}";
	/**
	 * The [], Dic and rCond[ parts are plain text, because fmt acts only on a brace followed by
	 * one digit and a closing brace.
	 */
	public static final String IS_SATISFIED_COND = "[UPCImpl][isSatisfied([], Dic)] rCond[{0}]: {1}";
	public static final String GET_INSTANCE_INSTANCE = "[UPCFactory][getInstance0] instance: {0}";
	public static final String SATISFIED_CONTINUE = "isSatisfied([], Dic) satisfied continue with next rCond: {0}";
	public static final String UI_FACTORY_REGISTERED_SREF = "[UPCHelper][serviceChanged] UserInteractionFactory registered sRef: {0}";
	public static final String GET_ANSWER_DEF_LEVEL = "[UPCHelper][getAnswer] defLevel: {0}";
	/**
	 * CONDS_SAVED and CONDITIONS_SAVED report the same event and differ only in the prefix: a
	 * bracketed tag here, a bare method name there. That prefix is the only thing that tells the
	 * two log lines apart.
	 */
	public static final String CONDS_SAVED = "[UPCImpl][save] conditions saved!";
	public static final String LOAD_LINE = "[UPCImpl][load] line: {0}";
	public static final String CATALOG_NULL = "catalogName";
	public static final String EXC_PARSING_BUNDLE_ID = "Exception parsing bundle id";
	public static final String LEVELS_EMPTY_STRING = "User prompt levels is empty string";
	public static final String FAILED_DISPOSE_UI = "[UPCImpl][isSatisfied0(aPerm)] Failed to dispose UI";
	public static final String MESSAGE_NULL = "message";
	/**
	 * CONDITIONS_LOADED and LOAD_CONDS_LOADED are a similar pair, a bare method name against a
	 * bracketed tag.
	 */
	public static final String CONDITIONS_LOADED = "load() conditions loaded!";
	public static final String UI_UNREGISTERED_NEW_FOUND = "[UPCHelper][serviceChanged] ui unregistered new ui found userInteractionRef: {0}";
	/**
	 * The IMSI and IMEI texts come in not-set, too-short, too-long and not-valid forms. All of
	 * them carry one {0} placeholder except IMSI_NOT_SET and IMEI_NOT_SET.
	 */
	public static final String IMSI_NOT_VALID = "not a valid imsi: {0}";
	public static final String SET_ANSWER_SESSION_NO = "[UPCImpl][setAnswer] SESSION_NO";
	public static final String RPC_REMOVE_CONDITIONS_BUNDLE = "[UPCImpl][removePersistentCondition] Remove conditions for bundleID: {0}";
	public static final String IMSI_TOO_LONG = "IMSI too long: {0}";
	/**
	 * Differs from GET_INSTANCE_TMP only in the word in parentheses, session against persistent,
	 * which is what tells the two trace lines apart.
	 */
	public static final String GET_INSTANCE_TMP_SESSION = "[UPCFactory][getInstance0] tmp(session): {0}";
	public static final String PROP_IMEI_NOT_SET = "IMEI is not set as system property {0}!";
	public static final String FAILED_USERSINGLECHOICE = "[UPCImpl][isSatisfied0(aPerm)] Failed userSingleChoice";
	public static final String NEW_UI_SERVICE_REGISTERED = "[UPCHelper][serviceChanged] New UserInteraction registered: {0}";
	public static final String SAVE_CONDITIONS_FAILED = "[UPCImpl][save] Saving conditions to data file failed";
	public static final String SEND_UPC_EVENT_FAILED = "[UPCImpl][sendUPCEvent] Failed to send event.";
	public static final String SET_ANSWER_ONESHOT_NO = "[UPCImpl][setAnswer] ONESHOT_NO";
	public static final String CONDITIONS_ARRAY_CANNOT_BE_NULL = "The conditions array cannot be null";
	public static final String IMEI_TOO_SHORT = "IMEI too short: {0}";
	public static final String FAILED_CREATE_UI = "[UPCImpl][isSatisfied0(aPerm)] Failed to create UI by appPid: {0}";
	public static final String IMEI_NOT_VALID = "not a valid imei: {0}";
	public static final String GET_ANSWER_BUNDLE = "[UPCHelper][getAnswer] bundle: {0} id: {1}";
	/**
	 * Ends with an opening quote and has no placeholder, so it is only a prefix. The caller has to
	 * append the rest of the sentence, including the closing quote, by concatenation.
	 */
	public static final String PROBLEM_APP_CUSTOMIZER = "Problem while using the '";
	public static final String SET_ANSWER_BLANKET_ALWAYS = "[UPCImpl][setAnswer] BLANKET_ALWAYS";
	public static final String ANSWER_CUSTOM_NAME = "Answer Customizer Class Name: {0}";
	/**
	 * Worked case: fmt(ARGS_LENGTH_NOT_ONE, new Object[] { Integer.valueOf(3) }) gives
	 * args.length=3 (should be 1).
	 */
	public static final String ARGS_LENGTH_NOT_ONE = "args.length={0} (should be 1)";
	public static final String DEFAULT_ANSWER_CUSTOM = "NOT using UserPromptConditionAnswerCustomizer! Using the default implementation.";
	public static final String NO_PROPER_CONSTRUCTOR = "No proper constructor.";
	/**
	 * Unlike UNKNOWN_DEF_LEVEL, this has no placeholder and ends with a colon and a space, so the
	 * level has to be appended after it rather than passed to fmt.
	 */
	public static final String INVALID_DEFAULT_LEVEL = "Invalid default level specified: ";
	public static final String ARGS_NULL = "args";
	public static final String RPC_REMOVE_FOUND_CONDITION = "[UPCImpl][removePersistentCondition] Removed found condition: {0}";
	public static final String SET_ANSWER_BLANKET_NEVER = "[UPCImpl][setAnswer] BLANKET_NEVER";
	public static final String UI_REGISTERED_SREF = "[UPCHelper][serviceChanged] ui registered sRef: {0}";
	public static final String WRONG_LINE_TO_DECODE = "Wrong line to decode: {0}";
	/**
	 * Two values. For example, fmt(CHECK_CONDITOION_CACHED, "x", "y") gives
	 * [UPCImpl][checkCondition(rCond, aPerm)] upcCached: x status: y, and the parentheses in the
	 * tag pass through unchanged.
	 */
	public static final String CHECK_CONDITOION_CACHED = "[UPCImpl][checkCondition(rCond, aPerm)] upcCached: {0} status: {1}";
	public static final String CONDITIONS_SAVED = "save() conditions saved!";
	public static final String EXC_SAVING_CONDITIONS = "[UPCImpl][save] Exception saving conditions from data file...";
	public static final String INSTANTIATE_ANSWER_CUSTOM_FAIL = "Cannot instantiate the UserPromptConditionAnswerCustomizer.";
	public static final String INSTANTIATED_ANSWER_CUSTOM = "Instantiated UserPromptConditionAnswerCustomizer: {0} ";
	public static final String ANSWER_DEF_LEVEL = "[UPCHelper][setAnswer] defLevel: {0}";
	public static final String ANSWER_CATALOG = "[UPCHelper][setAnswer] catalog: {0}";
	public static final String ANSWER_MESSAGE = "[UPCHelper][setAnswer] message: {0}";
	public static final String BUNDLE_NULL = "bundle";
	public static final String SEND_UPC_EVENT_GETLISTENERS_FAILED = "[UPCImpl][sendUPCEvent] Failed to get listeners.";
	public static final String PROBLEM_INIT_METHOD = "Problem in init() method!";
	public static final String RSC_REMOVE_FOUND_CONDITIONS = "[UPCImpl][removeSessionCondition] Remove found conditions: {0}";
	public static final String ASC_TO_SESSION = "[UPCImpl][addSessionCondition] Add cData: {0} key: {1}";
	public static final String GET_ANSWER_CATALOG = "[UPCHelper][getAnswer] catAlog: {0}";
	public static final String IS_SATISFIED_CACHED_TMP = "[UPCImpl][isSatisfied([], Dic)] cached tmp: {0}";
	public static final String USER_GRANTABLE_CONDITION_FAILED_INIT = "User grantable condition failed to initialize";
	public static final String NO_PERMISSION = "No permission.";
	public static final String ANSWER_LEVELS = "[UPCHelper][setAnswer] levels: {0}";
	public static final String SET_ANSWER_ONESHOT_NEVER = "[UPCImpl][setAnswer] ONESHOT_NEVER";
	public static final String IS_SATISFIED_ADDING_TO_CACHE = "[UPCImpl][isSatisfied([], Dic)] adding to cache: {0}";
	public static final String LOAD_CONDS_LOADED = "[UPCImpl][load] conditions loaded!";
	public static final String CONDITION_INFO_NULL = "conditionInfo";
	public static final String NEW_UIFACTORY_SERVICE_REGISTERED = "[UPCHelper][serviceChanged] New UserInteractionFactory registered: {0}";
	public static final String LOAD_CONDITIONS_FAILED = "Loading conditions from data file failed";
	public static final String SET_ANSWER_ONESHOT_YES = "[UPCImpl][setAnswer] ONESHOT_YES";
	public static final String ANSWER_BUNDLE = "[UPCHelper][setAnswer] bundle: {0} id: {1}";
	public static final String ERR_CLOSING_STREAMS = "[UPCImpl][load] error closing streams";
	public static final String RPC_REMOVE_CONDITION = "[UPCImpl][removePersistentCondition] Remove condition: {0} ";
	public static final String SET_ANSWER_FANSWER = "[UPCImpl][setAnswer] fAnswer: {0}";
	/**
	 * fmt places values strictly by index, so the old status must be passed first; swapping the
	 * arguments swaps which value appears under which label.
	 */
	public static final String SEND_UPC_EVENT_STATUS = "[UPCImpl][sendUPCEvent] statusOld: {0} statusNew: {1}";
	public static final String LEVELS_NULL = "levels";
	public static final String SET_ANSWER_SESSION_YES = "[UPCImpl][setAnswer] SESSION_YES";
	public static final String IMSI_NOT_SET = "IMSI is not set";
	public static final String RSC_ALL_SESSION_CONDITIONS = "[UPCImpl][removeSessionCondition] allUserSessionConditions: {0}";
	public static final String IMSI_TOO_SHORT = "IMSI too short: {0}";
	public static final String IMEI_NOT_SET = "IMEI is not set!";
	public static final String GET_INSTANCE_TMP = "[UPCFactory][getInstance0] tmp(persistent): {0}";
	public static final String UNKNOWN_LEVEL = "Unknown userprompt level: {0}";
	public static final String IMEI_TOO_LONG = "IMEI too long: {0}";
	public static final String ARGS_LENGTH_NOT_FOUR = "args.length=={0} (should be 4)";
	/**
	 * The | between {0} and {1} is literal, because fmt copies every character that is neither a
	 * backslash nor part of a valid {n} unchanged.
	 */
	public static final String ADD_CONDITION_STATUS = "[UPCImpl][addPersistentCondition] Add new status: {0}|{1}";
	/**
	 * Under this package's fmt, the apostrophes around {0} stay in the output and {0} is still
	 * replaced.
	 */
	public static final String LOCALIZED_MESSAGE_IS = "[UPCImpl][isSatisfied0(aPerm)] The localized message is '{0}'.";
	public static final String UNKNOWN_INDEX = "Unknown index: {0}";
	public static final String SAVE_ERR_CLOSING_STREAMS = "[UPCImpl][save] error closing streams";
	public static final String SEND_UPC_EVENT_COND = "[UPCImpl][sendUPCEvent] cond: {0}";
	public static final String INIT_USER_INTERACTION = "[UPCImpl][isSatisfied0(aPerm)] Init userInteraction: {0}";
	public static final String UNKNOWN_DEF_LEVEL = "Unknown default userprompt level: {0}";
	public static final String PROBLEM_INIT_ALL_SERVICES = "Problem while trying to init all UserSessionManager services!";
	public static final String SET_ANSWER_SESSION_NEVER = "[UPCImpl][setAnswer] SESSION_NEVER";
	public static final String SEND_UPC_EVENT_LISTENER = "[UPCImpl][sendUPCEvent] Send to UPCEventListener: {0}";
	public static final String DEF_LEVEL_IMPOSSIBLE = "Default userprompt level is not among possible levels: {0}";
	public static final String ANSWER_ANSWER = "[UPCHelper][setAnswer] answer: {0}";
	public static final String WRONG_CONSTRUCTOR_PARAMS = "Constructor called with wrong parameters.";
	/**
	 * {0} sits inside the brackets and {1} after the colon. A null value prints as the word null,
	 * because fmt passes each argument through String.valueOf.
	 */
	public static final String SAVE_TMP = "[UPCImpl][save] tmp[{0}]: {1}";
	public static final String EXC_LOADING_CONDS = "[UPCImpl][load] Exception loading conditions from data file...";
	public static final String NOT_SATISFIED_SKIPPING = "[UPCImpl][isSatisfied([], Dic)] not satisfied skipping the rest rCond: {0}";
	public static final String CONDITION_IN_ARR_ISNOT_IMPL = "Condition is not UserPromptConditionImpl!";
	public static final String GENERATED_HASH = "[UPCImpl] Generated hashCode: {0}";
	public static final String USING_ANSWER_CUSTOM = "Using UserPromptConditionAnswerCustomizer: {0} ";
	public static final String UI_FACTORY_UNREGISTERED_SREF = "[UPCHelper][serviceChanged] UserInteractionFactory unregistered sRef: {0}";
	public static final String CONDITION_IN_ARR_CANNOT_BE_NULL = "Conditions in the array could not be null!";
	public static final String UPD_CONDITION = "[UPCImpl][addPersistentCondition] Update condition: {0}";
	public static final String RSC_REMOVE_SESSION = "[UPCImpl][removeSessionCondition] Session: {0}";
	public static final String UI_UNREGISTERED_SREF = "[UPCHelper][serviceChanged] ui unregistered sRef: {0}";
	public static final String GET_INSTANCE_CONDITION_BUNDLE = "[UPCFactory][getInstance0] Created condition for bundle: {0}";
	public static final String APP_HANDLE_PID = "[UPCImpl][isSatisfied0(aPerm)] Application Handle PID is : {0}";
	public static final String CONDITIONS_CLEARED = "clear() conditions cleared!";
	public static final String OLD_UNREG_NEW_FOUND = "[UPCHelper][serviceChanged] Old UserInteractionFactory unregistered and new UserInteractionFactory found : {0}";
	public static final String GET_ANSWER_LEVELS = "[UPCHelper][getAnswer] levels: {0}";
	public static final String UNKNOWN_PERMISSION = "'unknown permission'";
	public static final String UNKNOWN_APP = "'unknown application'";
	public static final String NOT_SATISFIED_IN_CACHE = "[UPCImpl][isSatisfied([], Dic)] not satisfied from cash skipping the rest cCond: {0}";
	public static final String UPD_CONDITION_STATUS = "[UPCImpl][addPersistentCondition] Update status: {0}|{1}";
	public static final String RPC_SAVE_PERSISTENT_CONDITIONS = "[UPCImpl][removePersistentCondition] Save persistentConditions: {0}";
	public static final String GET_INSTANCE_TMP_NOT_NULL = "[UPCFactory][getInstance0] tmp!=null tmp.answer: {0}|{1}";
	public static final String IS_SATISFIED_FAILED = "[UPCImpl][isSatisfied([], Dic)] Failed";
	public static final String SERVICE_CHANGED_EVENT = "[UPCHelper][serviceChanged] event: {0}";
	public static final String GROUP_NULL = "group";
	/**
	 * {0} comes before {1} in the text, so the bundle ID must be the first argument to appear
	 * under the bundleID label.
	 */
	public static final String CREATE_UPC_BID = "[UPCImpl] Creating UPC for bundleID: {0} bundle: {1}";
	public static final String ADD_CONDITION = "[UPCImpl][addPersistentCondition] Add new condition: {0}";
	public static final String INCORRECT_ANSWER = "Incorrect answer!";
	public static final String GET_ANSWER_MESSAGE = "[UPCHelper][getAnswer] message: {0}";
	public static final String PROP_IMSI_NOT_SET = "IMSI is not set as system property {0}!";
	public static final String OBJECT_NOT_ANSWER_CUSTOM = "The new object is not an UserPromptConditionAnswerCustomizer instance.";
}
