package com.valtarex.image.codec;

/** What an image decoder writes into. */
public interface ImageTarget
{
}
