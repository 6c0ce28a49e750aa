package local.slutts.grasscompat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompatibilityPluginTest {
	@Test void loadRefusesEachUnsupportedSetup(@TempDir Path dir) throws Exception {
		refused("NoSuchElementException");
		Path jar = Files.writeString(dir.resolve("grass.jar"), "not the original build");
		FabricLoader.register("minecraft", "26.2");
		FabricLoader.register("grassiergrass", "1.4.5", jar);
		refused("Minecraft 26.3 only");
		FabricLoader.register("minecraft", "26.3");
		FabricLoader.register("grassiergrass", "1.4.5", dir);
		refused("Expected original Grassier Grass JAR");
		FabricLoader.register("grassiergrass", "1.4.5", jar);
		refused("Unsupported Grassier Grass file");
	}
	private static void refused(String cause) {
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> new CompatibilityPlugin().onLoad("local.slutts.grasscompat.mixin"));
		assertEquals("GrassCompat validation failed", e.getMessage());
		assertTrue(e.getCause().toString().contains(cause), e.getCause().toString());
	}
}
