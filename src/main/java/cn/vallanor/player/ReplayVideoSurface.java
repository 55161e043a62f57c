/*
 * Sets up an offscreen EGL pipeline: the constructor makes a recordable ES 2 context on the output
 * surface, uploads two quads, compiles an external-texture program and a 2D program, and uploads
 * the badge bitmap. The game renders into gameSurface(), update() latches its newest frame, and
 * draw() composites that frame and the badge before presenting with an explicit timestamp. Every
 * call after the constructor relies on the context it made current, so update(), draw() and
 * close() belong on the constructing thread. close() frees whatever the constructor got as far as
 * creating.
 */
package cn.vallanor.player;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

// Gives the game a Surface backed by an external texture, then draws each
// latched frame onto a recordable EGL window surface, with a bitmap badge
// in the top-left corner that fades out after the first four seconds.
final class ReplayVideoSurface implements AutoCloseable {
    private final int width, height;
    /**
     * Index 0 is the external texture fed by the game, index 1 the badge bitmap.
     */
    private final int[] textures = new int[2];
    /**
     * Filled by update() from the SurfaceTexture and applied to the game quad's texture
     * coordinates in draw().
     */
    private final float[] transform = new float[16];
    /**
     * Index 0 is the full-screen quad, index 1 the badge quad; both hold interleaved x, y, u, v
     * floats.
     */
    private final int[] meshes = new int[2];
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface output = EGL14.EGL_NO_SURFACE;
    private Program gameProgram, badgeProgram;
    private SurfaceTexture frames;
    private Surface gameSurface;

