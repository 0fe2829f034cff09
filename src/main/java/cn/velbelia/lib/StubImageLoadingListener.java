package cn.velbelia.lib;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * An ImageLoadingListener that does nothing; override the callbacks you need.
 */
public class StubImageLoadingListener extends SimpleImageLoadingListener {
}
