package com.zalnoren.mbs.impl.services.automation.core;

import com.zalnoren.mbs.impl.services.automation.core.util.BindingUtil;
import com.zalnoren.mbs.impl.services.automation.core.util.CommonUtil;
import com.zalnoren.mbs.impl.services.automation.core.util.ConstantBindingUtil;
import com.zalnoren.mbs.impl.services.automation.util.InputBindingUtil;
import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.impl.services.automation.util.TypeConverter;
import com.zalnoren.mbs.impl.services.automation.util.TypeUtil;
import com.zalnoren.mbs.impl.services.automation.util.ValidationUtil;
import com.zalnoren.mbs.services.automation.Handler;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.Rule;
import com.zalnoren.mbs.services.automation.RuleStatus;
import com.zalnoren.mbs.services.automation.handler.ActionHandler;
import com.zalnoren.mbs.services.automation.handler.ConditionHandler;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerFactory;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.util.security.SecurityUtil;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an implementation of {@link Rule} interface.
 */
public class RuleImpl implements Rule{
	
	/** Universal Identifier */
	private final String uid;
	/** Name the name of the rule */
	private String name;
	/** Description of the Rule */
	private String description;
	/** Tags assigned to the Rule */
	private Set<String> tags;
	/** The triggers of the Rule */
	private Set<Instruction> triggers;
	/** The flow of the Rule */
	private List<Instruction> flow;
	/** The status of the Rule */
	private RuleStatus status;
	/** Define the flag of modification */
	private boolean modifiable;
	/** The handler thread executor */
	private ExecutorService executor;
	/** The rules handlers */
	private final Map<String, Object> triggerHandlers = new ConcurrentHashMap<String, Object>();
	/** The deactivated trigger handlers */
	private final Set<String> deactivatedTriggers = new HashSet<String>();
	/** Automation Admin reference used to dynamically retrieve specific service components */
	private AutomationAdminImpl admin;
	
	/** The logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(AutomationAdminImpl.class);

	/**
	 * Creates an instance of {@link RuleImpl} class according to the specified arguments.
	 * @param uid the rule UID
	 */
	public RuleImpl(final String uid) {
		// Name, description, tags, triggers and flow all start null, so update must run before
		// getInstructions, containsHandler, run or createTriggerHandlers.
		this(uid, null, null, null, null, null);
	}

