package com.bridetro.talkingsmeshariki.animation;

import java.util.List;

/**
 * One decode request for the loader thread. A null path means frame index of the sequence;
 * otherwise the whole image at path is loaded.
 */
class LoadRequest {
    final FrameSequence sequence;
    final int index;
    final List<AnimationSprite> sprites;
    final String path;

    LoadRequest(final FrameSequence sequence, final int index, final List<AnimationSprite> sprites, final String path) {
        this.sequence = sequence;
        this.index = index;
        this.sprites = sprites;
        this.path = path;
    }
}
