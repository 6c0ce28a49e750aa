/*
 * Adapts one exact build of another mod's classes to a newer game and render API as Mixin applies
 * to them. onLoad runs first: it checks the game version and the SHA-256 of the mod's single jar,
 * then loads a type rename table and a set of interface names from this mod's resources. preApply
 * uses that shared state for each target class in the mod's package. It remaps names into a new
 * ClassNode, rewrites instructions whose shape changed, replaces two accessor bodies with calls to
 * RuntimeBridge, and copies the result back into the node Mixin passed in.
 */
package local.slutts.grasscompat;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class CompatibilityPlugin implements IMixinConfigPlugin {
	private static final String BRIDGE = "local/slutts/grasscompat/RuntimeBridge";
	private static final String RENDER_API = "com/mojang/renderpearl/api/";
	/**
	 * Maps each old internal type name to its new one, filled from the properties resource in
	 * onLoad; a type not listed keeps its name.
	 */
	private final Map<String, String> names = new HashMap<>();
	/**
	 * Internal names of owners that are now interfaces, one per line of the text resource; calls
	 * on them get the interface flag in preApply.
	 */
	private final Set<String> interfaces = new HashSet<>();
	@Override public void onLoad(String packageName) {
		try {
			FabricLoader loader = FabricLoader.getInstance();
			// orElseThrow turns a missing target mod into a load failure through the catch below.
			ModContainer grass = loader.getModContainer("grassiergrass").orElseThrow();
			if (!loader.getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString().equals("26.3"))
				throw new IllegalStateException("This addon supports Minecraft 26.3 only");
			List<Path> paths = grass.getOrigin().getPaths();
			// A directory or multi-path origin cannot be hashed as one file, so it is rejected
			// before hashing.
			if (paths.size() != 1 || !Files.isRegularFile(paths.get(0))) throw new IllegalStateException("Expected original Grassier Grass JAR");
			// Only the exact known build of the mod jar is adapted
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			try (InputStream in = Files.newInputStream(paths.get(0))) {
				byte[] b = new byte[65536];
				// Reads in 64 KiB chunks so the jar is never held whole in memory; update takes
				// only the n bytes actually read.
				for (int n; (n = in.read(b)) != -1;) md.update(b, 0, n);
			}
			if (!HexFormat.of().formatHex(md.digest()).equals("b8ea49bb8b31b556f0551a134f4904e94e0cfed93f949228b28e4f6783151732"))
				throw new IllegalStateException("Unsupported Grassier Grass file. Use original Fabric 1.4.5 for 26.2");
			try (InputStream in = getClass().getResourceAsStream("/grasscompat-names.properties")) {
				Properties p = new Properties();
				p.load(in);
				p.forEach((k, v) -> names.put(k.toString(), v.toString()));
			}
			try (InputStream in = getClass().getResourceAsStream("/grasscompat-interfaces.txt")) {
				// Every line becomes an entry, so a blank line adds an empty name that matches no
				// owner.
				interfaces.addAll(new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList());
			}
			System.out.println("[GrassCompat] Verified untouched Grassier Grass 1.4.5 original SHA-256; runtime adapters enabled");
		} catch (Exception e) {
			// Any failure in the checks or resource reads is rethrown, so loading stops instead of
			// rewriting an unverified class.
			throw new IllegalStateException("GrassCompat validation failed", e);
		}
	}
	@Override public void preApply(String target, ClassNode node, String mixinClassName, IMixinInfo mixin) {
		// Only classes in the target mod's package are rewritten; all others pass through
		// unchanged.
		if (!target.startsWith("com.leonardoinc22.shortgrass.")) return;
		// Remap renamed types and the render event hook into a fresh copy of the class
		ClassNode remapped = new ClassNode();
		// Field and method renames apply only to owners under the Fabric client rendering package,
		// so an unrelated member with the same name keeps it.
		node.accept(new ClassRemapper(remapped, new Remapper(Opcodes.ASM9) {
			@Override public String map(String type) { return names.getOrDefault(type, type); }
			@Override public String mapFieldName(String owner, String name, String desc) { return name.equals("AFTER_OPAQUE_TERRAIN") && owner.startsWith("net/fabricmc/fabric/api/client/rendering/") ? "END_MAIN" : name; }
			@Override public String mapMethodName(String owner, String name, String desc) { return name.equals("afterOpaqueTerrain") && owner.startsWith("net/fabricmc/fabric/api/client/rendering/") ? "endMain" : name; }
			// Indy names carry no owner, so every afterOpaqueTerrain lambda target is renamed
			// regardless of interface. A Remapper made with an api level is asked in this form.
			@Override public String mapInvokeDynamicMethodName(String name, String desc, Handle bsm, Object... bsmArgs) { return name.equals("afterOpaqueTerrain") ? "endMain" : name; }
		}));
		// Rewrite calls and field accesses that changed shape in the new render API
		for (MethodNode m : remapped.methods) {
			// toArray takes a snapshot, so instructions inserted during the loop neither disturb
			// the iteration nor get visited themselves.
			for (AbstractInsnNode insn : m.instructions.toArray()) {
				if (insn instanceof MethodInsnNode i) {
					// Calls on listed owners get itf set and INVOKEVIRTUAL becomes
					// INVOKEINTERFACE; any other opcode keeps its value and only gains the flag.
					if (interfaces.contains(i.owner)) {
						i.itf = true;
						if (i.getOpcode() == Opcodes.INVOKEVIRTUAL) i.setOpcode(Opcodes.INVOKEINTERFACE);
					}
					if (i.owner.equals(RENDER_API + "pipeline/BindGroupLayout$Builder") && i.name.equals("withSampler")) {
						// The constant is pushed right after the existing string argument,
						// matching the (String, UniformType) order of the new withUniform
						// descriptor.
						m.instructions.insertBefore(i, new FieldInsnNode(Opcodes.GETSTATIC, RENDER_API + "pipeline/UniformType", "COMBINED_IMAGE_SAMPLER", "L" + RENDER_API + "pipeline/UniformType;"));
						i.name = "withUniform";
						i.desc = "(Ljava/lang/String;L" + RENDER_API + "pipeline/UniformType;)L" + RENDER_API + "pipeline/BindGroupLayout$Builder;";
					} else if (i.owner.equals(RENDER_API + "commands/RenderPass") && i.name.equals("setPipeline")) {
						// getCompiledPipeline consumes the pipeline already on the stack and
						// leaves the compiled one, which the retyped setPipeline then takes.
						m.instructions.insertBefore(i, new MethodInsnNode(Opcodes.INVOKESTATIC, "com/mojang/blaze3d/systems/RenderSystem", "getCompiledPipeline", "(L" + RENDER_API + "pipeline/RenderPipeline;)L" + RENDER_API + "pipeline/CompiledRenderPipeline;", false));
						i.desc = "(L" + RENDER_API + "pipeline/CompiledRenderPipeline;)V";
					} else if (i.owner.equals(RENDER_API + "commands/RenderPass") && i.name.equals("bindTexture")) i.name = "setUniform";
				} else if (insn instanceof FieldInsnNode f && f.owner.equals("net/minecraft/client/renderer/BindGroupLayouts") && f.name.equals("MATRICES_PROJECTION")) {
					// The old layout is split into two; add the projection layout after the first binding call
					f.name = "DYNAMIC_TRANSFORMS";
					// Labels, line numbers and frames report opcode -1, so the walk skips them to
					// reach the next real instruction.
					AbstractInsnNode next = f.getNext();
					while (next != null && next.getOpcode() < 0) next = next.getNext();
					// Anything other than a withBindGroupLayout call right after the field load
					// means the code differs from what this rewrite expects, so loading fails
					// instead of emitting a wrong layout.
					if (!(next instanceof MethodInsnNode call) || !call.name.equals("withBindGroupLayout")) throw new IllegalStateException("Unexpected pipeline layout sequence");
					InsnList replacement = new InsnList();
					replacement.add(new FieldInsnNode(Opcodes.GETSTATIC, f.owner, "PROJECTION", f.desc));
					// A new node copying the first call's opcode, owner, descriptor and flag is
					// needed because an ASM instruction node can belong to only one list.
					replacement.add(new MethodInsnNode(call.getOpcode(), call.owner, call.name, call.desc, call.itf));
					m.instructions.insert(next, replacement);
				}
			}
			// Replace the buffer accessor bodies with calls into the reflective bridge
			if (target.endsWith(".GlBufferAccess") && (m.name.equals("handle") || m.name.equals("isAvailable"))) {
				// Body, handlers and debug locals are cleared together so no try-catch range or
				// local variable points at removed labels.
				m.instructions.clear();
				m.tryCatchBlocks.clear();
				if (m.localVariables != null) m.localVariables.clear();
				if (m.name.equals("handle")) {
					// handle passes this to the bridge and returns its int; isAvailable takes no
					// argument, and both end in IRETURN because each returns int or boolean.
					m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
					m.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "bufferHandle", "(Ljava/lang/Object;)I", false));
				} else m.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "bufferAvailable", "()Z", false));
				m.instructions.add(new InsnNode(Opcodes.IRETURN));
			}
			// Extra stack room for the values the inserted instructions push, added to every
			// method of the class whether or not it changed.
			m.maxStack += 3;
		}
		// Copy the rewritten class back into the node Mixin holds
		try {
			// Mixin keeps its reference to node, so each public non-static, non-final ClassNode
			// field is copied over from the rewritten copy.
			for (Field f : ClassNode.class.getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) f.set(node, f.get(remapped));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		System.out.println("[GrassCompat] Adapted " + target);
	}
	/**
	 * The remaining hooks do nothing: no refmap, every mixin applies, and no extra mixins are
	 * listed.
	 */
	@Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
	@Override public String getRefMapperConfig() { return null; }
	@Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
	@Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
	@Override public List<String> getMixins() { return null; }
}
