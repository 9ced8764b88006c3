package com.pelratia.wallpaper.greBamboo.ripple;

import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.pelratia.wallpaper.GlScene;
import com.velvelio.android.graphics.BitmapUtils;
import com.velvelio.math.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * The scene that one engine draws: the picture, scaled to cover the screen, and the ripples that
 * refract it. Positions are in picture space, the picture as drawn
 * (getTextureWidth() x getTextureHeight()), which MatrixLoop pans across the screen.
 */
public final class RippleEffect extends GlScene {
    private final RippleBackground background;
    private final Random random = new Random();
    private int screenWidth;
    private int screenHeight;
    private int textureWidth;
    private int textureHeight;
    private float offsetX;
    private float offsetY;
    private int mode;
    private int pointerMask;
    /**
     * Random ripples per second; drawFrame turns it into a share of each step.
     */
    private double spawnRate;
    /** Random ripples due but not made yet; one is made each time it reaches 1. */
    private double spawnDebt;
    private double timeStep;
    private double maxWeight;
    private double refractiveIndex;
    private double damping;
    private double spreadSpeed;
    private int maxCycle;
    private int segments;
    private int rows;
    private float[] cosTable;
    private float[] sinTable;
    private ShortBuffer indices;
    /** The ripples live in a ring: count of them from first on, the oldest first. */
    private float[] rippleX;
    private float[] rippleY;
    private float[] rippleRadius;
    private int first;
    private int count;
    private FloatBuffer[] vertices;
    private FloatBuffer[] texCoords;
    private FloatBuffer quadVertices;
    /**
     * Maps the whole texture onto quadVertices, corner to corner in triangle-strip order.
     */
    private final FloatBuffer quadTexCoords = BufferUtils.toFloatBuffer(new float[] {0, 0, 1, 0, 0, 1, 1, 1});
    /**
     * 0 means no texture name in the current context.
     */
    private final int[] texture = new int[1];
    private boolean textureStale = true;
    private int loadedRevision;

    public RippleEffect(RippleBackground background, WallpaperService.Engine engine, int displayableNum) {
        super(background, engine);
        this.background = background;
        // rows and segments are still 0 here, so these buffers are empty; buildMesh makes them
        // again.
        allocateRipples(displayableNum);
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    public void setTimeStep(double timeStep) {
        this.timeStep = timeStep;
    }

    public void setWave(double maxWeight, double refractiveIndex, double damping, double spreadSpeed) {
        this.maxWeight = maxWeight;
        this.refractiveIndex = refractiveIndex;
        this.damping = damping;
        this.spreadSpeed = spreadSpeed;
    }

    public void setPointerMask(int pointerMask) {
        this.pointerMask = pointerMask;
    }

    public void setSpawnRate(double spawnRate) {
        this.spawnRate = spawnRate;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Drops every live ripple. With n 0, spawn makes none.
     */
    public void allocateRipples(int n) {
        rippleX = new float[n];
        rippleY = new float[n];
        rippleRadius = new float[n];
        first = 0;
        count = 0;
        allocateBuffers();
    }

    /**
     * Rows run across the ring, 4 x maxCycle x refractionQuality + 1 of them, so that the default
     * quality samples every crest and trough; segments run around the circle.
     */
    public void buildMesh(int maxCycle, int refractionQuality, int shapeQuality) {
        this.maxCycle = maxCycle;
        segments = shapeQuality;
        // One row per quarter wave at quality 1: maxCycle 3 gives 13 rows, a row on every crest,
        // trough and zero.
        rows = 4 * maxCycle * refractionQuality + 1;
        cosTable = new float[segments];
        sinTable = new float[segments];
        for (int k = 0; k < segments; ++k) {
            cosTable[k] = (float) Math.cos(2.0 * Math.PI * k / segments);
            sinTable[k] = (float) Math.sin(2.0 * Math.PI * k / segments);
        }
        // Two triangles for each segment between neighbouring rows. GL reads the indices as
        // unsigned shorts, so rows x segments must stay at or under 65536.
        short[] index = new short[(rows - 1) * segments * 6];
        int i = 0;
        for (int j = 0; j < rows - 1; ++j) {
            for (int k = 0; k < segments; ++k) {
                int a = j * segments + k;
                // The modulo joins the last segment back to the first, closing the ring.
                int b = j * segments + (k + 1) % segments;
                index[i++] = (short) a;
                index[i++] = (short) b;
                index[i++] = (short) (a + segments);
                index[i++] = (short) b;
                index[i++] = (short) (b + segments);
                index[i++] = (short) (a + segments);
            }
        }
        indices = BufferUtils.toShortBuffer(index);
        allocateBuffers();
    }

    private void allocateBuffers() {
        vertices = new FloatBuffer[rippleX.length];
        texCoords = new FloatBuffer[rippleX.length];
        for (int i = 0; i < rippleX.length; ++i) {
            // Two floats, x and y, for each of rows x segments vertices.
            vertices[i] = (FloatBuffer) BufferUtils.allocateBuffer(Float.TYPE, rows * segments * 2);
            texCoords[i] = (FloatBuffer) BufferUtils.allocateBuffer(Float.TYPE, rows * segments * 2);
        }
    }

    /** Starts a ripple at a point of picture space; with every slot taken it replaces the oldest. */
    private void spawn(float x, float y) {
        int n = rippleX.length;
        if (n == 0) {
            return;
        }
        // The slot after the newest; when the ring is full it is the oldest's, which first then
        // moves past.
        int slot = (first + count) % n;
        if (count == n) {
            first = (first + 1) % n;
        } else {
            ++count;
        }
        rippleX[slot] = x;
        rippleY[slot] = y;
        rippleRadius[slot] = 0;
    }

    @Override
    public void onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Bit 1 makes ripples under every pointer of a drag, bit 2 under each finger that comes
        // down; a move is never a down, so both bits work together.
        if ((pointerMask & 1) != 0 && action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); ++i) {
                spawnAtScreen(event.getX(i), event.getY(i));
            }
        } else if ((pointerMask & 2) != 0
                && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
            spawnAtScreen(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
        }
    }

