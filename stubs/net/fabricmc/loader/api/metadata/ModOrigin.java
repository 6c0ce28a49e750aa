// Stand-in for Fabric Loader's mod origin: the member GrassCompat calls.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
	List<Path> getPaths();
}
