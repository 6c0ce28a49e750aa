// Stand-in for Minecraft's OpenGL buffer, which RuntimeBridge reaches by reflection.
package com.mojang.renderpearl.backend.opengl;

public class GlBuffer {
	private final int handle;
	public GlBuffer(int handle) { this.handle = handle; }
	public int handle() { return handle; }
}
