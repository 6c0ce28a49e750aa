// Stand-in for Fabric Loader's mod version: the member GrassCompat calls.
package net.fabricmc.loader.api;

public interface Version {
	String getFriendlyString();
}
