package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Clock Configuration Class.
 */
@Item
@Name("Z-Wave Configuration")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Clock Configuration Class.")
@ProviderType
public interface Configuration extends FunctionalItem {

	/**
	 * Gets the value of a configuration parameter.
	 *
	 * @param parameterNumber Configuration parameter number to get.
	 * @return Returned value of the configuration parameter.
	 *
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Gets the value of a configuration parameter.")
	long get(@Description("Specifies which configuration parameter value is to be get.") @Numeric(min = "1", max = "255") int parameterNumber) throws IOException;

	/**
	 * Sets a new value of configuration parameter.
	 *
	 * @param parameterNumber Configuration parameter number to set.
	 * @param length The number of bytes used for the configuration value.
	 * @param value Value of the configuration parameter.
	 *
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Sets a new value of configuration parameter.")
	void set(@Description("Specifies which configuration parameter value is to be set.") @Numeric(min = "1", max = "255") int parameterNumber,
		  @Description("Indicates the number of bytes used for the configuration value. This field can take values 1, 2 or 4.") ParameterLength length,
		  @Description("The new configuration value.") long value) throws IOException;

	/**
	 * Sets to default factory setting the configuration parameter.
	 *
	 * @param parameterNumber The number of configuration parameter.
	 *
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Sets to default factory setting the configuration parameter.")
	void reset(@Description("Specifies which configuration parameter value is to be set to factory default.") @Numeric(min = "1", max = "255") int parameterNumber) throws IOException;

	/**
	 * Defines the size of the parameter to be set.
	 */
	enum ParameterLength {
		/**
		 * Byte widths of a configuration value; value() is the width, here 1, 2 or 4, never the
		 * ordinal 0, 1 or 2. No 3-byte size exists.
		 */
		SIZE_1(1),
		SIZE_2(2),
		/**
		 * SIZE_4 carries up to four bytes, which is why set takes a long: for example a value of
		 * 0xFFFFFFFF (4294967295) fits a long but overflows a signed int.
		 */
		SIZE_4(4);

		private int value;

		/**
		 * Returns the byte count given to the constructor, for example 2 for SIZE_2.
		 */
		public int value() {
			return this.value;
		}

		/**
		 * The width is fixed per constant at creation and never changed afterward.
		 */
		ParameterLength(int  value) {
			this.value = value;
		}
	}

}
