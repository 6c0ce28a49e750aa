/*
 * Runtime helpers that back rewritten code and shader sources. The GlBuffer handle method is
 * looked up once by reflection when the class initialises; its presence decides availability and
 * lets handles be read with no compile-time link. adaptShader rewrites four of the mod's shader
 * sources in memory so their in and out variables carry fixed locations.
 */
package local.slutts.grasscompat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimeBridge {
	/**
	 * null when the lookup fails; both accessors then return a fallback instead of throwing.
	 */
	private static final Method BUFFER_HANDLE = find();
	private static Method find() {
		try { return Class.forName("com.mojang.renderpearl.backend.opengl.GlBuffer").getMethod("handle"); }
		catch (ReflectiveOperationException e) { System.err.println("[GrassCompat] OpenGL buffer handle unavailable: " + e); return null; }
	}
	public static boolean bufferAvailable() { return BUFFER_HANDLE != null; }
	public static int bufferHandle(Object buffer) {
		// A null buffer or missing method yields handle 0.
		if (buffer == null || BUFFER_HANDLE == null) return 0;
		// Going through Number converts any numeric return type to int.
		try { return ((Number) BUFFER_HANDLE.invoke(buffer)).intValue(); }
		catch (ReflectiveOperationException e) { throw new IllegalStateException("GrassCompat buffer access failed", e); }
	}
	private static final Map<String,Integer> ATTRIBUTE_LOCATIONS = Map.of("Position",0,"Color",1,"UV0",2,"UV2",3,"Normal",4);
	private static final Map<String,Integer> VARYING_LOCATIONS = Map.of(
		"sphericalVertexDistance",0,"cylindricalVertexDistance",1,"vertexColor",2,
		"texCoord0",3,"noiseCoord",4,"bladeHeight",5,"windForceMagnitude",6,
		"segmentCount",7,"colorWave",8);
	private static final Set<String> TARGETS = Set.of("shaders/core/grass_blades.vsh","shaders/core/grass_blades.fsh","shaders/core/grass_plant.vsh","shaders/core/grass_plant.fsh");
	/**
	 * Matches whole lines like "flat out float bladeHeight;": group 2 is the direction, 4 the
	 * name; lines with a layout, array or initialiser do not match and stay as they are.
	 */
	private static final Pattern DECL = Pattern.compile("(?m)^(flat\\s+)?(in|out)\\s+(\\w+)\\s+(\\w+);$");
	// Adds explicit locations to shader inputs and outputs so separate shader objects link
	public static String adaptShader(String id, String path, String source) {
		// Sources from another mod or another path come back untouched.
		if (!id.equals("grassiergrass") || !TARGETS.contains(path)) return source;
		String s = source.replace("#moj_import","#include");
		// The extension line goes right after the version line, and only when not already present.
		if (!s.contains("#extension GL_ARB_separate_shader_objects")) s = s.replace("#version 330","#version 330\n#extension GL_ARB_separate_shader_objects : require");
		boolean vertex = path.endsWith(".vsh");
		Matcher m = DECL.matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String name = m.group(4), dir = m.group(2);
			// Vertex inputs take attribute slots; fragment output fragColor is 0; every other
			// varying takes its slot from the one shared table, so both stages agree.
			Integer location = vertex && dir.equals("in") ? ATTRIBUTE_LOCATIONS.get(name) : !vertex && dir.equals("out") && name.equals("fragColor") ? (Integer) 0 : VARYING_LOCATIONS.get(name);
			// An unlisted name fails loudly rather than getting a slot that could collide.
			if (location == null) throw new IllegalStateException("Unknown Grassier Grass shader interface: " + name);
			// quoteReplacement keeps characters such as $ in the line from being read as group
			// references.
			m.appendReplacement(out, Matcher.quoteReplacement("layout(location = " + location + ") " + m.group()));
		}
		m.appendTail(out);
		System.out.println("[GrassCompat] Adapted shader in memory: " + path);
		return out.toString();
	}
}
