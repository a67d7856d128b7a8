/*
 * Script text with its language and the bundle that supplied it. Equality and hashCode use only
 * the language and the bundle, so two scripts with different content from the same bundle in the
 * same language are equal.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

import org.osgi.framework.Bundle;

public class ScriptData
{
	private String	language;
	private String	content;

	private Bundle mappingBundleProvider;
	
	public ScriptData( String language, String content, Bundle mappingBundleProvider )
	{
		this.language = language;
		this.content = content;
		this.mappingBundleProvider = mappingBundleProvider;
	}

	public String getScriptLanguage()
	{
		return language;
	}

	public String getScriptContent()
	{
		return content;
	}
	
	public Bundle getMappingBundleProvider()
	{
		return mappingBundleProvider;
	}

	@Override
	public int hashCode()
	{
		return language.hashCode() + ( mappingBundleProvider == null ? 0 : mappingBundleProvider.hashCode() );
	}

	@Override
	public boolean equals( Object object )
	{
		if ( this == object )
		{
			return true;
		}

		if ( !( object instanceof ScriptData ) )
		{
			return false;
		}

		ScriptData otherScriptData = (ScriptData) object;
		// Bundles are compared by reference, and language must be non-null since it is
		// dereferenced here and in hashCode.
		return mappingBundleProvider == otherScriptData.mappingBundleProvider && language.equals( otherScriptData.language );
	}

}
