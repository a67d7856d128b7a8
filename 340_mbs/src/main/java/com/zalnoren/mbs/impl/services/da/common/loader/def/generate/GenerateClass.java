package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

/**
 * This class generate byte array that represents proxy class bytecode.
 */
public class GenerateClass {

	/**
	 * Generate byte array that represents proxy class bytecode.
	 * 
	 * @param interfaceClass the interface for which to be created proxy class
	 * @param interfaceClassName interfaceClass full qualified name
	 * @param implClassName implementation class of interfaceClass 
	 * @param abstractClassName abstract class with implementation of basics methods as example proxyTo
	 * @param kernelClassName kernel proxy
	 * @return byte array
	 */
	public static byte[] generateClassBytes(
			Class<?> interfaceClass,
			String interfaceClassName,
			String implClassName,
			String abstractClassName,
			String kernelClassName) {

		// The filter pass has to run before GenerateMethods is built, because the methods, helper
		// methods and bridge map it collects feed every later step.
		FilterMethods filterMethods = new FilterMethods();
		filterMethods.createMethods(interfaceClass);
		GenerateMethods generateMethods = new GenerateMethods(interfaceClass,
				interfaceClassName, implClassName, 
				abstractClassName, 
				kernelClassName,
				filterMethods.getMethods());

		// These steps write one class in sequence, so the signature and constructor come first and
		// the byte array is read only after the bridge methods are added.
		generateMethods.generateClassSignature();
		generateMethods.generateClassConstructor();
		generateMethods.generateInterfaceMethods();
		generateMethods.generateMethodSecure(
				filterMethods.getHelperMethods());
		generateMethods.generateHelperCastMethods(
				filterMethods.getHelperMethods());
		// getMethodIndex returns positions starting from 1 in the filtered method array, so
		// reordering the filter output changes the generated indexes.
		generateMethods.generateGetMethodIndex();
		generateMethods.generateBridgeMethod(
				filterMethods.getMapMethodBridgeMethod());
		return generateMethods.getByteArray();
	}
}
