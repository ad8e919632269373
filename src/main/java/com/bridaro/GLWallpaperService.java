package com.bridaro;

import android.service.wallpaper.WallpaperService;

/**
 * Base service for wallpapers that render through a GLSurfaceView.
 */
public abstract class GLWallpaperService extends WallpaperService {
}
