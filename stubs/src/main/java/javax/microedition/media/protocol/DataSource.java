/*
 * Stand-in for javax.microedition.media.protocol.DataSource of the Mobile Media API (JSR 135), which
 * no registry serves. Only what the project's media players use is declared.
 */
package javax.microedition.media.protocol;

public abstract class DataSource {

	private final String locator;

	public DataSource(String locator) {
		this.locator = locator;
	}

	public String getLocator() {
		return locator;
	}
}
