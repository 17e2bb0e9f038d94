/*
 * Queues texture loads and performs them in batches. load appends a request, and each iterate call
 * takes up to five requests from the front in queue order, builds each Texture on the calling
 * thread and hands it to that request's callback.
 */
package com.evtevio.HalloweenLibrary.graphics;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.List;

public class TextureLoader {
    private static final int COUNT = 5;

    /**
     * Pending requests in arrival order.
     */
    public List<TextureInfo> mTextures = new ArrayList<TextureInfo>();
    /**
     * Scratch list reused on each iterate call and cleared at its end.
     */
    public List<TextureInfo> mTexturesToLoad = new ArrayList<TextureInfo>(COUNT);

    public interface Callback {
        void done(Texture texture);
    }

    public static class TextureInfo {
        public final FileHandle fileHandle;
        public final Callback callback;

        private final String mPath;

        public TextureInfo(FileHandle fileHandle, String path, Callback callback) {
            this.fileHandle = fileHandle;
            this.callback = callback;
            this.mPath = path ;
        }

        public FileHandle buildFileHandle() {
            return fileHandle.child(mPath);
        }
    }

    public void load(FileHandle fileHandle, String path, Callback callback) {
        mTextures.add(new TextureInfo(fileHandle, path, callback));
    }

    // loads at most COUNT queued textures per call
    public void iterate() {
        if(mTextures.isEmpty()) return;

        int max = COUNT;
        // Example: with 12 queued requests, three calls load 5, 5 and 2.
        if(mTextures.size() < COUNT) {
            max = mTextures.size();
        }

        for(int i = 0; i < max; i++) {
            mTexturesToLoad.add(mTextures.get(i));
        }

        // The batch is copied first, so removing entries from mTextures does not disturb this
        // loop.
        for(TextureInfo textureInfo : mTexturesToLoad) {
            mTextures.remove(textureInfo);
            Texture texture = new Texture(textureInfo.buildFileHandle());
            textureInfo.callback.done(texture);
        }

        mTexturesToLoad.clear();
    }
}
