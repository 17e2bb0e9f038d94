package com.evtevio.animals;

import android.content.Context;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.evtevio.HalloweenLibrary.core.HalloweenWallpaperApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the GL thread and the renderer under libGDX, which Robolectric can't give (no GL or
 * EGL). It hands libGDX a GL20 that draws nothing but answers what libGDX asks (ids, compile and
 * link status) and counts texture uploads and draw calls, a Gdx.graphics of a fixed size and a
 * Gdx.app whose posted runnables run before each frame. Gdx.files is the real AndroidFiles over
 * the app's assets. Everything runs on one thread of its own, as on the GL thread.
 */
public class GlStandIn {
    public final List<Runnable> posted = new ArrayList<Runnable>();
    /** Texture uploads (glTexImage2D) so far. */
    public int uploads;
    /** Draw calls (glDrawElements, glDrawArrays) so far. */
    public int drawCalls;
    /** The texture handles bound at a draw call since the last frame began. */
    public final Set<Integer> drawnTextures = new HashSet<Integer>();
    public float deltaTime = 1 / 60f;

    private final ExecutorService mThread = Executors.newSingleThreadExecutor();
    private int mNextId = 1;
    private int mBound;
    private final int mWidth;
    private final int mHeight;

    /** Loads libGDX's natives, as the wallpaper service's class does; false where none exist (Arm). */
    public static boolean nativesLoad() {
        try {
            com.badlogic.gdx.utils.GdxNativesLoader.load();
            return true;
        } catch (Throwable e) {
            System.out.println("libGDX 0.9.9 has no natives for " + System.getProperty("os.arch") + ": " + e);
            return false;
        }
    }

    public GlStandIn(Context context, final int width, final int height) throws Exception {
        mWidth = width;
        mHeight = height;
        final GL20 gl = proxy(GL20.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("glGenTextures") || n.equals("glGenBuffers") || n.equals("glGenFramebuffers")) {
                    IntBuffer b = (IntBuffer) a[1];
                    b.put(b.position(), mNextId++);
                } else if (n.equals("glGetShaderiv") || n.equals("glGetProgramiv")) {
                    int pname = (Integer) a[1];
                    ((IntBuffer) a[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
                } else if (n.equals("glCreateShader") || n.equals("glCreateProgram")) {
                    return mNextId++;
                } else if (n.equals("glBindTexture")) {
                    mBound = (Integer) a[1];
                } else if (n.equals("glTexImage2D")) {
                    uploads++;
                } else if (n.equals("glDrawElements") || n.equals("glDrawArrays")) {
                    drawCalls++;
                    drawnTextures.add(mBound);
                }
                return defaultValue(m);
            }
        });
        final Graphics graphics = proxy(Graphics.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getWidth")) return width;
                if (n.equals("getHeight")) return height;
                if (n.equals("isGL20Available")) return true;
                if (n.equals("getGL20") || n.equals("getGLCommon")) return gl;
                if (n.equals("getDeltaTime") || n.equals("getRawDeltaTime")) return deltaTime;
                return defaultValue(m);
            }
        });
        final AndroidFiles files = new AndroidFiles(context.getAssets());
        final Application app = proxy(Application.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("postRunnable")) {
                    synchronized (posted) {
                        posted.add((Runnable) a[0]);
                    }
                } else if (n.equals("getGraphics")) {
                    return graphics;
                } else if (n.equals("getFiles")) {
                    return files;
                } else if (n.equals("getType")) {
                    return Application.ApplicationType.Android;
                } else if (n.equals("getVersion")) {
                    return 35;
                }
                return defaultValue(m);
            }
        });
        run(new Callable<Void>() {
            @Override
            public Void call() {
                Gdx.app = app;
                Gdx.graphics = graphics;
                Gdx.gl = gl;
                Gdx.gl20 = gl;
                Gdx.files = files;
                return null;
            }
        });
    }

    /** Runs a call on the GL thread and waits for it. */
    public <T> T run(Callable<T> call) throws Exception {
        try {
            return mThread.submit(call).get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Builds the wallpaper on the service as onCreateApplication does, then creates, sizes,
     * shows it and sets its page offset, on the GL thread.
     */
    public HalloweenWallpaperApplication startWallpaper(final Context service, final float offset) throws Exception {
        return run(new Callable<HalloweenWallpaperApplication>() {
            @Override
            public HalloweenWallpaperApplication call() {
                HalloweenWallpaperApplication wallpaper = new HalloweenWallpaperApplication(service);
                wallpaper.create();
                wallpaper.resize(mWidth, mHeight);
                wallpaper.resume();
                wallpaper.offsetChange(offset, 0f, 0.25f, 0f, 0, 0);
                return wallpaper;
            }
        });
    }

    /** Each frame runs what was posted, then one render, as the GL thread does. */
    public void frames(final ApplicationListener wallpaper, final int count) throws Exception {
        run(new Callable<Void>() {
            @Override
            public Void call() {
                for (int i = 0; i < count; i++) {
                    List<Runnable> runnables;
                    synchronized (posted) {
                        runnables = new ArrayList<Runnable>(posted);
                        posted.clear();
                    }
                    for (Runnable r : runnables) {
                        r.run();
                    }
                    drawnTextures.clear();
                    wallpaper.render();
                }
                return null;
            }
        });
    }

    /** For each layer of a wallpaper: its tile name, the tiles loaded, and those drawn in the last frame. */
    public List<String> layers(Object wallpaper) throws Exception {
        List<String> out = new ArrayList<String>();
        for (Object layer : (List<?>) field(wallpaper, "mLayers")) {
            Object texture = field(layer, "mTexture");
            int loaded = 0, drawn = 0;
            for (Object[] row : (Object[][]) field(texture, "mTextures")) {
                for (Object holder : row) {
                    Texture t = holder == null ? null : (Texture) field(holder, "mTexture");
                    if (t != null) {
                        loaded++;
                        if (drawnTextures.contains(t.getTextureObjectHandle())) drawn++;
                    }
                }
            }
            out.add(field(texture, "mTextureName") + " loaded " + loaded + " drawn " + drawn);
        }
        return out;
    }

    public static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public void shutdown() {
        mThread.shutdownNow();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(GlStandIn.class.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                if (m.getDeclaringClass() == Object.class) {
                    if (m.getName().equals("equals")) return p == a[0];
                    if (m.getName().equals("hashCode")) return System.identityHashCode(p);
                    return "GlStandIn." + m.getDeclaringClass().getSimpleName();
                }
                return handler.invoke(p, m, a);
            }
        });
    }

    private static Object defaultValue(Method m) {
        Class<?> t = m.getReturnType();
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == float.class) return 0f;
        if (t == long.class) return 0L;
        if (t == String.class) return "";
        return null;
    }
}
