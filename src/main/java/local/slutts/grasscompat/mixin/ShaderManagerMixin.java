package local.slutts.grasscompat.mixin;

import local.slutts.grasscompat.RuntimeBridge;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Hands each shader file's text to RuntimeBridge as soon as it is read, so loading goes on with
 * the adapted source.
 */
@Mixin(targets = "net.minecraft.client.renderer.ShaderManager", remap = false)
abstract class ShaderManagerMixin {
	// The first String stored in loadShader is the file's text; its first argument is the file's id.
	@ModifyVariable(method = "loadShader", at = @At("STORE"), ordinal = 0)
	private static String grasscompat$adaptShader(String source, Identifier id) {
		// Whatever is returned replaces the stored text; RuntimeBridgeTest shows files outside the
		// grassiergrass namespace, or at other paths, come back as the same object.
		return RuntimeBridge.adaptShader(id.getNamespace(), id.getPath(), source);
	}
}
