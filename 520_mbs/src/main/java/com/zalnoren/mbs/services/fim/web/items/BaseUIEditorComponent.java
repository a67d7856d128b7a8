package com.zalnoren.mbs.services.fim.web.items;

import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;

import java.util.Set;

/**
 * A {@link UIEditorComponent} functional item with fixed types, script URL and ranking;
 * registered and unregistered like any functional item.
 */
public class BaseUIEditorComponent extends AbstractFunctionalItem implements UIEditorComponent {

	private final Set<String> types;
	private final String url;
	private final int ranking;

	/**
	 * Creates the editor module.
	 *
	 * @param uid the functional item UID
	 * @param types the edited types
	 * @param url the module's script URL
	 * @param ranking the ranking
	 */
	public BaseUIEditorComponent(String uid, Set<String> types, String url, int ranking) {
		super(uid);
		// The set is kept as given, so later changes to it show through getTypes.
		this.types = types;
		this.url = url;
		this.ranking = ranking;
	}

	@Override
	public Set<String> getTypes() {
		return types;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public Integer getRanking() {
		// Autoboxed, since the RANKING property is declared as Integer.
		return ranking;
	}
}
