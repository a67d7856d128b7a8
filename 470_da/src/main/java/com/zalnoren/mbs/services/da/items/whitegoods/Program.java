package com.zalnoren.mbs.services.da.items.whitegoods;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Represents a program.
 */
@Version("1.0.0")
public final class Program
{
	private final String	id;
	private final String	name;

	/**
	 * The constructor of the program.
	 * 
	 * @param id
	 *            The identifier of the program.
	 * @param name
	 *            The name of the program.
	 * 
	 * @throws IllegalArgumentException
	 *             If the argument identifier is null or empty.
	 */
	@Constructor({"id", "name"})
	public Program(final String id,
	               final String name)
	{
		if (null == id)
		{
			throw new IllegalArgumentException("The program identifier cannot be null.");
		}

		if (0 == id.length())
		{
			throw new IllegalArgumentException("The program identifier cannot be an empty string.");
		}

		this.id = id;
		// The name is not checked and may be null or empty; only the identifier is required.
		this.name = name;
	}

	/**
	 * Gets the program identifier. It identifies the program in the selector.
	 * 
	 * @return The program identifier.
	 */
	@Description("Represents the program identifier.")
	public String getId()
	{
		return id;
	}

	/**
	 * Gets the program name.
	 * 
	 * @return The program name.
	 */
	@Description("Represents the program name.")
	public String getName()
	{
		return name;
	}

	@Override
	public int hashCode()
	{
		// Hashes only the identifier, matching equals, so programs with the same id but different
		// names collapse to one entry in the selector's program set.
		return id.hashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if(this == obj)
		{
			return true;
		}

		if (obj instanceof Program)
		{
			final Program another = (Program) obj;

			// Equality depends on the identifier alone; the name is ignored. The constructor
			// rejects a null id, so this call cannot fail.
			return id.equals(another.id);
		}

		return false;
	}
}
