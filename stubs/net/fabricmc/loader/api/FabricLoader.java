// Stand-in for Fabric Loader's entry point, which no registry serves: only the members that
// GrassCompat calls, plus register, through which the host's part makes a mod known.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface FabricLoader {
	Map<String, ModContainer> MODS = new HashMap<>();
	/**
	 * Each call gives a new lambda over MODS, unlike Fabric Loader's single shared instance.
	 */
	static FabricLoader getInstance() { return id -> Optional.ofNullable(MODS.get(id)); }
	static void register(String id, String version, Path... paths) { MODS.put(id, new Mod(version, List.of(paths))); }
	Optional<ModContainer> getModContainer(String id);
	/** One registered mod; it serves as its own metadata, version and origin. */
	record Mod(String version, List<Path> paths) implements ModContainer, ModMetadata, ModOrigin, Version {
		@Override public ModMetadata getMetadata() { return this; }
		@Override public ModOrigin getOrigin() { return this; }
		@Override public Version getVersion() { return this; }
		@Override public String getFriendlyString() { return version; }
		@Override public List<Path> getPaths() { return paths; }
	}
}