    ReplayVideoSurface(Surface output, int width, int height, Bitmap badge) {
        this.width = width;
        this.height = height;
        // Top edge of the badge in clip space, with the same pixel margin as the 0.05 left inset:
        // at 1080x1920 the margin is 27 px, so right = 1 - 54/1920 = 0.971875.
        float right = 1 - (width * 2 * 0.025f) / height;
        // Bottom edge: the badge spans 0.32 of the width and keeps the bitmap's aspect, so a
        // 400x100 bitmap at 1080x1920 is 345.6x86.4 px and left = 0.971875 - 0.09 = 0.881875.
        float left = right - (width * 2 * 0.32f) * badge.getHeight() / badge.getWidth() / height;
        // V runs top-down so the bitmap's first row lands at the top of the quad
        FloatBuffer quad = buffer(
                -0.95f, left, 0, 1, -0.31f, left, 1, 1,
                -0.95f, right, 0, 0, -0.31f, right, 1, 0);
        try {
            // display is assigned before initialisation is checked so close() can still tear down
            // a partly built instance.
            require(EGL14.eglInitialize(display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY), null, 0, null, 0));
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Requires exactly one matching config; the recordable attribute makes the window
            // surface suitable for a video encoder's input surface.
            require(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] == 1);
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            this.output = EGL14.eglCreateWindowSurface(display, configs[0], output,
                    new int[] {EGL14.EGL_NONE}, 0);
            // Every GL call below and in later methods needs this context current on the calling
            // thread.
            require(EGL14.eglMakeCurrent(display, this.output, this.output, context));
            // An interval of 0 keeps eglSwapBuffers from waiting on display refresh.
            EGL14.eglSwapInterval(display, 0);
            GLES20.glGenBuffers(2, meshes, 0);
            // Full-screen quad in strip order, with uv (0,0) at the bottom-left so the
            // SurfaceTexture matrix can orient it.
            upload(meshes[0], buffer(-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1));
            upload(meshes[1], quad);
            gameProgram = program(true);
            badgeProgram = program(false);
            GLES20.glGenTextures(2, textures, 0);
            bind(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            frames = new SurfaceTexture(textures[0]);
            // Makes the producer's buffers match the output size, so one latched frame fills the
            // viewport one to one.
            frames.setDefaultBufferSize(width, height);
            gameSurface = new Surface(frames);
            bind(GLES20.GL_TEXTURE_2D, textures[1]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, badge, 0);
        } catch (RuntimeException e) {
            // Frees what was created before the failure, then lets the caller see the original
            // exception.
            close();
            throw e;
        }
    }

    Surface gameSurface() {
        return gameSurface;
    }

    SurfaceTexture frames() {
        return frames;
    }

    // Latch the newest game frame and return its timestamp
    long update() {
        // updateTexImage binds the newest queued frame to textures[0]; it dropped any older queued
        // frames and needs the context current here.
        frames.updateTexImage();
        frames.getTransformMatrix(transform);
        return frames.getTimestamp();
    }

    // Draw the latched frame, plus the badge while the video time is under
    // four seconds (fading out over the last 350 ms), and present it at the
    // given presentation time
    void draw(long presentationTimeNs, long videoTimestampNs) {
        GLES20.glViewport(0, 0, width, height);
        // An alpha of 1 leaves the frame unchanged, and blending is off, so it overwrites the
        // whole surface.
        drawTexture(gameProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0], meshes[0], transform, 1);
        if (videoTimestampNs < 4_000_000_000L) {
            // Full opacity until 3.65 s, then linear to zero: at 3.825 s, (4e9 - 3.825e9) / 3.5e8
            // = 0.5.
            float alpha = Math.min(1, (4_000_000_000L - videoTimestampNs) / 3.5e8f);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA); // premultiplied bitmap
            drawTexture(badgeProgram, GLES20.GL_TEXTURE_2D, textures[1], meshes[1], IDENTITY, alpha);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Checked before presenting, so a frame with a GL error is thrown away rather than
        // swapped.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException("Replay GL error " + error);
        }
        // Must be set before the swap so the encoder receives this timestamp for the frame.
        require(EGLExt.eglPresentationTimeANDROID(display, output, presentationTimeNs));
        require(EGL14.eglSwapBuffers(display, output));
    }

    /**
     * Binds the texture to unit 0, which the sampler uniform uses by default, and describes the
     * interleaved mesh: 16-byte stride, position at offset 0, uv at offset 8.
     */
    private static void drawTexture(Program program, int target, int texture, int mesh, float[] matrix, float alpha) {
        GLES20.glUseProgram(program.id());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh);
        int position = program.position(), uv = program.uv();
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(uv);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, 8);
        GLES20.glUniformMatrix4fv(program.matrix(), 1, false, matrix, 0);
        GLES20.glUniform1f(program.alpha(), alpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled again so one draw's attribute state does not carry into the next.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(uv);
    }

    /**
     * The vertex shader passes positions through and only transforms uv; the fragment shader
     * scales all four channels by alpha, which matches the premultiplied ONE, ONE_MINUS_SRC_ALPHA
     * blend in draw().
     */
    private static Program program(boolean external) {
        int vertex = shader(GLES20.GL_VERTEX_SHADER,
                "attribute vec2 position,uv; uniform mat4 matrix; varying vec2 coord;" +
                "void main(){gl_Position=vec4(position,0.,1.);coord=(matrix*vec4(uv,0.,1.)).xy;}");
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER,
                (external ? "#extension GL_OES_EGL_image_external : require\n" : "") +
                "precision mediump float; varying vec2 coord; uniform float alpha; uniform " +
                (external ? "samplerExternalOES" : "sampler2D") +
                " image; void main(){gl_FragColor=texture2D(image,coord)*alpha;}");
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, vertex);
        GLES20.glAttachShader(id, fragment);
        GLES20.glLinkProgram(id);
        // Attached shaders are only flagged for deletion here and are freed along with the
        // program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) throw new IllegalStateException(GLES20.glGetProgramInfoLog(id));
        // Locations are looked up once so drawTexture can use them without querying by name.
        return new Program(id, GLES20.glGetAttribLocation(id, "position"), GLES20.glGetAttribLocation(id, "uv"),
                GLES20.glGetUniformLocation(id, "matrix"), GLES20.glGetUniformLocation(id, "alpha"));
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) throw new IllegalStateException(GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * LINEAR minification avoids the mipmap default, which would leave a texture without mipmaps
     * incomplete; external textures also need CLAMP_TO_EDGE.
     */
    private static void bind(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static void upload(int buffer, FloatBuffer vertices) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        // Size is in bytes, four per float, and reads from the buffer's current position, which
        // buffer() resets to 0.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.remaining() * 4, vertices, GLES20.GL_STATIC_DRAW);
    }

    private static FloatBuffer buffer(float... values) {
        // GL reads vertex data straight from native memory, so it must be direct and in native
        // byte order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static void require(boolean condition) {
        // eglGetError reports the last EGL error on this thread, which names the failing call.
        if (!condition) throw new IllegalStateException("Replay EGL error " + EGL14.eglGetError());
    }

    @Override
    public void close() {
        // Releases the producer side first so the game cannot queue frames into a texture about to
        // vanish.
        if (gameSurface != null) gameSurface.release();
        if (frames != null) frames.release();
        // Nothing EGL-related exists if eglGetDisplay was never reached.
        if (display == EGL14.EGL_NO_DISPLAY) return;
        // The context is unbound before its surface and itself are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (output != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, output);
        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
    }

    /**
     * Column-major 4x4 identity, so the badge's uv values reach the fragment shader unchanged.
     */
    private static final float[] IDENTITY = {
            1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * A linked program id plus its attribute and uniform locations.
     */
    private record Program(int id, int position, int uv, int matrix, int alpha) {
    }
}