	/**
	 * Creates an instance of {@link RuleImpl} class according to the specified arguments.
	 * @param uid the rule UID
	 * @param name the rule name
	 * @param description the rule description
	 * @param tags the rule tags
	 * @param triggers the rule triggers
	 * @param flow the rule flow
	 */
	public RuleImpl(final String uid, final String name, final String description, final Set<String> tags, final Set<Instruction> triggers, List<Instruction> flow) {
		this.uid = uid;
		this.name = name;
		this.description = description;
		// Tags are copied and wrapped, so later changes to the caller's set are not seen through
		// getTags.
		this.tags = Collections.unmodifiableSet(TypeUtil.copy(tags));
		this.triggers = triggers;
		this.flow = flow;
		this.status = new RuleStatusImpl(RuleStatus.State.UNRESOLVED, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUID() {
		return this.uid;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized String getName() {
		return this.name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized String getDescription() {
		return this.description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Set<String> getTags() {
		return this.tags;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Set<Instruction> getTriggers() {
		return this.triggers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized List<Instruction> getFlow() {
		return this.flow;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized RuleStatus getStatus() {
		return this.status;
	}
	
	/**
	 * Sets new status.
	 * @param status the new rule status
	 */
	synchronized void setStatus(RuleStatus status) {
		// An event is posted only when the status actually changes and an admin is set; the field
		// is always assigned.
		if (admin != null && !this.status.equals(status)) {
			admin.postRuleStatusEvent(this.uid, status);
			String statusDescription = status.getDescription();
			LOGGER.debug("[Rule {}] Status {}. {}", new Object[] {this.uid, status.getState(), statusDescription == null ? "" : statusDescription} );
		}
		this.status = status;
	}

	/**
	 * Check if the rule is modifiable.
	 *
	 * @return true if the rule could be modified, false otherwise
	 */
	public boolean isModifiable() {
		return this.modifiable;
	}

	/**
	 * Set whether the rule is modifiable. Allow setting the modifiable 
	 * property from outside the rule management.
	 *
	 * @param modifiable true if the rule could be modified, false otherwise
	 */
	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}

	synchronized List<Instruction> getInstructions() {
		List<Instruction> instructions = new ArrayList<Instruction>();
		instructions.addAll(triggers);
		instructions.addAll(flow);
		return instructions;
	}
	
	synchronized void setAdmin(AutomationAdminImpl admin) {
		this.admin = admin;
	}
	
	/**
	 * Submissions made while no executor exists, that is before activation or after a stop, are
	 * dropped without notice.
	 */
	void execute(Runnable run) {
		ExecutorService executor = this.executor;
		if (executor == null) {
			return;
		}
		executor.submit(run);
	}
	
	/**
	 * Runs one pass of the flow. State is checked and the flow copied under the lock, but handlers
	 * run outside it, so update or dispose may happen during a pass.
	 */
	void run(final Map<String, Object> context) {
		List<Instruction> flowSnapshot;
		synchronized (this) {
			// Only a RESOLVED rule runs, so a pass already ACTIVE blocks another from starting.
			if (this.status.getState() != RuleStatus.State.RESOLVED) {
				LOGGER.debug("[Rule {}] Execution can't run - status is {}.", this.uid, this.status.getState());
				return;
			}
			LOGGER.debug("[Rule {}] Execution started.", this.uid);
			setStatus(new RuleStatusImpl(RuleStatus.State.ACTIVE));
			flowSnapshot = new ArrayList<Instruction>(this.flow);
		}
		/* data contains the return value of the instruction, which are accessible between  
		 * several executions of the handlers inside the Automation Service  
		 * e.g.: Return value of the condition handlers is used to decide whether   
		 * to execute an action handler or not.
		 */
		final Map<String, Object> executionContext = new HashMap<String, Object>(context);
		// Each step's outputs become visible to later steps as "instructionId/outputName" keys in
		// executionContext.
		for (final Instruction instruction : flowSnapshot) {
			final String instructionId = instruction.getId();
			final Handler handler = admin.getHandlerInternal(instruction.getHandlerUID());
			try {
				final Map<String, Object> inputs = Collections.unmodifiableMap(prepareHandlerInputValues(executionContext, instruction.getBindings(), handler.getInputs()));
				final Map<String, Object> outputs = new HashMap<String, Object>();
				if (handler instanceof ConditionHandler) {
					if (!checkCondition(instructionId, (ConditionHandler) handler, inputs, outputs)) {
						// An unsatisfied condition ends the whole pass, not just the following
						// action.
						break;
					}
				} else if (handler instanceof ActionHandler) {
					executeAction(instructionId, (ActionHandler) handler, inputs, outputs);
				}
				addInstructionOutputToContext(instructionId, outputs, executionContext);
			} catch (Throwable t) {
				if (t instanceof InvocationTargetException) {
					LOGGER.error("[Rule {}] Instruction '{}' execution failed.", new Object[] {this.uid, instructionId, t.getCause()});
				} else {
					LOGGER.error("[Rule {}] Instruction '{}' execution failed.", new Object[] {this.uid, instructionId, t});
				}
				// Any failure, including a missing handler, stops the rest of the flow.
				break;
			}
		}
		LOGGER.debug("[Rule {}] Execution finished.", this.uid);
		synchronized (this) {
			// The status is reset only if it is still ACTIVE; a dispose or deactivate during the
			// pass keeps its own state.
			if (this.status.getState() == RuleStatus.State.ACTIVE) {
				setStatus(new RuleStatusImpl(RuleStatus.State.RESOLVED));
			}
		}
	}

	void addInstructionOutputToContext(final String instructionId, final Map<String, Object> output, final Map<String, Object> context) {
		for (Map.Entry<String, ?> entry: output.entrySet()) {
			context.put(instructionId + '/' + entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Add system output to context.
	 * @param context the data context of the instruction
	 * @param inputSource the input source
	 */
	private static void addSystemOutputToContext(final Map<String, Object> context, final Map<String, Object> inputSource) {
		Long timestamp = (Long) inputSource.get("timestamp");
		// Uses the trigger's timestamp when given, else the current time, so every handler sees a
		// "timestamp" entry.
		context.put("timestamp", timestamp != null ? timestamp : new Long(System.currentTimeMillis()));
	}


	/**
	 * Prepare input values that will be passed to the handler.
	 * @param inputs the input values
	 * @param bindings the collection of InputBindings of the handler
	 * @param inputsMetadata the metadata of the handler inputs
	 * @return a map of input names with input values
	 * @throws ClassNotFoundException thrown when there is an error with the class for the input 
	 * @throws IllegalAccessException if cannot be access complex data object field by reflection
	 * @throws InvocationTargetException if cannot invoke complex data object get method by reflection
	 */
	private Map<String, Object> prepareHandlerInputValues(final Map<String, Object> inputs, final Set<InputBinding> bindings, final List<ParameterMetadata> inputsMetadata) throws IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		Map<String, Object> context = new HashMap<String, Object>();
		// Always add system outputs to the execution context of the handler.
		addSystemOutputToContext(context, inputs);
		// If the handler doesn't have input parameters, then return the data context
		if (inputsMetadata == null || inputsMetadata.isEmpty()) {
			// A handler declaring no inputs must have no bindings, otherwise the instruction
			// fails.
			if (bindings.isEmpty()) {
				return context;
			}
			throw new IllegalArgumentException("No input bindings expected.");
		}
		for (final InputBinding binding: bindings) {
			String bindingSource = binding.getSource();
			String bindingId = binding.getId();
			final ParameterMetadata inputMetadata = BindingUtil.getMetadataById(bindingId, true, inputsMetadata);
			Object value;
			switch (binding.getType()) {
			// Every binding type not listed below is treated as a constant.
			default:
				value = ConstantBindingUtil.deserializeConstant(binding, getFunctionalItemAdminSpi(), inputMetadata);
				break;
			case INSTRUCTION: 
				value= resolveInstruction(bindingId, bindingSource, inputs, inputMetadata);
				break;
			case SYSTEM:
				value = convertSystemValue(context, bindingId, bindingSource, inputMetadata);
				break;
			case VARIABLE:
				throw new IllegalArgumentException("Resolving binding '" + bindingId + "' fails by unresolved variable " + bindingSource);
			}
			// Each resolved value is validated before it is stored, so a handler never receives a
			// value that failed its metadata.
			ValidationUtil.validateAgainstMetadata(inputMetadata, value);
			context.put(bindingId, value);
		}
		return context;
	}
	private Object convertSystemValue(final Map<String, Object> context, final String bindingId, final String bindingSource, final ParameterMetadata inputMetadata) {
		Object value = context.get(bindingSource);
		try {
			return 	TypeConverter.getCorrectValue(value, (TypeConverter.findClasses(inputMetadata, getFunctionalItemAdminSpi())));
		} catch (IllegalArgumentException e) {
			throw generateIncompatibleValueException(bindingId, bindingSource, InputBinding.Type.SYSTEM.toString(), e); 
		}
	}
	
	private Object resolveInstruction(final String bindingId, final String bindingSource, final Map<String, Object> inputs, final ParameterMetadata inputMetadata) throws IllegalAccessException, InvocationTargetException {
		String[] bindingTokens = InputBindingUtil.splitBindingSource(bindingSource);
		// A source split into "instruction", "output" and an optional third token becomes the
		// context key "instruction/output"; the third token goes into the complex-data lookup.
		String inputReference = (bindingTokens[0] + '/' + bindingTokens[1]);
		Object value = inputs.get(inputReference);
		// A missing binding value is only acceptable if the input parameter is not required
		if (null == value) {
			// A key present with a null value is passed as null, even when the input is required.
			if (inputMetadata.isRequired() && !inputs.containsKey(inputReference)) {
				throw new IllegalArgumentException("The input value of '" + bindingId + "' is required but missing");
			} else {
				return null;
			}			
		}
		// Check if there is a complex data structure reference in the binding source
		FunctionalItemAdminSpi fiAdminSpi = getFunctionalItemAdminSpi();
		if (bindingTokens.length == 3) {
			value = InputBindingUtil.resolveComplexDataReference(fiAdminSpi, value, ReferenceUtil.splitReferenceToTokens(bindingTokens[2]));
		}
		// Convert the value to the type expected by the input metadata
		try {
			return TypeConverter.getCorrectValue(value, (TypeConverter.findClasses(inputMetadata, fiAdminSpi)));
		} catch (IllegalArgumentException e) {
			throw generateIncompatibleValueException(bindingId, bindingSource, InputBinding.Type.INSTRUCTION.toString(), e);
		}
	}

	/**
	 * Creates new IllegalArgumentException
	 * @param bindingId the id of the binding
	 * @param bindingSource the source of the binding
	 * @param outputType type of the incompatible value
	 * @param e the exception thrown during binding
	 * @return IllegalArgumentException the IllegalArgumentException generated for the current binding
	 */
	private static IllegalArgumentException generateIncompatibleValueException(final String bindingId, final String bindingSource, final String outputType, IllegalArgumentException e) {
		return new IllegalArgumentException("Resolving input '" + bindingId + "' failed because of incompatible value received from " + outputType + " output '" + bindingSource + '\'', e);
	}

	/**
	 * Get Functional Item Admin SPI.
	 * @return Functional Item Admin SPI
	 */
	private synchronized FunctionalItemAdminSpi getFunctionalItemAdminSpi() {
		// The admin is dropped when the rule is disposed; calls after that fail with
		// IllegalStateException.
		if (admin != null) {
			return admin.functionalItemAdminSpi;
		}
		throw new IllegalStateException("Rule is disposed.");
	}
	
	/**
	 * Executes the condition handler.
	 * @param instructionId the instruction id of the condition
	 * @param handler the condition handler to execute
	 * @param inputs the handler inputs
	 * @param outputs the gathered output from the handler
	 * @return true for satisfied
	 * @throws Exception exception thrown in handler execution
	 */
	private boolean checkCondition(final String instructionId, final ConditionHandler handler, final Map<String, Object> inputs, final Map<String, Object> outputs)throws Exception {
		LOGGER.debug("[Rule {}] Condition '{}' evaluation started.", this.uid, instructionId);
		boolean res = handler.isSatisfied(inputs, outputs);
		LOGGER.debug("[Rule {}] Condition '{}' is {}.", new Object[] {this.uid, instructionId, res ? "satisfied" : "unsatisfied"});
		return res;
	}
	
	/**
	 * Executes the action handler.
	 * @param instructionId - the instruction id of the action
	 * @param handler the action handler to execute
	 * @param inputs inputs the handler inputs
	 * @param outputs outputs the gathered output from the handler
	 * @throws Exception exception thrown in handler execution
	 */
	private void executeAction(final String instructionId, final ActionHandler handler, final Map<String, Object> inputs, final Map<String, Object> outputs)throws Exception {
		// An action is skipped if the rule left ACTIVE during the pass, for example through
		// deactivate.
		if (getStatus().getState() == RuleStatus.State.ACTIVE) {
			LOGGER.debug("[Rule {}] Action '{}' execution started.", this.uid, instructionId);
			handler.execute(inputs, outputs);
			LOGGER.debug("[Rule {}] Action '{}' execution finished.", this.uid, instructionId);
		}
	}
	
	/**
	 * Builds one trigger per trigger instruction. Any failure disposes the rule as UNRESOLVED and
	 * closes the triggers already created.
	 */
	synchronized void createTriggerHandlers(final Map<String, Map<String, Object>> triggerConfigs) {
		for (Instruction instruction : triggers) {
			String instructionId = instruction.getId();
			String handlerUID = instruction.getHandlerUID();
			try {
				Handler handler = admin.getHandlerInternal(handlerUID);
				// A handler that is not a TriggerHandlerFactory fails this cast and takes the
				// dispose path below.
				TriggerHandlerFactory triggerFactory = (TriggerHandlerFactory) handler;
				Map<String, Object> configuration = triggerConfigs.get(instructionId);
				AutoCloseable trigger = triggerFactory.getHandler(configuration, new TriggerHandlerCallbackImpl(instructionId, this));
				LOGGER.debug("[Rule {}] Instruction '{}' trigger created by handler '{}'.", new Object[] {this.uid, instructionId, handlerUID});
				triggerHandlers.put(instructionId, trigger);
			} catch (Throwable t) {
				String msg = CommonUtil.getErrorMessage(t);
				LOGGER.debug("[Rule {}] Instruction '{}' error: {}", new Object[] {this.uid, instructionId, msg });
				dispose(RuleStatus.State.UNRESOLVED, "Instruction '" + instructionId + "' error: " + msg);
				return;
			}
		}
		activate(null);
	}

	/**
	 * The rule becomes RESOLVED only when no trigger remains deactivated. The single-thread
	 * executor is created lazily and kept across activations.
	 */
	synchronized void activate(final String instructionId) {
		if (instructionId != null) {
			deactivatedTriggers.remove(instructionId);
		}
		if (deactivatedTriggers.isEmpty()) {
			if (this.executor == null) {
				final SecurityUtil securityUtil = new SecurityUtil(false);
				this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
					@Override
					public Thread newThread(final Runnable r) {
						return securityUtil.createThread(r, "Rule " + uid);
					}
				});
			}
			setStatus(new RuleStatusImpl(RuleStatus.State.RESOLVED));
			LOGGER.debug("[Rule {}] Activation has finished.", this.uid);
		}
	}
	
	synchronized void dispose(final RuleStatus.State state, final String statusDescription) {
		stopExecutor(state, statusDescription);
		for (Instruction instruction : triggers) {
			removeTrigger(instruction.getId());
		}
	}
	
	/**
	 * The given trigger is marked deactivated and kept open; every other trigger is closed. Only
	 * activate with the same id clears the mark.
	 */
	synchronized void deactivate(final RuleStatus.State state, final String instructionId, final String statusDescription) {
		deactivatedTriggers.add(instructionId);
		stopExecutor(state, statusDescription);
		for (Instruction instruction : triggers) {
			String id = instruction.getId();
			if (deactivatedTriggers.contains(id)) {
				continue;
			}
			removeTrigger(id);
		}
	}
	
	private void removeTrigger(String instructionId) {
		Object trigger = triggerHandlers.remove(instructionId);
		// A null or non-closeable entry is just removed.
		if (trigger instanceof AutoCloseable) {
			try {
				LOGGER.debug("[Rule {}] Instruction '{}' trigger disposing.", this.uid, instructionId);
				((AutoCloseable) trigger).close();
				LOGGER.debug("[Rule {}] Instruction '{}' trigger disposed.", this.uid, instructionId);
			} catch (Exception e) {
				LOGGER.error("[Rule {}] Instruction '{}' trigger disposing fails.", new Object[] {this.uid, instructionId, e});
			}
		}
	}

	synchronized void stopExecutor(final RuleStatus.State state, final String statusDescription) {
		if (this.executor != null) {
			// shutdownNow runs privileged so the caller's security context does not block
			// interrupting the rule thread.
			AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
				executor.shutdownNow();
				return null;
			});
			this.executor = null;
		}
		// The status is set even when no executor was running.
		setStatus(new RuleStatusImpl(state, statusDescription));
	}
	
	synchronized boolean containsHandler(String handlerUID) {
		return containsHandler(handlerUID, triggers) || containsHandler(handlerUID, flow);
	}
	
	private static boolean containsHandler(String handlerUID, Collection<Instruction> instructions) {
		for (Instruction instruction : instructions) {
			if (handlerUID.equals(instruction.getHandlerUID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Identity is the UID alone, consistent with equals.
	 */
	@Override
	public int hashCode() {
		return uid.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof RuleImpl) {
			return uid.equals(((RuleImpl) obj).uid);
		}
		return false;
	}

	synchronized void update(final String name, final String description, final Set<String> tags, final Set<Instruction> triggers, final List<Instruction> flow) {
		this.name = name;
		this.description = description;
		this.tags = Collections.unmodifiableSet(TypeUtil.copy(tags));
		this.triggers = triggers;
		this.flow = flow;
	}
}
