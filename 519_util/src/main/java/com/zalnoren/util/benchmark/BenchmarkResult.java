package com.zalnoren.util.benchmark;

/**
 * One measured run of an operation, kept by a {@link BenchmarkEntry} for its shortest and its
 * longest run.
 */
public final class BenchmarkResult {

	/**
	 * The duration is not kept here; the owning entry holds it as its minimum or maximum time.
	 */
	private final String arguments;

	/**
	 * @param arguments the text form of the arguments of the run, or null
	 */
	public BenchmarkResult(String arguments) {
		this.arguments = arguments;
	}

	/**
	 * Returns the text form of the arguments of the run, or null when it had none.
	 */
	public String getArguments() {
		return arguments;
	}
}
