package local.slutts.grasscompat.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty on purpose: Mixin hands only the targets of a config's mixins to the plugin's preApply,
 * so this names the Grassier Grass classes that use the render API.
 */
@Mixin(targets = {"com.leonardoinc22.shortgrass.client.GrassPipelines", "com.leonardoinc22.shortgrass.client.GrassRenderer", "com.leonardoinc22.shortgrass.client.GlBufferAccess"}, remap = false)
abstract class GrassTargetsMixin {}
