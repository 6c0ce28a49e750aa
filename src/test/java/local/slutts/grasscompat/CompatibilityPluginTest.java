/*
 * Exercises CompatibilityPlugin the way Mixin calls it. onLoad is checked against a series of
 * unsupported setups registered through FabricLoader. preApply is fed ClassNodes built here with
 * ASM against the 26.2 render API. Rewritten classes are checked either as TraceClassVisitor text
 * or by defining their bytes in a child class loader and calling them. The plugin used by the
 * preApply tests is filled reflectively, so those tests never go through onLoad, and
 * FabricLoader's registry is static, so registrations from one test stay visible to later ones.
 */
package local.slutts.grasscompat;

import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import com.mojang.renderpearl.backend.opengl.GlBuffer;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.TraceClassVisitor;

class CompatibilityPluginTest {
	/**
	 * OLD is the 26.2 package prefix that every generated input is built on; EVENTS is the
	 * internal name of Fabric's world render events class.
	 */
	private static final String OLD = "com/mojang/blaze3d/", EVENTS = "net/fabricmc/fabric/api/client/rendering/v1/WorldRenderEvents";
	/**
	 * LAYOUT is a field descriptor already wrapped in L and ;, while the two builder constants are
	 * bare internal names that the descriptors below wrap themselves.
	 */
	private static final String LAYOUT = "L" + OLD + "pipeline/BindGroupLayout;", LAYOUT_BUILDER = OLD + "pipeline/BindGroupLayout$Builder", PIPELINE_BUILDER = OLD + "pipeline/RenderPipeline$Builder";

