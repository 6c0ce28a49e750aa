// Stand-in for Minecraft's resource identifier, which the shader mixin's handler names.
package net.minecraft.resources;

public final class Identifier {
	private final String namespace, path;
	public Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }
	public String getNamespace() { return namespace; }
	public String getPath() { return path; }
}
