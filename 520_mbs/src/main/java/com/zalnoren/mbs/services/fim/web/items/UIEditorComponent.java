package com.zalnoren.mbs.services.fim.web.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Property;

import java.util.Set;

/**
 * A module of the web UI's item editor: the script at a URL that edits values of the given
 * functional item types ('+' before a class name also takes its subclasses).
 */
@Item
public interface UIEditorComponent extends FunctionalItem {

	/** The types the module edits. */
	@Property(type = { Set.class, String.class }, access = "R")
	static final String TYPES = "types";

	/** The URL of the module's script. */
	@Property(type = String.class, access = "R")
	static final String URL = "url";

	/** The ranking among modules for the same type. */
	@Property(type = Integer.class, access = "R")
	static final String RANKING = "ranking";

	/**
	 * A leading '+' on a class name also covers its subclasses.
	 */
	Set<String> getTypes();

	String getUrl();

	/**
	 * Used to order modules that edit the same type.
	 */
	Integer getRanking();
}