	/**
	 * Each step fixes the previous refusal, so onLoad gets one check further: no Minecraft
	 * registered, then the wrong Minecraft version, then a Grassier Grass path that is a
	 * directory, then a JAR holding only a short text. register replaces an id's entry, so
	 * registering grassiergrass again swaps its path. The first step needs the shared registry to
	 * hold no minecraft entry yet.
	 */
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
		// onLoad must wrap each failure in one IllegalStateException. The cause's toString holds
		// both class name and message, so a cause given by type, as in the first step, also
		// matches, and the cause is printed if the check fails.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> new CompatibilityPlugin().onLoad("local.slutts.grasscompat.mixin"));
		assertEquals("GrassCompat validation failed", e.getMessage());
		assertTrue(e.getCause().toString().contains(cause), e.getCause().toString());
	}

	/**
	 * The expected text traces each rewrite. withSampler becomes withUniform with a combined image
	 * sampler type, and the RenderPass class becomes the commands interface. setPipeline first
	 * compiles its pipeline through RenderSystem, and bindTexture becomes setUniform.
	 * MATRICES_PROJECTION plus one withBindGroupLayout call becomes two calls, for
	 * DYNAMIC_TRANSFORMS and PROJECTION. AFTER_OPAQUE_TERRAIN and its invokedynamic name become
	 * END_MAIN and endMain, while the returned AfterOpaqueTerrain type stays.
	 */
	@Test void preApplyMovesRendererToNewRenderApi() throws Exception {
		ClassNode node = renderer("com/leonardoinc22/shortgrass/client/GrassRenderer", true);
		plugin().preApply("com.leonardoinc22.shortgrass.client.GrassRenderer", node, null, null);
		// 26.3 names are shown without their api package prefix
		String code = text(node);
		// The block stops at the bracket that opens the invokedynamic's bootstrap arguments, so
		// the handle and everything after it are not compared. The RenderSystem owner keeps its
		// full name because it lies outside the stripped prefix.
		assertTrue(code.replace("com/mojang/renderpearl/api/", "").contains("""
			  static render(Lpipeline/RenderPipeline$Builder;Lpipeline/BindGroupLayout$Builder;Lcommands/RenderPass;Lpipeline/RenderPipeline;)V
			    ALOAD 1
			    LDC "Sampler0"
			    GETSTATIC pipeline/UniformType.COMBINED_IMAGE_SAMPLER : Lpipeline/UniformType;
			    INVOKEVIRTUAL pipeline/BindGroupLayout$Builder.withUniform (Ljava/lang/String;Lpipeline/UniformType;)Lpipeline/BindGroupLayout$Builder;
			    ALOAD 2
			    ALOAD 3
			    INVOKESTATIC com/mojang/blaze3d/systems/RenderSystem.getCompiledPipeline (Lpipeline/RenderPipeline;)Lpipeline/CompiledRenderPipeline;
			    INVOKEINTERFACE commands/RenderPass.setPipeline (Lpipeline/CompiledRenderPipeline;)V (itf)
			    ALOAD 2
			    LDC "Sampler0"
			    INVOKEINTERFACE commands/RenderPass.setUniform (Ljava/lang/String;)V (itf)
			    ALOAD 0
			    GETSTATIC net/minecraft/client/renderer/BindGroupLayouts.DYNAMIC_TRANSFORMS : Lpipeline/BindGroupLayout;
			    INVOKEVIRTUAL pipeline/RenderPipeline$Builder.withBindGroupLayout (Lpipeline/BindGroupLayout;)Lpipeline/RenderPipeline$Builder;
			    GETSTATIC net/minecraft/client/renderer/BindGroupLayouts.PROJECTION : Lpipeline/BindGroupLayout;
			    INVOKEVIRTUAL pipeline/RenderPipeline$Builder.withBindGroupLayout (Lpipeline/BindGroupLayout;)Lpipeline/RenderPipeline$Builder;
			    GETSTATIC net/fabricmc/fabric/api/client/rendering/v1/WorldRenderEvents.END_MAIN : Lnet/fabricmc/fabric/api/event/Event;
			    INVOKEDYNAMIC endMain()Lnet/fabricmc/fabric/api/client/rendering/v1/WorldRenderEvents$AfterOpaqueTerrain; [
			"""), code);
	}
	/**
	 * Without the withBindGroupLayout call, MATRICES_PROJECTION is followed straight by the events
	 * field, and preApply must throw rather than split the layout. A class with the same simple
	 * name in another package is matched by full name and must leave an identical trace.
	 */
	@Test void preApplyRefusesLayoutWithoutBindingCallAndSkipsOtherClasses() throws Exception {
		ClassNode broken = renderer("com/leonardoinc22/shortgrass/client/GrassPipelines", false);
		Exception e = assertThrows(IllegalStateException.class, () -> plugin().preApply("com.leonardoinc22.shortgrass.client.GrassPipelines", broken, null, null));
		assertEquals("Unexpected pipeline layout sequence", e.getMessage());
		ClassNode other = renderer("net/minecraft/client/renderer/GrassRenderer", true);
		String before = text(other);
		plugin().preApply("net.minecraft.client.renderer.GrassRenderer", other, null, null);
		assertEquals(before, text(other));
	}
	@Test void bufferAccessReachesHandleThroughBridge() throws Exception {
		// The input bodies return -1 and false, so the asserted 7, 0 and true can only come from
		// bodies preApply wrote in their place. handle must now take the new backend GlBuffer,
		// since it is looked up with that parameter type.
		ClassNode node = new ClassNode();
		node.visit(V17, ACC_PUBLIC, "com/leonardoinc22/shortgrass/client/GlBufferAccess", null, "java/lang/Object", null);
		MethodVisitor handle = node.visitMethod(ACC_PUBLIC | ACC_STATIC, "handle", "(L" + OLD + "opengl/GlBuffer;)I", null, null);
		handle.visitInsn(ICONST_M1);
		handle.visitInsn(IRETURN);
		handle.visitMaxs(1, 1);
		MethodVisitor available = node.visitMethod(ACC_PUBLIC | ACC_STATIC, "isAvailable", "()Z", null, null);
		available.visitInsn(ICONST_0);
		available.visitInsn(IRETURN);
		available.visitMaxs(1, 0);
		plugin().preApply("com.leonardoinc22.shortgrass.client.GlBufferAccess", node, null, null);
		// With flags 0, ASM computes neither frames nor maxes, so the written class keeps the
		// values set on the node.
		ClassWriter out = new ClassWriter(0);
		node.accept(out);
		byte[] bytes = out.toByteArray();
		// A child of the test's class loader defines the bytes, so the rewritten class resolves
		// GlBuffer and any other class it references through the test classpath. A null name lets
		// defineClass take the name from the bytes.
		Class<?> access = new ClassLoader(getClass().getClassLoader()) {
			Class<?> define() { return defineClass(null, bytes, 0, bytes.length); }
		}.define();
		// Handle 7 is read back from the buffer; the next line shows that a null buffer yields 0
		// rather than an exception.
		assertEquals(7, access.getMethod("handle", GlBuffer.class).invoke(null, new GlBuffer(7)));
		assertEquals(0, access.getMethod("handle", GlBuffer.class).invoke(null, (Object) null));
		assertEquals(true, access.getMethod("isAvailable").invoke(null));
	}

	/** A class against the 26.2 render API; without the layout call, MATRICES_PROJECTION stands alone. */
	private static ClassNode renderer(String name, boolean layoutCall) {
		ClassNode node = new ClassNode();
		node.visit(V17, ACC_PUBLIC, name, null, "java/lang/Object", null);
		// The method is static, so the four parameters sit in locals 0 to 3: pipeline builder,
		// layout builder, render pass and pipeline. The loads below rely on these slots.
		MethodVisitor m = node.visitMethod(ACC_STATIC, "render", "(L" + PIPELINE_BUILDER + ";L" + LAYOUT_BUILDER + ";L" + OLD + "systems/RenderPass;L" + OLD + "pipeline/RenderPipeline;)V", null, null);
		m.visitVarInsn(ALOAD, 1);
		m.visitLdcInsn("Sampler0");
		m.visitMethodInsn(INVOKEVIRTUAL, LAYOUT_BUILDER, "withSampler", "(Ljava/lang/String;)L" + LAYOUT_BUILDER + ";", false);
		m.visitVarInsn(ALOAD, 2);
		m.visitVarInsn(ALOAD, 3);
		m.visitMethodInsn(INVOKEVIRTUAL, OLD + "systems/RenderPass", "setPipeline", "(L" + OLD + "pipeline/RenderPipeline;)V", false);
		m.visitVarInsn(ALOAD, 2);
		m.visitLdcInsn("Sampler0");
		m.visitMethodInsn(INVOKEVIRTUAL, OLD + "systems/RenderPass", "bindTexture", "(Ljava/lang/String;)V", false);
		m.visitVarInsn(ALOAD, 0);
		m.visitFieldInsn(GETSTATIC, "net/minecraft/client/renderer/BindGroupLayouts", "MATRICES_PROJECTION", LAYOUT);
		// The call consumes the builder from slot 0 and the layout just read. Leaving it out is
		// what makes the sequence unexpected to preApply.
		if (layoutCall) m.visitMethodInsn(INVOKEVIRTUAL, PIPELINE_BUILDER, "withBindGroupLayout", "(" + LAYOUT + ")L" + PIPELINE_BUILDER + ";", false);
		m.visitFieldInsn(GETSTATIC, EVENTS, "AFTER_OPAQUE_TERRAIN", "Lnet/fabricmc/fabric/api/event/Event;");
		// The bootstrap handle is only printed or rewritten by these tests, never linked, so its
		// owner class is never loaded.
		m.visitInvokeDynamicInsn("afterOpaqueTerrain", "()L" + EVENTS + "$AfterOpaqueTerrain;", new Handle(H_INVOKESTATIC, "local/Bootstrap", "bootstrap", "()V", false));
		m.visitInsn(RETURN);
		// Four locals cover the four parameters.
		m.visitMaxs(3, 4);
		return node;
	}
	/** A plugin holding the two shipped data files, read as onLoad reads them past its hash check. */
	@SuppressWarnings("unchecked")
	private static CompatibilityPlugin plugin() throws Exception {
		CompatibilityPlugin plugin = new CompatibilityPlugin();
		Map<String, String> names = (Map<String, String>) field(plugin, "names");
		Properties p = new Properties();
		try (InputStream in = CompatibilityPlugin.class.getResourceAsStream("/grasscompat-names.properties")) { p.load(in); }
		// Properties keys and values are Objects, so each pair is turned into Strings before it
		// goes into the plugin's private names map.
		p.forEach((k, v) -> names.put(k.toString(), v.toString()));
		// Each line of the interfaces file becomes one entry, in file order; lines() neither trims
		// lines nor skips blank ones.
		try (InputStream in = CompatibilityPlugin.class.getResourceAsStream("/grasscompat-interfaces.txt")) {
			((Collection<String>) field(plugin, "interfaces")).addAll(new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList());
		}
		return plugin;
	}
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only fields declared by the owner's own class, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
	private static String text(ClassNode node) {
		// The trace text serves both as the compared value and as the assertion's failure message.
		StringWriter out = new StringWriter();
		node.accept(new TraceClassVisitor(new PrintWriter(out)));
		return out.toString();
	}
}
