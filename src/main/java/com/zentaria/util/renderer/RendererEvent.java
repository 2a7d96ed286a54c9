package com.zentaria.util.renderer;

/**
 * An event of the renderer.
 */
public class RendererEvent {
}
