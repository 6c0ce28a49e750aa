// Stand-in for the host's part at game start: Fabric Loader makes the mods known, then Mixin
// reads GrassCompat's config, creates its plugin and calls onLoad with the config's package.
// Arguments: the Minecraft version, then the Grassier Grass jar (none: the mod is absent).
package example;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

public final class GameStart {
	public static void main(String[] args) throws Exception {
		FabricLoader.register("minecraft", args[0]);
		if (args.length > 1) FabricLoader.register("grassiergrass", "1.4.5", Path.of(args[1]));
		JsonObject config;
		try (Reader in = new InputStreamReader(GameStart.class.getResourceAsStream("/grasscompat.mixins.json"), StandardCharsets.UTF_8)) {
			config = new JsonParser().parse(in).getAsJsonObject();
		}
		IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString()).getDeclaredConstructor().newInstance();
		try {
			plugin.onLoad(config.get("package").getAsString());
		} catch (IllegalStateException e) {
			System.out.println(e + "\nCaused by: " + e.getCause());
		}
	}
}
