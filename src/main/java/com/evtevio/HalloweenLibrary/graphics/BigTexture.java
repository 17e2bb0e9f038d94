/*
 * Draws a large image split into an n by n grid of tile files, each wrapped in a TextureHolder
 * that shares one TextureLoader. The constructor builds the grid either for every index or only
 * for the segments enabled in SegmentsResolver's map. prepare sizes the tiles from the screen, and
 * draw places, culls and draws them, then lets the loader load a few queued tiles. prepare must
 * run before draw, getWidth or getHeight, since tile sizes start at zero.
 */
package com.evtevio.HalloweenLibrary.graphics;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;
import com.evtevio.HalloweenLibrary.model.SegmentsResolver;

public class BigTexture {
    public static final int PNG = 0;
    public static final int JPEG = 1;

    private final String mTextureName;

    private final TextureHolder[][] mTextures;
    private final TextureHolder mFirstNotNullTexture;
    private final int mN;

    private int mTileWidth;
    private int mTileHeight;

    private int mScreenWidth;
    private int mScreenHeight;

    private final TextureLoader mTextureLoader;

    /**
     * Tile index i*n+j is appended to fileName, so for n = 3 the tile at row 1, column 2 reads
     * fileName5 plus the extension. At least one tile must be present or the constructor throws.
     */
    public BigTexture(FileHandle fileHandle, String fileName, String dirName, int n, int fileType, boolean indexing) {
        mTextureName = fileName;
        mTextureLoader = new TextureLoader();
        // Any fileType other than PNG picks the .jpg extension.
        String ft = fileType == PNG ? ".png" : ".jpg";
        mTextures = new TextureHolder[n][n];
        TextureHolder firstNotNullTexture = null;
        HalloweenLog.d("dbgwp", "name: " + dirName);
        if (indexing) {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    mTextures[i][j] = new TextureHolder(fileHandle, fileName + (i * n + j) + ft, mTextureLoader);
                }
            }
            firstNotNullTexture = mTextures[0][0];
        } else {
            // only the segments marked in the map are loaded
            boolean[] optimization = SegmentsResolver.segmentsMap.get(dirName);

            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    if (optimization[i * n + j]) {
                        TextureHolder textureHolder = new TextureHolder(fileHandle, fileName + (i * n + j) + ft, mTextureLoader);
                        mTextures[i][j] = textureHolder;
                        if(firstNotNullTexture == null) {
                            firstNotNullTexture = textureHolder;
                        }
                    } else {
                        mTextures[i][j] = null;
                    }
                }
            }
        }

        if(firstNotNullTexture == null) {
            throw new RuntimeException("Incorrect texture! " + fileName + " All segments is empty!");
        }
        mFirstNotNullTexture = firstNotNullTexture;
        mN = n;
    }

    public void prepare(int screenWidth, int screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        // The first present tile's size only supplies the aspect ratio, and reading it loads that
        // tile synchronously.
        mTileWidth = mFirstNotNullTexture.getWidth();
        mTileHeight = mFirstNotNullTexture.getHeight();

        float ratio = (float) mTileWidth / mTileHeight;
        int height = 0;
        int width = 0;
        float koef = 0.1f;
        // The full image height is 1.2 times the screen's longer side, and its width keeps the
        // tile ratio. Example: on a 1080x1920 screen with 512x512 tiles, height = 1920 + 384 =
        // 2304 and width = 2304, so with n = 4 each tile is 576 square.
        if (screenHeight > screenWidth) {
            height = (int) (screenHeight + screenHeight * koef * 2f);
            width = (int) (height * ratio);
        } else {
            height = (int) (screenWidth + screenWidth * koef * 2f);
            width = (int) (height * ratio);
        }

        // Integer division may drop up to n-1 pixels from the total size.
        mTileHeight = height / mN;
        mTileWidth = width / mN;
    }

    public void draw(SpriteBatch sb, int x, int y, int xOffset, int yOffset) {
        for (int i = 0; i < mN; i++) {
            for (int j = 0; j < mN; j++) {
                TextureHolder texture = mTextures[i][j];
                if(texture == null) {
                    continue;
                }
                int x2 = mTileWidth * j;
                x2 = x2 - xOffset;
                int w = mTileWidth;
                // Row 0 goes at the top because the libGDX y axis points up; with n = 4, row 0
                // starts 3 tile heights up.
                int y2 = mTileHeight * (mN - i - 1);
                y2 = y2 + yOffset;
                int h = mTileHeight;
                boolean draw = true;

                // skip tiles that lie completely outside the screen
                if (x + x2 + w < 0) draw = false;
                if (x + x2 > mScreenWidth) draw = false;
                if (y + y2 + h < 0) draw = false;
                if (y + y2 > mScreenHeight) draw = false;

                if (draw) texture.draw(sb, x + x2, y + y2, w, h);
            }
        }
        // Runs once per draw, so queued tiles load a batch at a time rather than all at once.
        mTextureLoader.iterate();
    }

    /**
     * Total size rounded to whole tiles; Layer uses it to compute scroll ranges.
     */
    public int getWidth() {
        return mTileWidth * mN;
    }

    public int getHeight() {
        return mTileHeight * mN;
    }

    public void dispose() {
        for (int i = 0; i < mN; i++) {
            for (int j = 0; j < mN; j++) {
                TextureHolder textureHolder = mTextures[i][j];
                if(textureHolder == null) {
                    continue;
                }
                textureHolder.dispose();
            }
        }
    }

    public String getFileName() {
        return mTextureName;
    }
}
