/*
 * Runs one privileged dispatcher action on a new thread. A Builder collects the dispatcher,
 * SecurityUtil, logger, action code, log message and arguments. Calling build hands out the
 * configured executor and disables the builder. Calling execute starts a thread whose run passes
 * everything to SecurityUtil.doPrivileged and logs any exception as a warning with the configured
 * message.
 */
package com.zalnoren.mbs.impl.services.mdns.jmdns;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public final class PrivilegedExecutor implements Runnable {
	private PrivilegedDispatcher dispatcher;
	private SecurityUtil securityUtil;
	private Logger logger;
	private int actionType;
	/**
	 * Stays null until addArgument is first called, so an action with no arguments receives null.
	 */
	private List<Object> arguments;
	private String loggerMessage;

	public static Builder getBuilder() {
		return new Builder(new PrivilegedExecutor());
	}

	private PrivilegedExecutor() {
	}

	/**
	 * Returns the started thread so callers can join it; failures are logged on that thread and
	 * never rethrown.
	 */
	public Thread execute() {
		Thread result = new Thread(this);
		result.start();
		return result;
	}

	@Override
	public void run() {
		try {
			// the collected arguments are passed as a single list argument
			securityUtil.doPrivileged(dispatcher, actionType, arguments);
		} catch (Exception e) {
			logger.warn(loggerMessage, e);
		}
	}

	/**
	 * Each setter throws IllegalStateException once build has run, because build nulls the held
	 * executor.
	 */
	public static final class Builder {
		private PrivilegedExecutor executor;

		public Builder(PrivilegedExecutor executor) {
			this.executor = executor;
		}

		public Builder setDispatcher(PrivilegedDispatcher dispatcher) {
			if (this.executor == null) {
				throw new IllegalStateException("Operation already executed. Configuration can not be changed");
			}
			this.executor.dispatcher = dispatcher;
			return this;
		}

		public Builder setSecurityUtil(SecurityUtil securityUtil) {
			if (this.executor == null) {
				throw new IllegalStateException("Operation already executed. Configuration can not be changed");
			}
			this.executor.securityUtil = securityUtil;
			return this;
		}

		public Builder setLogger(Logger logger) {
			if (this.executor == null) {
				throw new IllegalStateException("Operation already executed. Configuration can not be changed");
			}
			this.executor.logger = logger;
			return this;
		}

		public Builder setActionType(int actionType) {
			if (this.executor == null) {
				throw new IllegalStateException("Operation already executed. Configuration can not be changed");
			}
			this.executor.actionType = actionType;
			return this;
		}

		public Builder setLoggerMessage(String loggerMessage) {
			if (this.executor == null) {
				throw new IllegalStateException("Operation already executed. Configuration can not be changed");
			}
			this.executor.loggerMessage = loggerMessage;
			return this;
		}

		/**
		 * Arguments keep the order in which they were added.
		 */
		public Builder addArgument(Object argument) {
			if (this.executor == null) {
				throw new IllegalStateException("Operation already executed. Configuration can not be changed");
			}
			if (this.executor.arguments == null) {
				this.executor.arguments = new ArrayList<>();
			}
			this.executor.arguments.add(argument);
			return this;
		}

		public PrivilegedExecutor build() {
			PrivilegedExecutor result = executor;
			// Clearing the reference makes later setter calls fail instead of changing an executor
			// that may already be running, and a second build returns null.
			executor = null;
			return result;
		}
	}
}