    /** Undoes MatrixLoop's pan, which maps picture space onto the screen. */
    private void spawnAtScreen(float x, float y) {
        // Picture x = screen x - (screen width - picture width) x offset: a 320 screen over a 470
        // picture at offset 0.5 pans by -75, so screen x 100 is picture x 175.
        spawn(x - (screenWidth - textureWidth) * offsetX, y - (screenHeight - textureHeight) * offsetY);
    }

    @Override
    public void onScroll(float xOffset, float yOffset) {
        // On drawing layer 1 the ripples keep their spot of the screen, so they move against the
        // pan.
        if (mode == 1) {
            // How far the pan moved since the last scroll; offset 0 to 0.5 gives dx -75, moving
            // each ripple 75 pixels into the picture.
            float dx = (screenWidth - textureWidth) * (xOffset - offsetX);
            float dy = (screenHeight - textureHeight) * (yOffset - offsetY);
            for (int i = 0; i < count; ++i) {
                int slot = (first + i) % rippleX.length;
                rippleX[slot] -= dx;
                rippleY[slot] -= dy;
            }
        }
        // Kept in every mode, since spawnAtScreen undoes the current pan.
        offsetX = xOffset;
        offsetY = yOffset;
    }

    @Override
    public void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        fit();
        // The engine made a new EGL context for the new size, which has none of the old names.
        texture[0] = 0;
        textureStale = true;
    }

    /** Scales the picture to cover the screen. */
    private void fit() {
        Bitmap picture = background.getBitmap();
        loadedRevision = background.getRevision();
        double scale = BitmapUtils.computeScale(picture.getWidth(), picture.getHeight(), screenWidth, screenHeight, true);
        // Covering scale: a 1000x1000 picture on a 320x470 screen becomes 470x470.
        textureWidth = (int) Math.round(picture.getWidth() * scale);
        textureHeight = (int) Math.round(picture.getHeight() * scale);
        // The picture's quad in picture space, in the same strip order as quadTexCoords.
        quadVertices = BufferUtils.toFloatBuffer(new float[] {
            0, 0, textureWidth, 0, 0, textureHeight, textureWidth, textureHeight});
    }

    @Override
    public void createSurface() {
        // A new surface starts unpanned, with no texture.
        offsetX = 0;
        offsetY = 0;
        texture[0] = 0;
        textureStale = true;
    }

    @Override
    public void refresh() {
        if (loadedRevision != background.getRevision()) {
            fit();
            textureStale = true;
        }
    }

    /**
     * Makes the texture when it is stale, in the current context. GL ES 1.0 wants power-of-two
     * sides, so the picture is scaled into a square one.
     */
    @Override
    public void update() {
        // A picture loaded while the wallpaper was hidden is taken up before the first frame.
        refresh();
        if (!textureStale) {
            return;
        }
        // Uses whatever context is current, so this must run on the thread drawing the frames.
        GL10 gl = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();
        // Only a name made in this context is deleted; resize and createSurface set it to 0 when
        // the context changes.
        if (texture[0] != 0) {
            gl.glDeleteTextures(1, texture, 0);
        }
        Bitmap picture = background.getBitmap();
        // The side of the square texture; the quad's 0..1 coordinates stretch it back to the
        // picture's shape.
        int side = BitmapUtils.sampleLog2(picture.getWidth(), picture.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(picture, side, side, true);
        // The pixels go to GL as the colour depth asks: 5-6-5 shorts or RGBA bytes.
        int[] colors = new int[side * side];
        scaled.getPixels(colors, 0, side, 0, 0, side, side);
        // The format follows the config RippleBackground chose from color_depth.
        boolean rgb565 = picture.getConfig() == Bitmap.Config.RGB_565;
        ByteBuffer pixels = (ByteBuffer) BufferUtils.allocateBuffer(Byte.TYPE, colors.length * (rgb565 ? 2 : 4));
        for (int color : colors) {
            if (rgb565) {
                // The top 5, 6 and 5 bits of red, green and blue packed into one short: red 0xF8
                // becomes 0xF800.
                pixels.putShort((short) ((color >> 8 & 0xF800) | (color >> 5 & 0x07E0) | (color >> 3 & 0x001F)));
            } else {
                // Android's ARGB int is reordered into R, G, B, A bytes; each cast keeps the low 8
                // bits.
                pixels.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
            }
        }
        // GL reads from the position, which the puts left at the end.
        pixels.rewind();
        int format = rgb565 ? GL10.GL_RGB : GL10.GL_RGBA;
        gl.glGenTextures(1, texture, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Clamping keeps linear filtering at an edge from blending in the opposite edge.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, side, side, 0, format,
            rgb565 ? GL10.GL_UNSIGNED_SHORT_5_6_5 : GL10.GL_UNSIGNED_BYTE, pixels);
        // createScaledBitmap can hand back the picture itself when the size already matches;
        // recycling that would destroy the background's picture.
        if (scaled != picture) {
            scaled.recycle();
        }
        textureStale = false;
    }

    @Override
    public void drawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        for (int i = 0; i < count; ++i) {
            // Every ripple grows by spreadSpeed x timeStep pixels a frame.
            rippleRadius[(first + i) % rippleX.length] += spreadSpeed * timeStep;
        }
        // All ripples grow alike, so the oldest reaches the damping range first.
        while (count > 0 && rippleRadius[first] >= damping) {
            first = (first + 1) % rippleX.length;
            --count;
        }
        // The step is in 1/20 s.
        for (spawnDebt += spawnRate * timeStep / 20.0; spawnDebt >= 1.0; spawnDebt -= 1.0) {
            spawn(random.nextFloat() * textureWidth, random.nextFloat() * textureHeight);
        }
        for (int i = 0; i < count; ++i) {
            // Meshes are rebuilt every frame, after the radii changed.
            buildRipple((first + i) % rippleX.length);
        }
    }

    /**
     * The ring spans the last maxWeight pixels inside the radius and holds maxCycle full waves,
     * flat at both edges; each vertex shows the picture from a point moved along the radius by the
     * wave there, weakening as the ripple nears the damping range.
     */
    private void buildRipple(int slot) {
        float x = rippleX[slot];
        float y = rippleY[slot];
        double radius = rippleRadius[slot];
        // Never wider than the radius, so a young ripple's inner edge stays at 0 or more: radius 3
        // gives a ring from 0 to 3.
        double width = Math.min(maxWeight, radius);
        // Falls linearly to 0 at the damping range: radius 120 of 240 gives half refractiveIndex.
        double strength = refractiveIndex * (1.0 - radius / damping);
        FloatBuffer vertex = vertices[slot];
        FloatBuffer texCoord = texCoords[slot];
        vertex.clear();
        texCoord.clear();
        for (int j = 0; j < rows; ++j) {
            // 0 on the inner edge, 1 on the outer; the sine is 0 at both, which keeps the edges
            // flat.
            double across = (double) j / (rows - 1);
            float r = (float) (radius - width + width * across);
            float shown = r + (float) (strength * Math.sin(2.0 * Math.PI * maxCycle * across));
            for (int k = 0; k < segments; ++k) {
                vertex.put(x + r * cosTable[k]).put(y + r * sinTable[k]);
                // Divided by the picture size into the 0..1 range that the quad's texture uses.
                texCoord.put((x + shown * cosTable[k]) / textureWidth).put((y + shown * sinTable[k]) / textureHeight);
            }
        }
        vertex.rewind();
        texCoord.rewind();
    }

    @Override
    public void drawOverlay(GL10 gl) {
        // The picture first, then each ripple's ring over it, showing the same texture displaced.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        for (int i = 0; i < count; ++i) {
            int slot = (first + i) % rippleX.length;
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices[slot]);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords[slot]);
            // Every ripple shares the one index buffer, since all have the same mesh.
            gl.glDrawElements(GL10.GL_TRIANGLES, indices.capacity(), GL10.GL_UNSIGNED_SHORT, indices);
        }
    }

    @Override
    public void release() {
        // Ripples end and the texture name is forgotten along with the context.
        count = 0;
        texture[0] = 0;
        textureStale = true;
    }
}
