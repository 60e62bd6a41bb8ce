package com.ixvelin.lwglbase.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options GlideRequests keeps, so that they can be cast to this type.
 */
public final class GlideOptions extends RequestOptions {
}
