/*
 * Wraps one tile texture that loads lazily. draw queues it with the shared TextureLoader and draws
 * nothing until the callback stores the texture, while getWidth and getHeight load it at once on
 * the calling thread.
 */
package com.evtevio.HalloweenLibrary.graphics;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class TextureHolder {
    private final FileHandle mFileHandle;
    private Texture mTexture;
    private final String path;
    private final TextureLoader mTextureLoader;
    /**
     * Set after the first queueing, so draws made before delivery do not queue the tile again.
     */
    private boolean mPutToLoader;

    public TextureHolder(FileHandle fileHandle, String path, TextureLoader loader) {
        mFileHandle = fileHandle;
        this.path = path;
        mTexture = null;
        mTextureLoader = loader;
        mPutToLoader = false;
    }

    public void draw(SpriteBatch sb, int x, int y, int w, int h) {
        if (mTexture == null) {
            // queue the texture once; it is drawn after the loader delivers it
            if(!mPutToLoader) {
                mTextureLoader.load(mFileHandle, path, new TextureLoader.Callback() {
                    @Override
                    public void done(Texture texture) {
                        // getWidth or getHeight may have loaded the tile meanwhile
                        ImageUtils.recycleTextureSafely(mTexture);
                        mTexture = texture;
                    }
                });
                mPutToLoader = true;
            }
        } else {
            sb.draw(mTexture, x, y, w, h);
        }
    }

    /**
     * Loads synchronously from the same child path the loader uses.
     */
    private void load() {
        mTexture = new Texture(mFileHandle.child(path));
    }

    public int getWidth() {
        if (mTexture == null) {
            load();
        }
        return mTexture.getWidth();
    }

    public int getHeight() {
        if (mTexture == null) {
            load();
        }
        return mTexture.getHeight();
    }

    /**
     * Does nothing if no texture has been stored yet.
     */
    public void dispose() {
        ImageUtils.recycleTextureSafely(mTexture);
    }
}
