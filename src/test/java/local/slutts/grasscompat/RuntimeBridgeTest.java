/*
 * Checks RuntimeBridge.adaptShader on small vertex and fragment sources. Grassier Grass shaders
 * must get matching explicit locations, while other shaders pass through untouched.
 */
package local.slutts.grasscompat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RuntimeBridgeTest {
	private static final String VERTEX = """
		#version 330
		#moj_import <minecraft:fog.glsl>
		in vec3 Position;
		in vec2 UV2;
		out vec4 vertexColor;
		flat out int segmentCount;
		""";
	private static final String FRAGMENT = """
		#version 330
		in vec4 vertexColor;
		flat in int segmentCount;
		out vec4 fragColor;
		""";

	/**
	 * A separate-shader-objects extension line is added after #version, and #moj_import becomes
	 * #include. Each varying gets the same location in both stages, such as vertexColor at 2 and
	 * segmentCount at 7, with qualifiers like flat kept after the layout.
	 */
	@Test void adaptShaderGivesBothStagesMatchingLocations() {
		assertEquals("""
			#version 330
			#extension GL_ARB_separate_shader_objects : require
			#include <minecraft:fog.glsl>
			layout(location = 0) in vec3 Position;
			layout(location = 3) in vec2 UV2;
			layout(location = 2) out vec4 vertexColor;
			layout(location = 7) flat out int segmentCount;
			""", RuntimeBridge.adaptShader("grassiergrass", "shaders/core/grass_blades.vsh", VERTEX));
		assertEquals("""
			#version 330
			#extension GL_ARB_separate_shader_objects : require
			layout(location = 2) in vec4 vertexColor;
			layout(location = 7) flat in int segmentCount;
			layout(location = 0) out vec4 fragColor;
			""", RuntimeBridge.adaptShader("grassiergrass", "shaders/core/grass_plant.fsh", FRAGMENT));
	}
	/**
	 * A name with no known location throws and names it, even in a source without #version.
	 * assertSame shows that another namespace or path returns the very same String.
	 */
	@Test void adaptShaderRefusesUndeclaredVaryingAndSkipsOtherShaders() {
		Exception e = assertThrows(IllegalStateException.class, () -> RuntimeBridge.adaptShader("grassiergrass", "shaders/core/grass_plant.fsh", "in float windPhase;"));
		assertEquals("Unknown Grassier Grass shader interface: windPhase", e.getMessage());
		assertSame(FRAGMENT, RuntimeBridge.adaptShader("minecraft", "shaders/core/grass_plant.fsh", FRAGMENT));
		assertSame(VERTEX, RuntimeBridge.adaptShader("grassiergrass", "shaders/core/terrain.vsh", VERTEX));
	}
}
