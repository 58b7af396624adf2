/*
 * Keeps a shader program, built lazily, and a direct vertex buffer holding the quad. Each draw
 * binds textureId to unit 0, sets the viewport to the stored size and draws four vertices as a
 * strip. setSize should come first, and subclasses set textureId before draw. Every GL call,
 * destroy included, must be made on the thread whose context is current. destroy deletes the
 * program and resets it to 0, so the next draw builds it again.
 */
package com.eltevel.tdscreenrecordlib;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a GL_TEXTURE_2D texture over the whole frame of the EGL surface that is current, with a
 * small OpenGL ES 2.0 program.
 */
public class TextureRenderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /** x, y, s, t of each corner of the full-frame quad, drawn as a triangle strip. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * 4 bytes per float. Direct and native order because glVertexAttribPointer hands the buffer to
     * native GL.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * GL never names a created program 0, so 0 marks one not built yet.
     */
    private int program = 0;
    private int positionLocation;
    private int texCoordLocation;
    private int textureLocation;
    /**
     * Until setSize these stay 0, which gives a 0x0 viewport and draws nothing visible.
     */
    private int width = 0;
    private int height = 0;

    /** The GL_TEXTURE_2D texture to draw. */
    protected int textureId;

    public TextureRenderer() {
        // put leaves the position at 16, so it is reset; draw also sets it again itself.
        quad.put(QUAD).position(0);
    }

    /**
     * The frame size. Call it before recording starts.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void onDrawFrame() {
        draw();
    }

    /**
     * The program is made on the first draw, on the thread whose context is current.
     */
    protected void draw() {
        if (program == 0) {
            createProgram();
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads unit 0, the unit made active above.
        GLES20.glUniform1i(textureLocation, 0);
        quad.position(0);
        // A stride of 16 bytes is 4 floats per corner, and position 0 gives the x, y pair.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        // Position 2 moves the start by two floats, so the same stride gives s, t; for example,
        // corner (1, -1) samples (1, 0).
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Unbinding leaves texture unit 0 empty after every draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void destroy() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /** Links the program and looks up its locations once. */
    private void createProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting after linking only flags the shaders; GL frees them along with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
